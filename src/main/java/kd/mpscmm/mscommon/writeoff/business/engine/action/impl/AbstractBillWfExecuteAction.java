/*
 * Runs the write-off for every match group held in the execute context. The groups are bucketed by
 * write-off type id, and the types are ordered by configured priority, lowest first. Each type's
 * groups then pass through a fixed four-step chain, either all at once in the type's own context
 * or in fixed-size batches with one split context per batch. Afterwards, unless the isNotWriteLog
 * parameter is true, the collected logs are saved and handed to each type's plugin for viewing. If
 * an exception reaches handleException, the error logs are saved along with it. Subclasses supply
 * the core group executor and may switch batching off.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.action.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffTypeContext;
import kd.mpscmm.mscommon.writeoff.business.engine.action.AbstractWriteOffAction;
import kd.mpscmm.mscommon.writeoff.business.engine.action.AbstractWriteOffStepAction;
import kd.mpscmm.mscommon.writeoff.business.engine.action.ActionProcessor;
import kd.mpscmm.mscommon.writeoff.business.engine.action.impl.step.HintQueryBillSetpAction;
import kd.mpscmm.mscommon.writeoff.business.engine.action.impl.step.UpdateWriteOffNumberSetpAction;
import kd.mpscmm.mscommon.writeoff.business.engine.action.impl.step.WriteBackBillSetpAction;
import kd.mpscmm.mscommon.writeoff.business.engine.action.impl.step.WriteOffCoreSetpAction;
import kd.mpscmm.mscommon.writeoff.business.engine.core.AbstractWfGroupExecutor;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffNLogInfo;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffLogHelper;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy.WriteOffPluginProxy;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 *
 * 业务表单核销执行。
 *
 */
public abstract class AbstractBillWfExecuteAction extends AbstractWriteOffAction {

	private static final Log logger = LogFactory.getLog(AbstractBillWfExecuteAction.class);

	@Override
	protected void doAction() {
		// 核销类型按方案分类
		Map<Long, List<WriteOffMatchGroup>> typeToScheme = getTypeToScheme();
		// 核销类型排序
		List<Long> writeOffType = sortWriteOffType(typeToScheme.keySet());
		// 匹配组分类处理
		doGroupWriteOff(typeToScheme, writeOffType);

		// The value is cast to Boolean, and null counts as false, so logs are saved unless the
		// flag is set to true.
		Boolean param = (Boolean) getExecuteContext().getParam("isNotWriteLog");
		if (param != null && param) {
			return;
		}

		// 保存业务表单日志
		List<WriteOffNLogInfo> logs = getExecuteContext().getLogs();
		// Logs are saved before the plugin view loop runs, so a plugin failure cannot stop them
		// from being persisted.
		WriteOffLogHelper.saveLogs(logs);

		// 查看日志扩展
		try {
			// The try wraps the whole loop, so the first plugin exception ends viewing for the
			// remaining logs; the exception is only logged and not rethrown.
			for (WriteOffNLogInfo log : logs) {
				// 日志扩展查看
				WriteOffPluginProxy pluginProxy = getExecuteContext().getPluginFactory()
						.createWriteOffPluginProxy(log.getTypeConfig());
				pluginProxy.viewWfLog(Collections.singletonList(log.getWfLogObj()));
			}
		} catch (Exception e) {
			logger.error("核销日志扩展插执行报错" + e.getMessage());
		}
	}

	/**
	 * Builds a map from type id to that type's groups, keeping their encounter order. Groups reach
	 * the map only through the list that mapGetListValue returns for typeId.
	 */
	private Map<Long, List<WriteOffMatchGroup>> getTypeToScheme() {
		List<WriteOffMatchGroup> matchGroups = getExecuteContext().getMatchGroupMap();
		Map<Long, List<WriteOffMatchGroup>> tsMatchGroup = new HashMap<>(16);
		for (WriteOffMatchGroup group : matchGroups) {
			Long typeId = group.getTypeConfig().getId();
			List<WriteOffMatchGroup> schemeMatchGroup = MapUtils.mapGetListValue(tsMatchGroup, typeId);
			schemeMatchGroup.add(group);
		}
		return tsMatchGroup;
	}

	/**
	 * Returns a new list of type ids in ascending priority order. With zero or one id it skips the
	 * config lookups. Example: types with priorities 3 and 1 come out as the priority-1 type
	 * first. List.sort is stable, so equal priorities keep the key set's order.
	 */
	private List<Long> sortWriteOffType(Collection<Long> wfTypeIds) {
		List<Long> sortWfTypeIds = new ArrayList<>(wfTypeIds);
		if (wfTypeIds.size() <= 1) {
			return sortWfTypeIds;
		}

		sortWfTypeIds.sort(new Comparator<Long>() {
			@Override
			public int compare(Long o1, Long o2) {
				WriteOffTypeConfig wfType1 = getConfigManager().getWfTypeConfigById(o1);
				WriteOffTypeConfig wfType2 = getConfigManager().getWfTypeConfigById(o2);
				return wfType1.getPriority().compareTo(wfType2.getPriority());
			}
		});

		return sortWfTypeIds;
	}

	/**
	 * Processes the types strictly in the given order, so a lower-priority-number type finishes
	 * all of its step actions before the next type starts.
	 */
	private void doGroupWriteOff(Map<Long, List<WriteOffMatchGroup>> typeToScheme, List<Long> writeOffType) {
		// 顺序执行每个核销类型的核销
		for (Long wfTypeId : writeOffType) {
			// 当前核销类型的所有匹配组
			List<WriteOffMatchGroup> groups = typeToScheme.get(wfTypeId);
			// 获取分组批量参数
			Integer wfBatchSize = getExecuteContext().getWfParam().getWfSplitBatchSize(wfTypeId);
			// Batching applies only when the subclass allows it, the batch size is positive and
			// the type has more groups than one batch. Example: size 100 with 250 groups gives
			// batches of 100, 100 and 50 with sequence numbers 1, 2 and 3; 100 groups or size 0
			// take the else branch.
			if (useSplitWriteOff() && wfBatchSize > 0 && groups.size() > wfBatchSize) {
				// 如果可以使用分批写入，并且配置了拆分大小，并且分组数据大于拆分大小
				// 采用分批执行
				log.info("核销平台分批执行, 每批" + wfBatchSize + "。执行总数：" + groups.size());
				// One list is reused for every batch; it is filled group by group and cleared
				// after each batch has run.
				List<WriteOffMatchGroup> batchGroups = new ArrayList<>(wfBatchSize);
				int groupSeq = 1;
				for (WriteOffMatchGroup group : groups) {
					batchGroups.add(group);

					if (batchGroups.size() == wfBatchSize) {
						log.info("核销平台分批执行，当前为第" + groupSeq + "批，当前批次数据：" + batchGroups.size());
						// 当前核销类型的数据够一批
						// 1、建立新的上下文
						WriteOffTypeContext typeContext = getExecuteContext().createSplitContext(wfTypeId, groupSeq);

						// 2、执行核销动作
						handleWriteOffSetpActions(batchGroups, typeContext);

						// 3、清空
						groupSeq++;
						batchGroups.clear();
					}
				}

				// A remainder smaller than the batch size still runs, with the next sequence
				// number, so no group is left unprocessed.
				if (!batchGroups.isEmpty()) {
					log.info("核销平台分批执行，当前为最后一批，批次数据：" + batchGroups.size());
					// 当前核销类型遍历结束，但是数据未够一批，也需要执行动作
					// 1、建立新的上下文
					WriteOffTypeContext typeContext = getExecuteContext().createSplitContext(wfTypeId, groupSeq);

					// 2、执行核销动作
					handleWriteOffSetpActions(batchGroups, typeContext);

					// 3、清空
					batchGroups.clear();
				}
			} else {
				// 正常执行
				WriteOffTypeContext typeContext = getExecuteContext().getTypeContext(wfTypeId);
				// In unbatched mode the whole group list runs once in the shared type context
				// rather than a split context.
				handleWriteOffSetpActions(groups, typeContext);
			}
		}
	}

	/**
	 * 默认采用分批执行。<br />
	 *
	 * 分批大小大于0且匹配组数量超过分批大小时生效。
	 */
	protected boolean useSplitWriteOff() {
		return true;
	}

	/**
	 * Sets the groups on the context and records every source bill of every group in the context's
	 * write-off log before any step runs. It then runs the step chain and clears the hint loader
	 * cache, so data loaded for one batch or type is not reused by the next.
	 */
	private void handleWriteOffSetpActions(List<WriteOffMatchGroup> groups, WriteOffTypeContext typeContext) {
		typeContext.setMatchGroup(groups);

		// 先把所有要核销类型的单据记录在日志里
		for (WriteOffMatchGroup group : groups) {
			// 添加单据日志
			List<WriteOffObject> writeOffObjects = group.getWriteOffObjects();
			for (WriteOffObject writeOffObject : writeOffObjects) {
				// 添加源头单据信息
				WriteOffNLogInfo writeOffLog = typeContext.getWriteOffLog();
				WriteOffObjectBase writeOffObjectBase = writeOffObject.getWriteOffObjectBase();
				writeOffLog.addSrcBillInfo(typeContext.getBillTypeKey(), writeOffObjectBase.getWfBillBillNo(), writeOffObjectBase.getWfBillPk());
			}
		}

		List<AbstractWriteOffStepAction> actions = getSetpActions();
		log.info("核销平台执行核销——核销类别：【" + typeContext.getTypeConfig().getName() + "】开始");
		new ActionProcessor<>(actions).doProcess(typeContext);

		typeContext.getHintDataLoader().clearCachedData();
		log.info("核销平台执行核销——核销类别：【" + typeContext.getTypeConfig().getName() + "】结束");
	}

	/**
	 * Creates fresh step instances on each call, in execution order: write-off numbers are
	 * updated, hint bills are queried, the core write-off runs with the subclass executor, and
	 * bills are written back last.
	 */
	private List<AbstractWriteOffStepAction> getSetpActions() {
		List<AbstractWriteOffStepAction> actions = new ArrayList<>();
		actions.add(new UpdateWriteOffNumberSetpAction());
		actions.add(new HintQueryBillSetpAction());
		actions.add(new WriteOffCoreSetpAction(getWfGroupExecutor()));
		actions.add(new WriteBackBillSetpAction());
		return actions;
	}

	@Override
	protected void handleException(Exception e) {
		// The superclass handling runs first; only then are the context's error logs saved with
		// the exception attached.
		super.handleException(e);

		List<WriteOffNLogInfo> logs = getExecuteContext().getErrorLogs();
		WriteOffLogHelper.saveLogsWithExeption(logs, e);
	}

	/**
	 * 获取核销分组执行器
	 */
	protected abstract AbstractWfGroupExecutor getWfGroupExecutor();
}
