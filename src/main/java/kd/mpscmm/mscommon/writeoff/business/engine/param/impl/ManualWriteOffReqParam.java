/*
 * A manual request that records, for each bill entity, the bill ids chosen on that side.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.param.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeContextManualConfig;

/**
 * 手工核销请求：各核销方选择的单据（单据实体 -> 单据id），按选择顺序
 */
public class ManualWriteOffReqParam extends AbstractManualReqParam {

    private static final long serialVersionUID = 1L;

    /**
     * LinkedHashMap keeps the entities in the order addBills first saw them.
     */
    private final Map<String, List<Object>> billIds = new LinkedHashMap<>(4);

    public ManualWriteOffReqParam(Long wfTypeId, SchemeContextManualConfig schemeContextConfig) {
        super(wfTypeId, schemeContextConfig);
    }

    public ManualWriteOffReqParam addBills(String billEntity, List<?> ids) {
        // Adding the same entity again replaces its earlier ids but keeps its original position.
        // The ids are copied, and returning this lets calls be chained.
        billIds.put(billEntity, new ArrayList<Object>(ids));
        return this;
    }

    public Map<String, List<Object>> getBillIds() {
        return billIds;
    }
}
