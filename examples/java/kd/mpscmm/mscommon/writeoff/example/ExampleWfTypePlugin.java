/*
 * Adds the extra value A for the billstatus field when filter values are requested for write-off
 * type 1102.
 */
package kd.mpscmm.mscommon.writeoff.example;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffTypePlugin;

/**
 * The example's extension of the write-off type (registered in extplugins.properties under
 * SCMC_WRITEOFF_TYPE) for type 1102 of condition.json: a bill condition on billstatus also takes
 * drafts (billstatus A).
 */
public class ExampleWfTypePlugin implements IWriteOffTypePlugin {

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(1102L);
    }

    /**
     * The config id and entity are not used. Only a field named billstatus gets a list, the single
     * value A. Every other field gets null.
     */
    @Override
    public List<String> addWfTypeFilterValue(Long wfTypeBillConfigId, String entity, String fieldName) {
        return "billstatus".equals(fieldName) ? Collections.singletonList("A") : null;
    }
}
