/*
 * Guards deletion of sales and outbound red-flush write-off records by asking the cost-accounting
 * service first. beforeWfRecordDelete collects the records' primary keys and calls
 * CalCheckService.doServiceByIds with the action code, the ids and the entity name. Any non-empty
 * result stops the deletion with a KDBizException that carries every returned message.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffPlugin;

/**
 *
 * 销售单反核销，调用核算服务
 */

public class SaleUnWriteOffInvokeCalPlugin implements IUnWriteOffPlugin {


    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_SALE, WriteOffTypeIdConst.HXLB_OUT_RED_FLUSH);
    }

    @Override
    public Map<String, Set<String>> preparePropKey() {
        Map<String, Set<String>> fieldMap = new HashMap<>(4);
        fieldMap.put("cal_salwfrecord", new HashSet<>(Arrays.asList(
                "org", "billid", "billtype",
                "entry.e_billid", "entry.e_billtype")));
        return fieldMap;
    }

    @Override
    public void beforeWfRecordDelete(List<DynamicObject> records) {
        // With no records, the service is not called and there is no first record to read the
        // entity name from.
        if (records == null || records.isEmpty()) {
            return;
        }
        String formName = records.get(0).getDataEntityType().getName();
        // The primary key is cast to Long, so records must use Long keys; duplicate keys collapse
        // in the set.
        Set<Long> ids = records.stream().map(record -> (Long) record.getPkValue()).collect(Collectors.toSet());

        //核销与核算联动，检查核销记录是否可以删除
        @SuppressWarnings("unchecked")
        Map<Object, Object> result = (Map<Object, Object>) DispatchServiceHelper.invokeBizService("fi", "cal", "CalCheckService", "doServiceByIds", new Object[]{
                getCalActionName(), null, ids,   formName
        });
        // A null or empty map means deletion may go ahead. Otherwise only the values are used,
        // each followed by CRLF in map iteration order; for example, two entries "m1" and "m2"
        // give "m1\r\nm2\r\n".
        if (result != null && result.size() > 0) {
            StringBuilder errorMsg = new StringBuilder();
            for (Map.Entry<Object, Object> entry : result.entrySet()) {
                errorMsg.append(entry.getValue()).append("\r\n");
            }
            throw new KDBizException(errorMsg.toString());
        }
    }


    private Object getCalActionName() {
        return "SALEUNWRITEOFF";
    }
}
