/*
 * Workflow pre-match execution: it is skipped when the context has no match groups, uses
 * FlowPreMatchGroupExecutor for the core step, and runs each type's groups in one pass without
 * batching.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.action.impl;

import kd.mpscmm.mscommon.writeoff.business.engine.core.AbstractWfGroupExecutor;
import kd.mpscmm.mscommon.writeoff.business.engine.core.FlowPreMatchGroupExecutor;

import org.apache.commons.collections.CollectionUtils;

/**
 * 
 * 工作流预匹配核销执行。
 * 
 */
public class FlowPreMatchExecuteAction extends AbstractBillWfExecuteAction {

	@Override
	protected boolean isSkipAction() {
		return super.isSkipAction() || CollectionUtils.isEmpty(getExecuteContext().getMatchGroupMap());
	}

	@Override
	protected AbstractWfGroupExecutor getWfGroupExecutor() {
		return new FlowPreMatchGroupExecutor();
	}

	@Override
	protected boolean useSplitWriteOff() {
		// 预匹配核销不采用分批执行
		return false;
	}
}
