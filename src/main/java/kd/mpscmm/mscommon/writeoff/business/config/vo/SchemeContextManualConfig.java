/*
 * Passes the scheme id and the single, onlyEquals and equalsFirst flags chosen for a manual
 * write-off straight to SchemeContextConfig, adding no state of its own.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;

/**
 * 手工核销选择的核销方案上下文
 */
public class SchemeContextManualConfig extends SchemeContextConfig {

    private static final long serialVersionUID = 1L;

    public SchemeContextManualConfig(Long schemeId, boolean single, boolean onlyEquals, boolean equalsFirst) {
        super(schemeId, single, onlyEquals, equalsFirst);
    }
}
