/*
 * Runs each step against the same type context in list order. An exception from one step ends the
 * loop, so the later steps do not run.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.action;

import java.util.List;

import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffTypeContext;

/**
 * 按顺序执行核销步骤
 */
public class ActionProcessor<T extends AbstractWriteOffStepAction> {

    private final List<T> actions;

    public ActionProcessor(List<T> actions) {
        this.actions = actions;
    }

    public void doProcess(WriteOffTypeContext typeContext) {
        for (T action : actions) {
            action.execute(typeContext);
        }
    }
}
