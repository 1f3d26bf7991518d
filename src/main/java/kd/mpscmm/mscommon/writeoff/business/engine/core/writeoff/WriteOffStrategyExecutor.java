/*
 * Picks the write-off strategy for one write-off type and runs it over the matched queue groups.
 * writeOff first lets type plugins adjust the groups. It then chooses in fixed priority: the last
 * extension strategy plugin, an error for fee-share type "B", or the agency strategy for the two
 * entrusted sales types when the new agency parameter is on. Failing those, it runs single,
 * equals-only, or equals-then-sequence according to the scheme config. Each run goes through
 * doBatchWriteOff, which sets up template strategies, times and logs the call, and records the
 * strategy name in the type context's custom parameters.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.writeoff;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.mpscmm.mscommon.writeoff.business.config.manager.WriteOffParamManager;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffTypeContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.WriteOffQueueGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.WfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.queue.WriteOffObjectQueue;
import kd.mpscmm.mscommon.writeoff.business.engine.core.writeoff.impl.AbstractTemplateWriteOffStrategy;
import kd.mpscmm.mscommon.writeoff.business.engine.core.writeoff.impl.SequenceWriteOffStrategy;
import kd.mpscmm.mscommon.writeoff.business.engine.core.writeoff.impl.SingleWriteOffStrategy;
import kd.mpscmm.mscommon.writeoff.business.engine.core.writeoff.impl.ValueEqualsWriteOffStrategy;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.ext.scmc.agency.AgencyWriteOffStrategy;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffStrategyPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

import org.apache.commons.lang.StringUtils;

/**
 * 按核销类别和核销方案选择核销策略并执行核销
 */
public class WriteOffStrategyExecutor {

    private static final Log logger = LogFactory.getLog(WriteOffStrategyExecutor.class);

    /**
     * 方案配置
     */
    private SchemeContextConfig schemeContextConfig;

    /**
     * Taken from the type context at construction; it supplies the plugin factory and is handed to
     * template strategies.
     */
    private final WriteOffExecuteContext executeContext;

    private final WriteOffTypeContext writeOffTypeContext;

    public WriteOffStrategyExecutor(WriteOffTypeContext writeOffTypeContext) {
        this.writeOffTypeContext = writeOffTypeContext;
        this.executeContext = writeOffTypeContext.getExecuteContext();
    }

    /**
     * The non-plugin branches of writeOff and red-queue picking read this config, so it should be
     * set before writeOff.
     */
    public void setSchemeContextConfig(SchemeContextConfig schemeContextConfig) {
        this.schemeContextConfig = schemeContextConfig;
    }

    /**
     * 对核销组执行核销
     *
     * @param queueGroups 核销组
     */
    public void writeOff(List<WriteOffQueueGroup> queueGroups) {
        final WriteOffTypeConfig typeConfig = writeOffTypeContext.getTypeConfig();
        // 核销前由插件预处理核销组
        executeContext.getPluginFactory().
                createWriteOffPluginProxy(typeConfig).beforeWriteOff(queueGroups);
        // An empty list is only logged, and the chosen strategy still runs on it.
        if (queueGroups.isEmpty()) {
            logger.info("插件执行beforeWriteOff后匹配为空，无法进行核销。");
        }
        final WriteOffParamManager wfParam = writeOffTypeContext.getExecuteContext().getWfParam();
        // When several extension plugins exist, only the last one runs, and none of the built-in
        // branches apply.
        List<IWriteOffStrategyPlugin> plugins = WfPluginExtFactory.execute(typeConfig);
        if (!CollectionUtils.isEmpty(plugins)) {
            // 使用最后一个扩展插件的核销策略
            IWriteOffStrategyPlugin writeOffStrategy = plugins.get(plugins.size() - 1);
            doBatchWriteOff(writeOffStrategy, queueGroups);
        } else if ("B".equals(typeConfig.getObj().getString("writeofftype"))) {
            // B 分摊核销类别的核销
            throw new KDBizException("not support feeshare type: " + typeConfig.getName());
        } else if (wfParam.isNewAgency() &&
                (WriteOffTypeIdConst.HXLB_WTDX_SALES.equals(typeConfig.getId()) ||
                        WriteOffTypeIdConst.HXLB_WTDX_SALES_RETURN.equals(typeConfig.getId()))) {
            // 销售委托单 销售委托退货单 新核销逻辑
            // 先核销拣出的红字队列，再核销全部队列
            doBatchWriteOff(new AgencyWriteOffStrategy(), batchPickRedQueues(queueGroups));
            // Red objects are first drawn into separate groups and written off, and then the
            // original groups are processed.
            doBatchWriteOff(new AgencyWriteOffStrategy(), queueGroups);
        } else if (schemeContextConfig.isSingle()) {
            //单选核销
            SingleWriteOffStrategy singleWriteOffStrategy = new SingleWriteOffStrategy();
            doBatchWriteOff(singleWriteOffStrategy, queueGroups);
        } else if (schemeContextConfig.isOnlyEquals()) {
            // 只执行相等取值的核销
            doBatchWriteOff(new ValueEqualsWriteOffStrategy(), queueGroups);
        } else {
            // With equals-first, value-equal matching runs before both sequence passes; the
            // sequence passes then handle the red-picked groups and then the original groups, in
            // that order.
            if (schemeContextConfig.isEqualsFirst()) {
                doBatchWriteOff(new ValueEqualsWriteOffStrategy(), queueGroups);
            }
            doBatchWriteOff(new SequenceWriteOffStrategy(), batchPickRedQueues(queueGroups));
            doBatchWriteOff(new SequenceWriteOffStrategy(), queueGroups);
        }
    }

    private void doBatchWriteOff(IWriteOffStrategyPlugin writeOffStrategy, List<WriteOffQueueGroup> queueGroups) {
        WriteOffTypeConfig typeConfig = writeOffTypeContext.getTypeConfig();
        // Only template strategies receive the execute context, the type context as snapshot
        // holder and the type config; other plugins get just the scheme config and the groups.
        if (writeOffStrategy instanceof AbstractTemplateWriteOffStrategy) {
            AbstractTemplateWriteOffStrategy strategy = (AbstractTemplateWriteOffStrategy) writeOffStrategy;
            strategy.setExecuteContext(executeContext);
            strategy.setSnapShootHolder(writeOffTypeContext);
            strategy.setTypeConfig(typeConfig);
        }
        long startTime = System.currentTimeMillis();
        logger.info(String.format("核销类别【%s】执行核销策略%s开始。", typeConfig.getName(), writeOffStrategy.getClass().getSimpleName()));
        writeOffStrategy.batchExecute(this.schemeContextConfig, queueGroups);
        long endTime = System.currentTimeMillis();
        logger.info(String.format("核销类别【%s】执行核销策略%s结束，耗时%sms。", typeConfig.getName(), writeOffStrategy.getClass().getSimpleName(), endTime - startTime));
        // Runs only after batchExecute returns, so a strategy that throws is not recorded.
        logWriteOffStrategy(writeOffStrategy);
    }

    private void logWriteOffStrategy(IWriteOffStrategyPlugin writeOffStrategy) {
        // The flag and the name set live in the shared custom parameters, so every strategy run
        // for this type adds to the same set.
        writeOffTypeContext.getCustParams().put("executeStrategy", "TRUE");
        // The set is created on first use and reused after that; a name that is already present is
        // not added twice.
        Set<String> strategyNames = (Set<String>) writeOffTypeContext.getCustParams().get("strategyName");
        if (strategyNames == null) {
            strategyNames = new HashSet<>(16);
            writeOffTypeContext.getCustParams().put("strategyName", strategyNames);
        }
        String strategyName = writeOffStrategy.getStrategyName();
        // Falls back to the class simple name when the strategy gives no name.
        if (StringUtils.isEmpty(strategyName)) {
            strategyName = writeOffStrategy.getClass().getSimpleName();
        }
        strategyNames.add(strategyName);
    }

    /**
     * 执行前批量拣出红字队列
     */
    private List<WriteOffQueueGroup> batchPickRedQueues(List<WriteOffQueueGroup> queueGroups) {
        // Returns one red group per input group, in the same order.
        List<WriteOffQueueGroup> redWriteOffQueues = new ArrayList<>(16);
        for (WriteOffQueueGroup queue : queueGroups) {
            redWriteOffQueues.add(pickRedQueues(queue));
        }
        return redWriteOffQueues;
    }

    /**
     * 分组拣出红字队列
     */
    private WriteOffQueueGroup pickRedQueues(WriteOffQueueGroup candidateQueues) {
        List<IWriteOffQueue> redQueues = new ArrayList<>(10);
        for (IWriteOffQueue writeOffQueue : candidateQueues.getCandidateQueues()) {
            // A fresh queue is built for every candidate queue, so the red group has as many
            // queues as the source group, empty ones included.
            IWriteOffQueue redQueue = new WriteOffObjectQueue(new ArrayList<>(16), schemeContextConfig, null);
            while (true) {
                // Red objects are taken one at a time until pollRedObject returns null.
                WriteOffObjectBase redObject = writeOffQueue.pollRedObject();
                if (redObject == null) {
                    break;
                }
                redQueue.add(redObject);
            }
            redQueues.add(redQueue);
        }
        // The red group keeps the source group's group value, so both passes see the same
        // grouping.
        WriteOffQueueGroup redQueueGroup = new WriteOffQueueGroup(candidateQueues.getGroup());
        redQueueGroup.createFromList(redQueues);
        return redQueueGroup;
    }
}
