/*
 * Builds match groups for a workflow-triggered write-off. For every workflow scheme set whose
 * write-off type is enabled, each bill operation is resolved to a bill config of that type and the
 * requested bills are queried once. The resulting objects are then grouped by match rule under
 * every enabled scheme of that operation. Disabled types, unresolved bill configs, bills with no
 * qualifying rows and disabled schemes are skipped rather than reported, so the result can be
 * empty.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.action.impl;

import java.util.ArrayList;
import java.util.List;

import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WorkflowBillOperateConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WorkflowSchemeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.mpscmm.mscommon.writeoff.business.engine.param.impl.FlowWriteOffReqParam;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffGroupHelper;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;

/**
 * 工作流核销匹配分组：按匹配到的方案集，对请求单据在每个启用的核销类别、核销方案下按匹配规则分组
 */
public class FlowWriteOffBillGroupAction extends AbstractBillGroupAction {

	@Override
	protected List<WriteOffMatchGroup> getBillGroup() {
		FlowWriteOffReqParam reqParam = (FlowWriteOffReqParam) getExecuteContext().getReqParam();
		List<WriteOffMatchGroup> groups = new ArrayList<>(16);
		for (WorkflowSchemeConfig schemeSet : getConfigManager().getWorkflowSchemeConfigs()) {
			WriteOffTypeConfig typeConfig = getConfigManager().getWfTypeConfigById(schemeSet.getWriteOffTypeId());
			// 核销类别未启用
			if (typeConfig == null) {
				continue;
			}
			for (WorkflowBillOperateConfig operateConfig : schemeSet.getOperateConfigs()) {
				WriteOffBillConfig billConf = getBillConf(typeConfig, operateConfig.getWriteOffBillId());
				if (billConf == null) {
					continue;
				}
				// Queried once per operation; the same object list is then passed to grouping for
				// each of the operation's scheme contexts.
				List<WriteOffObject> objects = queryWriteOffObjects(billConf, reqParam.getReqbillIds());
				if (objects.isEmpty()) {
					continue;
				}
				for (SchemeContextConfig schemeContext : operateConfig.getSchemeContextConfigs()) {
					SchemeConfig schemeConfig = getConfigManager().getSchemeConfigById(schemeContext.getSchemeId(), typeConfig.getId());
					// 核销方案未启用
					if (schemeConfig == null) {
						continue;
					}
					groups.addAll(WriteOffGroupHelper.groupByMatchRule(typeConfig, billConf, schemeContext, schemeConfig,
							schemeConfig.getMatchRuleConfig(), objects, getExecuteContext().getPluginFactory()));
				}
			}
		}
		return groups;
	}

	private static WriteOffBillConfig getBillConf(WriteOffTypeConfig typeConfig, Long billConfId) {
		for (WriteOffBillConfig billConf : typeConfig.getBillConfs()) {
			// Matched with equals on the config id, so a null operation bill id never matches and
			// the operation is skipped.
			if (billConf.getId().equals(billConfId)) {
				return billConf;
			}
		}
		return null;
	}
}
