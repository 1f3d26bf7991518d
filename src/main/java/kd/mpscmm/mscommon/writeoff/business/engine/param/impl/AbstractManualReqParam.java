/*
 * Holds what every manual request shares. The write-off type id and the manual scheme settings are
 * fixed at construction, and a mutable map carries extra parameters. The mode is always manual.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.param.impl;

import java.util.HashMap;
import java.util.Map;

import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeContextManualConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.param.AbstractWriteOffReqParam;

/**
 * 手工核销请求：核销类别、核销方案及扩展参数
 */
public abstract class AbstractManualReqParam extends AbstractWriteOffReqParam {

    private static final long serialVersionUID = 1L;

    private final Long wfTypeId;
    private final SchemeContextManualConfig schemeContextConfig;
    /**
     * The map starts empty for every request and getParams hands out this same instance, so
     * callers fill it in place.
     */
    private final Map<String, Object> params = new HashMap<>(8);

    protected AbstractManualReqParam(Long wfTypeId, SchemeContextManualConfig schemeContextConfig) {
        this.wfTypeId = wfTypeId;
        this.schemeContextConfig = schemeContextConfig;
    }

    public Long getWfTypeId() {
        return wfTypeId;
    }

    public SchemeContextManualConfig getSchemeContextConfig() {
        return schemeContextConfig;
    }

    /** 扩展参数，合并到核销类别的扩展参数 */
    public Map<String, Object> getParams() {
        return params;
    }

    @Override
    public String getWfMode() {
        return "manual";
    }
}
