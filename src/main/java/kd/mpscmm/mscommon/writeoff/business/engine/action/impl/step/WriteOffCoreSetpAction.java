/*
 * Step that hands the type context to the group executor supplied at construction. The executor
 * passed in decides how target objects are found, and any exception it throws propagates out of
 * the step.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.action.impl.step;

import kd.mpscmm.mscommon.writeoff.business.engine.action.AbstractWriteOffStepAction;
import kd.mpscmm.mscommon.writeoff.business.engine.core.AbstractWfGroupExecutor;

/**
 * 核销引擎执行核销的步骤：由核销分组执行器匹配并执行核销策略，生成核销记录。
 */
public class WriteOffCoreSetpAction extends AbstractWriteOffStepAction {

    private final AbstractWfGroupExecutor wfGroupExecutor;

    public WriteOffCoreSetpAction(AbstractWfGroupExecutor wfGroupExecutor) {
        this.wfGroupExecutor = wfGroupExecutor;
    }

    @Override
    protected void doAction() {
        wfGroupExecutor.execute(getExecuteContext());
    }
}
