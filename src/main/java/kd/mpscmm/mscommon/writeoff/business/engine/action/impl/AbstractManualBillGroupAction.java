/*
 * Builds match groups for a manual write-off request. The request's extra parameters are merged
 * into the write-off type config, and the subclass supplies the manual groups. One main group is
 * taken out of that list, and the remaining groups are registered on the execute context. Only the
 * main group's objects are grouped, by the match rule of the requested scheme and type. Whether an
 * empty result is returned or an error is thrown depends on the single flag and on whether any
 * objects or matches exist.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.action.impl;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchRuleConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeContextManualConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffManualGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.mpscmm.mscommon.writeoff.business.engine.param.impl.AbstractManualReqParam;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffGroupHelper;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;

import org.apache.commons.collections.MapUtils;

/**
 * 核销平台手工核销匹配分组。
 *
 */
public abstract class AbstractManualBillGroupAction extends AbstractBillGroupAction {

	@Override
	protected List<WriteOffMatchGroup> getBillGroup() {
		// The request parameter must be a manual request parameter, otherwise the cast fails.
		AbstractManualReqParam reqParam = (AbstractManualReqParam) getExecuteContext().getReqParam();

		WriteOffTypeConfig wfTypeConfig = getConfigManager().getWfTypeConfigById(reqParam.getWfTypeId());
		if (MapUtils.isNotEmpty(reqParam.getParams())) {
			// The merge writes into the config object held by the config manager, so later lookups
			// by the same id see these keys, and request values overwrite existing ones.
			wfTypeConfig.getWfExtParams().putAll(reqParam.getParams());
		}

		List<WriteOffManualGroup> writeOffManualGroups = getManuBillGroup();
		WriteOffManualGroup writeOffManualGroup = getMainWriteOffGroup(writeOffManualGroups);
		// The main group has already been removed from the list here, so the context receives only
		// the other groups.
		getExecuteContext().addWriteOffManualGroups(writeOffManualGroups);
		// 核销匹配分组
		return doGroup(writeOffManualGroup.getBillTypeConfig(), writeOffManualGroup.getWriteOffObjects());
	}

	/**
	 * 获取配置的手工核销。
	 */
	protected abstract List<WriteOffManualGroup> getManuBillGroup();

	/**
	 * 从手工核销组中获取主核销对象。
	 */
	protected WriteOffManualGroup getMainWriteOffGroup(List<WriteOffManualGroup> writeOffManualGroups) {
		// In single mode this picks the first group that has objects, removes it from the list and
		// returns it. Example: [A empty, B with 2 objects, C] returns B and leaves [A, C]; if
		// every group is empty, a business exception is thrown. Otherwise it removes and returns
		// the first group, even if that group is empty.
		AbstractManualReqParam reqParam = (AbstractManualReqParam) getExecuteContext().getReqParam();
		SchemeContextManualConfig schemeContextConfig = reqParam.getSchemeContextConfig();
		if (schemeContextConfig.isSingle()) {
			// 取第一个有单据的进行执行
			Iterator<WriteOffManualGroup> iterator = writeOffManualGroups.iterator();
			while (iterator.hasNext()) {
				WriteOffManualGroup writeOffManualGroup = iterator.next();
				if (!writeOffManualGroup.getWriteOffObjects().isEmpty()) {
					iterator.remove();
					return writeOffManualGroup;
				}
			}

			throw new KDBizException(ResManager.loadKDString("核销主辅方核销对象为空。", "AbstractManualBillGroupAction_0", "mpscmm-mscommon-writeoff", new Object[0]));
		} else {
			// 按第一个分组核销
			WriteOffManualGroup writeOffManualGroup = writeOffManualGroups.isEmpty() ? null : writeOffManualGroups.get(0);
			// In non-single mode the first group is taken even when it has no objects; doGroup
			// then returns an empty result for it. An empty list leaves it null.
			writeOffManualGroups.remove(writeOffManualGroup);

			if (writeOffManualGroup == null) {
				throw new KDBizException(ResManager.loadKDString("核销主辅方核销对象为空。", "AbstractManualBillGroupAction_0", "mpscmm-mscommon-writeoff", new Object[0]));
			}

			return writeOffManualGroup;
		}
	}

	/**
	 * Resolves the scheme and match rule for the request's scheme id and type id, then groups the
	 * objects with WriteOffGroupHelper. The checks use isSingle(), not the scheme context's own
	 * flag.
	 */
	protected final List<WriteOffMatchGroup> doGroup(WriteOffBillConfig billTypeConfig, List<WriteOffObject> writeObjects) {
		// With no objects and no single mode, grouping and all config lookups are skipped.
		if (writeObjects.isEmpty() && !isSingle()) {
			// 手工核销没有核销对象，跳过分组及后续流程
			return Collections.emptyList();
		}

		AbstractManualReqParam reqParam = (AbstractManualReqParam) getExecuteContext().getReqParam();
		SchemeContextConfig schemeContextConfig = reqParam.getSchemeContextConfig();
		WriteOffTypeConfig wfTypeConfig = getConfigManager().getWfTypeConfigById(reqParam.getWfTypeId());
		SchemeConfig schemeConfig = getConfigManager().getSchemeConfigById(schemeContextConfig.getSchemeId(), wfTypeConfig.getId());
		MatchRuleConfig matchRule = getConfigManager().getMatchRuleConfigBySchemeId(schemeConfig.getId(), wfTypeConfig.getId());

		List<WriteOffMatchGroup> writeOffMatchGroups = WriteOffGroupHelper.groupByMatchRule(wfTypeConfig, billTypeConfig, schemeContextConfig, schemeConfig,
				matchRule, writeObjects, getExecuteContext().getPluginFactory());
		// No matches yields an empty list in single mode; otherwise it is an error that names the
		// scheme.
		if (writeOffMatchGroups.isEmpty()) {
			if (isSingle()) {
				return Collections.emptyList();
			}

			throw new KDBizException(String.format(
					ResManager.loadKDString("当前核销方案“%s”下无匹配的数据，请重新选择核销方案或重新选择数据核销。",
							"ManualWfGroupExecutor_0", "mpscmm-mscommon-writeoff", new Object[0]),
					schemeConfig.getName()));
		} else {
			return writeOffMatchGroups;
		}
	}

}
