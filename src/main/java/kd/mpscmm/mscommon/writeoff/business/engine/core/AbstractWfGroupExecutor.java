/*
 * Runs write-off for the match groups of one type context. It locks the bills of the groups' own
 * objects and builds one queue group per match group, collecting the target bills as it goes.
 * Queue groups are collected per scheme context, the target bills are locked, and each scheme
 * context is written off by its own strategy executor. The resulting records then pass through the
 * check plugin and the write-off plugin. Subclasses only decide how target objects are found for a
 * match relation.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchRelationConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchRuleConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffTypeContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.queue.WriteOffObjectQueue;
import kd.mpscmm.mscommon.writeoff.business.engine.core.writeoff.WriteOffStrategyExecutor;
import kd.mpscmm.mscommon.writeoff.common.lock.BizLocker;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy.CheckPluginProxy;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy.WriteOffPluginProxy;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 核销分组执行：为每个匹配组找出匹配关系下的目标核销对象，组成核销组（发起方为主方队列，
 * 每个有目标对象的匹配关系一个辅方队列），按核销方案执行核销策略，生成核销记录。
 * 执行期间锁定参与核销的单据。
 */
public abstract class AbstractWfGroupExecutor {

    protected static final Log log = LogFactory.getLog(AbstractWfGroupExecutor.class);

    public void execute(WriteOffTypeContext typeContext) {
        List<WriteOffMatchGroup> matchGroups = typeContext.getMatchGroup();
        // A null or empty group list returns before any locker is created and leaves the match
        // flag untouched.
        if (matchGroups == null || matchGroups.isEmpty()) {
            return;
        }
        WriteOffTypeConfig typeConfig = typeContext.getTypeConfig();
        Set<String> lockIds = new HashSet<>(16);
        for (WriteOffMatchGroup group : matchGroups) {
            addBillKeys(lockIds, group.getWriteOffObjects());
        }
        // Try-with-resources closes the locker on every exit, including the early return when
        // nothing matched and any exception from a strategy or plugin.
        try (BizLocker locker = BizLocker.create(lockIds, typeContext.getWriteOffLog(), typeContext.getWfParam().isNetCtr())) {
            // A LinkedHashMap keeps scheme contexts in the order their first group appeared, so
            // strategies run in match-group order.
            Map<SchemeContextConfig, List<WriteOffQueueGroup>> schemeQueueGroups = new LinkedHashMap<>(4);
            // Shared across all groups, so target bills from every group are locked in a single
            // call.
            Set<String> targetIds = new HashSet<>(16);
            for (WriteOffMatchGroup group : matchGroups) {
                WriteOffQueueGroup queueGroup = buildQueueGroup(typeContext, group, targetIds);
                if (queueGroup != null) {
                    schemeQueueGroups.computeIfAbsent(group.getSchemeContextConfig(), k -> new ArrayList<>(16)).add(queueGroup);
                }
            }
            typeContext.setMatch(!schemeQueueGroups.isEmpty());
            if (schemeQueueGroups.isEmpty()) {
                log.info("核销类别【" + typeConfig.getName() + "】无匹配的核销对象。");
                return;
            }
            // Targets are known only after every queue group is built, so they are locked here,
            // after grouping and before any strategy executes.
            locker.doLock(targetIds);
            for (Map.Entry<SchemeContextConfig, List<WriteOffQueueGroup>> entry : schemeQueueGroups.entrySet()) {
                // A fresh executor is used per scheme context, each given the same type context.
                // Records are then read once from that context's record manager.
                WriteOffStrategyExecutor executor = new WriteOffStrategyExecutor(typeContext);
                executor.setSchemeContextConfig(entry.getKey());
                executor.writeOff(entry.getValue());
            }
            WriteOffPluginProxy pluginProxy = typeContext.getPluginFactory().createWriteOffPluginProxy(typeConfig);
            List<DynamicObject> records = typeContext.getRecordManager().getRecordObjs();
            // 校验插件先于核销插件：校验不通过的记录不调用后续业务接口
            CheckPluginProxy checkProxy = typeContext.getPluginFactory().createCheckPluginProxy(typeConfig);
            // Records are checked one by one, then as a batch of mappers, before the write-off
            // plugin hooks receive them.
            for (DynamicObject record : records) {
                checkProxy.check(record);
            }
            checkProxy.batchCheckRecords(typeContext.getRecordManager().getWriteoffRecordMappers());
            pluginProxy.afterWfRecordStrategy(records);
            pluginProxy.beforeAllWfRecordGenerate(records);
        }
    }

    /**
     * 匹配组的核销组；没有任何目标对象时返回 null。
     */
    private WriteOffQueueGroup buildQueueGroup(WriteOffTypeContext typeContext, WriteOffMatchGroup group,
            Set<String> targetIds) {
        // An empty group gets no queue group and does not count toward a match.
        if (group.getWriteOffObjects().isEmpty()) {
            return null;
        }
        WriteOffTypeConfig typeConfig = typeContext.getTypeConfig();
        SchemeContextConfig schemeContext = group.getSchemeContextConfig();
        MatchRuleConfig matchRule = typeContext.getConfigManager()
                .getMatchRuleConfigById(group.getSchemeConfig().getMatchRuleId(), typeConfig.getId());
        // Row-level keys of the promoter's own objects. For example, a source row in entity "a"
        // with pk 5 gives "a#5", and a target with that key is dropped, so a row is never queued
        // against itself.
        Set<String> srcKeys = new HashSet<>(16);
        for (WriteOffObject object : group.getWriteOffObjects()) {
            srcKeys.add(objectKey(object));
        }
        List<IWriteOffQueue> queues = new ArrayList<>(4);
        // The promoter's own objects always form the first queue. Each later queue holds the
        // remaining targets of one relation.
        queues.add(new WriteOffObjectQueue(toBases(group.getWriteOffObjects()), schemeContext, group.getBillTypeConfig()));
        for (MatchRelationConfig relation : matchRule.getByPromoter(group.getBillTypeConfig().getBillAlias())) {
            WriteOffBillConfig tgtBillConf = typeConfig.getBillConf(relation.getTargetBillTypeKey());
            List<WriteOffObject> targets = new ArrayList<>(16);
            for (WriteOffObject target : getTargetObjects(typeContext, group, relation, tgtBillConf)) {
                if (!srcKeys.contains(objectKey(target))) {
                    targets.add(target);
                }
            }
            if (!targets.isEmpty()) {
                addBillKeys(targetIds, targets);
                queues.add(new WriteOffObjectQueue(toBases(targets), schemeContext, tgtBillConf));
            }
        }
        // Fewer than two queues means no relation left any target, so the group has nothing to
        // write off against and is dropped.
        if (queues.size() < 2) {
            return null;
        }
        WriteOffQueueGroup queueGroup = new WriteOffQueueGroup(group);
        queueGroup.createFromList(queues);
        return queueGroup;
    }

    /**
     * 匹配组在一个匹配关系下的目标核销对象。
     */
    protected abstract List<WriteOffObject> getTargetObjects(WriteOffTypeContext typeContext, WriteOffMatchGroup group,
            MatchRelationConfig relation, WriteOffBillConfig tgtBillConf);

    private static String objectKey(WriteOffObject object) {
        return object.getWriteOffObjectBase().getWFBillEntityName() + "#" + object.getWriteOffObjectPk();
    }

    /**
     * Bill-level keys use the bill pk, not the row pk. For example, three rows of bill 7 in entity
     * "x" add only "x#7", so one lock covers the whole bill.
     */
    private static void addBillKeys(Set<String> keys, List<WriteOffObject> objects) {
        for (WriteOffObject object : objects) {
            keys.add(object.getWriteOffObjectBase().getWFBillEntityName() + "#" + object.getWriteOffBillPk());
        }
    }

    private static List<WriteOffObjectBase> toBases(List<WriteOffObject> objects) {
        List<WriteOffObjectBase> bases = new ArrayList<>(objects.size());
        for (WriteOffObject object : objects) {
            bases.add(object.getWriteOffObjectBase());
        }
        return bases;
    }
}
