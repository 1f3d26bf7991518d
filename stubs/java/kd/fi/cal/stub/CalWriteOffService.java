// Stand-in for the fi/cal (cost accounting) application's CalBizService, CalCheckService and
// CalUnWriteOffCheckService (the three names are registered to this class): cost accounting keeps one cost
// record (cal_costrecord) per write-off record it is sent; a cost record in status "C" has been costed.
package kd.fi.cal.stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CalWriteOffService {

    private static final Log logger = LogFactory.getLog(CalWriteOffService.class);

    /** CalBizService: takes the write-off records (ids of entity) for the action: one cost record each */
    public void doService(String action, Object param, Set<Long> ids, String entity) {
        List<DynamicObject> costRecords = new ArrayList<>(ids.size());
        for (Long id : ids) {
            DynamicObject costRecord = BusinessDataServiceHelper.newDynamicObject("cal_costrecord");
            costRecord.set("bizbillid", id);
            costRecord.set("entityobject", entity);
            costRecord.set("calaction", action);
            costRecord.set("billstatus", "A");
            costRecords.add(costRecord);
        }
        SaveServiceHelper.save(costRecords.toArray(new DynamicObject[0]));
        logger.info("cal " + action + ": cost records for " + entity + " " + new TreeSet<>(ids));
    }

    /**
     * CalCheckService: undoes the cost records of the write-off records for the action. Answers, per
     * record that has a costed cost record, why it is refused; nothing is undone unless the answer is empty.
     */
    public Map<Object, Object> doServiceByIds(String action, Object param, Set<Long> ids, String entity) {
        Map<Object, Object> refused = new HashMap<>(4);
        List<Object> costRecordIds = new ArrayList<>(ids.size());
        for (DynamicObject costRecord : costRecords(ids)) {
            if ("C".equals(costRecord.getString("billstatus"))) {
                refused.put(costRecord.get("bizbillid"), "核销记录" + costRecord.get("bizbillid") + "已成本核算，不能反核销。");
            }
            costRecordIds.add(costRecord.get("id"));
        }
        if (refused.isEmpty() && !costRecordIds.isEmpty()) {
            DeleteServiceHelper.delete("cal_costrecord", costRecordIds.toArray());
        }
        logger.info("cal " + action + ": " + entity + " " + new TreeSet<>(ids) + (refused.isEmpty() ? " undone" : " refused " + refused));
        return refused;
    }

    /** CalUnWriteOffCheckService: refuses write-off records that cost accounting holds no cost record of */
    public void doCheckByIds(Set<Long> ids, String action, String entity) {
        Set<Long> unmatched = new TreeSet<>(ids);
        for (DynamicObject costRecord : costRecords(ids)) {
            unmatched.remove(costRecord.getLong("bizbillid"));
        }
        logger.info("cal check " + action + ": " + entity + " " + new TreeSet<>(ids) + ", without cost record " + unmatched);
        if (!unmatched.isEmpty()) {
            throw new KDBizException("核销记录" + unmatched + "与成本核算不匹配（无成本记录），不能反核销。");
        }
    }

    private DynamicObjectCollection costRecords(Set<Long> ids) {
        return QueryServiceHelper.query("cal_costrecord", "id,bizbillid,billstatus", new QFilter("bizbillid", "in", ids).toArray());
    }
}
