/*
 * Base class for write-off extension plugins that holds four context values set through setters.
 * Subclasses read the protected fields in their callbacks, so the fields are null until the
 * setters have run.
 */
package kd.mpscmm.mscommon.writeoff.ext.defaultplugin;

import java.util.Map;

import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;

/**
 * 扩展插件基类：插件代理执行前注入自定义变量、执行上下文、核销类别和核销方案，子类直接读取
 */
public abstract class AbstractWriteOffExtPlugin implements IWriteOffBasePlugin {

    protected Map<String, Object> custMap;

    protected WriteOffExecuteContext executeContext;

    protected WriteOffTypeConfig wftConfig;

    protected SchemeContextConfig schemeContextConfig;

    /**
     * The map reference is stored, not a copy, so changes made through custMap are seen by whoever
     * supplied the map.
     */
    public void setCustMap(Map<String, Object> custMap) {
        this.custMap = custMap;
    }

    public void setExecuteContext(WriteOffExecuteContext executeContext) {
        this.executeContext = executeContext;
    }

    public void setWftConfig(WriteOffTypeConfig wftConfig) {
        this.wftConfig = wftConfig;
    }

    public void setSchemeContextConfig(SchemeContextConfig schemeContextConfig) {
        this.schemeContextConfig = schemeContextConfig;
    }
}
