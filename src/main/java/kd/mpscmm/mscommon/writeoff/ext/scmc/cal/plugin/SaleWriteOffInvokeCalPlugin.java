/*
 * Triggers cost accounting after the write-off record strategy runs for sales and outbound
 * red-flush types. preparePropKey asks for writeofftypeid and producttype on cal_salwfrecord so
 * that the filter in afterWfRecordStrategy can read them. The ids of the records that pass the
 * filter go to CalBizService.doService with the action SALEWRITEOFF and the same form name.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;

/**
 *
 * 销售核销后调用成本核算服务
 */

public class SaleWriteOffInvokeCalPlugin implements IWriteOffPlugin {

    private static final Log logger = LogFactory.getLog(SaleWriteOffInvokeCalPlugin.class);
    /**
     * Used both for the loaded fields and as the form argument of the service call, so the two
     * always match.
     */
    private final static String CAL_WFRECORDFORM = "cal_salwfrecord";//销售核销记录表

    @Override
    public Map<String, Set<String>> preparePropKey() {
        Map<String, Set<String>> map = new HashMap<>(16);
        Set<String> salrecord = new HashSet<>(16);
        salrecord.add("writeofftypeid");
        salrecord.add("producttype");
        map.put(CAL_WFRECORDFORM, salrecord);
        return map;
    }

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_SALE, WriteOffTypeIdConst.HXLB_OUT_RED_FLUSH);
    }

    @Override
    public void afterWfRecordStrategy(List<DynamicObject> records) {
        if (records == null || records.isEmpty()) {
            return;
        }
        // The property check is done once, on the first record's entity type, and applied to every
        // record.
        boolean hasProductType = records.get(0).getDataEntityType().getProperties().containsKey("producttype");
        Set<Long> ids = new HashSet<>(16);
        // A record is skipped only when all three hold: the entity has producttype, the type is
        // sale, and producttype is "kitparent". For example, a sale kitparent is skipped, while an
        // outbound red-flush kitparent is kept. Short-circuiting means writeofftypeid is read only
        // when producttype exists.
        for (DynamicObject record : records) {
            //算量成本，套装只取分录
            if (!hasProductType || WriteOffTypeIdConst.HXLB_SALE.longValue()
                    != record.getDynamicObject("writeofftypeid").getLong("id")
                    || !"kitparent".equals(record.getString("producttype"))) {
                ids.add(record.getLong("id"));
            }
        }
        logger.info("\u9500\u552e\u6838\u9500\u8c03\u7528\u6838\u7b97\u670d\u52a1\uff1a" + ids);
        // If every record is filtered out, no service call is made.
        if (ids.isEmpty()) {
            return;
        }
        DispatchServiceHelper.invokeBizService("fi", "cal", "CalBizService", "doService", new Object[]{
                getCalActionName(), null, ids, CAL_WFRECORDFORM
        });

    }

    private Object getCalActionName() {
        return "SALEWRITEOFF";
    }
}
