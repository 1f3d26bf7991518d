/*
 * Returns true only for records whose referenced bill loads and has billstatus C, and registers
 * itself for write-off types 1001 and 1002.
 */
package kd.mpscmm.mscommon.writeoff.example;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffCheckPlugin;

/**
 * The example's extension of the un-write-off check (registered in extplugins.properties under
 * SCMC_UNWRITEOFF_CHECK) for the example's types: a record whose main bill is no longer audited
 * (billstatus C) may not be undone.
 */
public class ExampleUnWfCheckPlugin implements IUnWriteOffCheckPlugin {

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(1001L, 1002L);
    }

    /**
     * Loads the bill by the record's billid, using billtype_id as the entity name. A missing bill
     * or any other status gives false.
     */
    @Override
    public boolean check(DynamicObject record) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(record.getLong("billid"), record.getString("billtype_id"));
        return bill != null && "C".equals(bill.getString("billstatus"));
    }
}
