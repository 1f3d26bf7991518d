// Stand-in for the scmc/im (inventory) application's IdemSctmVerifyService: writes the verified quantity of the
// outsourced purchase in-bill lines it is sent (im_ospurinbill) back to their outsourcing order lines
// (sctm_scpo.billentry.verifyqty, through the in-bill line's mainbillentryid). A batch (uniquekey) is done once.
package kd.scmc.im.stub;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class IdemSctmVerifyService {

    private static final Log logger = LogFactory.getLog(IdemSctmVerifyService.class);

    private final Set<Object> doneKeys = new HashSet<>();

    public void execute(List<Map<String, Object>> disposeList) {
        for (Map<String, Object> dispose : disposeList) {
            if (!"im_ospurinbill".equals(dispose.get("billtype")) || !doneKeys.add(dispose.get("uniquekey") + "#" + dispose.get("billentryid"))) {
                continue;
            }
            DynamicObject inLine = QueryServiceHelper.queryOne("im_ospurinbill", "billentry.mainbillid,billentry.mainbillentryid",
                    new QFilter("billentry.id", "=", dispose.get("billentryid")).toArray());
            DynamicObject order = BusinessDataServiceHelper.loadSingle(inLine.get("billentry.mainbillid"), "sctm_scpo");
            BigDecimal qty = sign().multiply((BigDecimal) dispose.get("verifyqty"));
            for (DynamicObject orderLine : order.getDynamicObjectCollection("billentry")) {
                if (orderLine.getPkValue().equals(inLine.get("billentry.mainbillentryid"))) {
                    orderLine.set("verifyqty", orderLine.getBigDecimal("verifyqty").add(qty));
                    logger.info(getClass().getSimpleName() + ": order " + order.getString("billno") + " line " + orderLine.getPkValue()
                            + " verifyqty " + orderLine.getBigDecimal("verifyqty").stripTrailingZeros().toPlainString()
                            + " (" + qty.stripTrailingZeros().toPlainString() + ", in-bill line " + dispose.get("billentryid") + ")");
                }
            }
            SaveServiceHelper.save(new DynamicObject[]{order});
        }
    }

    protected BigDecimal sign() {
        return BigDecimal.ONE;
    }
}
