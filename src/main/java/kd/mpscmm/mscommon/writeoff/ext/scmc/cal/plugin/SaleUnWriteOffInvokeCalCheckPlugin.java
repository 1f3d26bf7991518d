/*
 * Checks, before sales and outbound red-flush write-offs are undone, that the cost-accounting side
 * has no unmatched data. preparePropKey lists the fields of cal_salwfrecord to load for the
 * records. check gathers the record ids and passes them, the action code and the records' entity
 * name to CalUnWriteOffCheckService.doCheckByIds.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffCheckPlugin;

/**
 *
 * 销售单反核销，调用核算检查
 */

public class SaleUnWriteOffInvokeCalCheckPlugin implements IUnWriteOffCheckPlugin {


    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_SALE, WriteOffTypeIdConst.HXLB_OUT_RED_FLUSH);
    }

    @Override
    public Map<String, Set<String>> preparePropKey() {
        Map<String,Set<String>> fieldMap = new HashMap<>(4);
        fieldMap.put("cal_salwfrecord",new HashSet<>(Arrays.asList(
                "org",  "billid", "billtype","billno",
                "entry.e_billid", "entry.e_billno", "entry.e_billtype")));
        return fieldMap;
    }


    @Override
    public void check(List<DynamicObject> wfRecordList) {
        // The set drops repeated ids. The list must not be empty, because the entity name is taken
        // from its first record.
        Set<Long> bizBillIds = new HashSet<>(wfRecordList.size());
        for (DynamicObject record : wfRecordList) {
            bizBillIds.add(record.getLong("id"));
        }
        // 检查核销与核算未匹配数据
        DispatchServiceHelper.invokeBizService("fi", "cal", "CalUnWriteOffCheckService", "doCheckByIds", new Object[]{
                bizBillIds, getCalActionName(), wfRecordList.get(0).getDataEntityType().getName()});

    }


    /**
     * Same action code as SaleUnWriteOffInvokeCalPlugin, so the check and the delete guard refer
     * to the same cost-accounting action.
     */
    private Object getCalActionName() {
        return "SALEUNWRITEOFF";
    }


}
