/*
 * Base for serializable write-off requests; each subclass names its mode through getWfMode.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.param;

import java.io.Serializable;

/**
 * 核销请求参数
 */
public abstract class AbstractWriteOffReqParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 核销模式，传给按模式区分行为的核销插件
     */
    public abstract String getWfMode();
}
