/*
 * Supplies the manual group executor, whose target lookup falls back to the user's selected bills
 * when the hint matcher has no data for a relation.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.action.impl;

import kd.mpscmm.mscommon.writeoff.business.engine.core.AbstractWfGroupExecutor;
import kd.mpscmm.mscommon.writeoff.business.engine.core.ManualWfGroupExecutor;

/**
 * 手工核销执行
 */
public class ManualWriteOffExecuteAction extends AbstractBillWfExecuteAction {

	@Override
	protected AbstractWfGroupExecutor getWfGroupExecutor() {
		return new ManualWfGroupExecutor();
	}
}
