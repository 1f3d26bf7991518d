/*
 * Template for the top-level execution actions. execute stores the context, skips the action if an
 * earlier action already recorded an error, and otherwise runs doAction. Any exception from
 * doAction is logged and recorded in the shared execute info, so the actions that follow skip
 * themselves.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.action;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.writeoff.business.config.manager.WriteOffConfigManager;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;

/**
 * 核销执行动作模板（加载配置、匹配分组、执行核销）：前一动作出错后不再执行，
 * 本动作的异常记录到执行信息中。
 */
public abstract class AbstractWriteOffAction {

    protected static final Log log = LogFactory.getLog(AbstractWriteOffAction.class);

    private WriteOffExecuteContext executeContext;

    public final void execute(WriteOffExecuteContext executeContext) {
        this.executeContext = executeContext;
        // The context must be stored first because isSkipAction reads it.
        if (isSkipAction()) {
            return;
        }
        try {
            doAction();
        } catch (Exception e) {
            handleException(e);
        }
    }

    protected boolean isSkipAction() {
        return executeContext.getExecuteInfo().hasError();
    }

    protected abstract void doAction();

    protected void handleException(Exception e) {
        log.error("核销执行动作" + getClass().getSimpleName() + "异常：" + e.getMessage(), e);
        executeContext.getExecuteInfo().addError(e);
    }

    protected WriteOffExecuteContext getExecuteContext() {
        return executeContext;
    }

    protected WriteOffConfigManager getConfigManager() {
        return executeContext.getConfigManager();
    }
}
