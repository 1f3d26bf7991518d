/*
 * Template for the steps run inside one write-off type. execute stores the type context and runs
 * doAction unless isSkipAction returns true, which the default never does. Unlike the top-level
 * actions, exceptions are not caught here and propagate to the caller.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.action;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffTypeContext;

/**
 * 核销类别内的执行步骤，异常直接抛出，终止该类别后续步骤
 */
public abstract class AbstractWriteOffStepAction {

    protected static final Log log = LogFactory.getLog(AbstractWriteOffStepAction.class);

    private WriteOffTypeContext executeContext;

    public final void execute(WriteOffTypeContext executeContext) {
        this.executeContext = executeContext;
        if (!isSkipAction()) {
            doAction();
        }
    }

    protected boolean isSkipAction() {
        return false;
    }

    protected abstract void doAction();

    protected WriteOffTypeContext getExecuteContext() {
        return executeContext;
    }

    protected WriteOffExecuteContext getWFExecuteContext() {
        return executeContext.getExecuteContext();
    }
}
