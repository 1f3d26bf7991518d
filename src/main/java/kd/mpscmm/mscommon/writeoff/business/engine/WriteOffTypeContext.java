/*
 * Holds the state of one write-off type for a single execution: the shared execute context, the
 * type config, and per-type helpers created together with the context. Config, parameter,
 * plugin-factory and log lookups all delegate to the execute context. The match groups, bill type
 * key and match flag are filled in by the steps that run against this context. The snapshot
 * context is created lazily on first use and then reused, so quantity lookups within this type all
 * go through the same snapshot.
 */
package kd.mpscmm.mscommon.writeoff.business.engine;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.mpscmm.mscommon.writeoff.business.config.manager.WriteOffConfigManager;
import kd.mpscmm.mscommon.writeoff.business.config.manager.WriteOffParamManager;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.context.WFSnapshotContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.HintDataMatcher;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.WFRecordManager;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffNLogInfo;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.PluginFactory;

/**
 * 一个核销类别（或其一批匹配组）的执行上下文
 */
public class WriteOffTypeContext {

    private final WriteOffExecuteContext executeContext;
    private final WriteOffTypeConfig typeConfig;
    /**
     * Captured when the context is constructed, so getStartTime measures from creation rather than
     * from the first step.
     */
    private final long startTime = System.currentTimeMillis();
    private final HintDataMatcher hintDataLoader = new HintDataMatcher();
    private final WFRecordManager recordManager = new WFRecordManager();
    private final WriteOffAutoBillContext autoBillContext = new WriteOffAutoBillContext();
    /**
     * Free-form map handed out by reference to whoever holds this context; nothing shown here
     * reads it.
     */
    private final Map<String, Object> custParams = new HashMap<>(8);
    private WFSnapshotContext snapshotContext;
    private List<WriteOffMatchGroup> matchGroup;
    private String billTypeKey;
    private boolean match;

    public WriteOffTypeContext(WriteOffExecuteContext executeContext, WriteOffTypeConfig typeConfig) {
        this.executeContext = executeContext;
        this.typeConfig = typeConfig;
    }

    public WriteOffExecuteContext getExecuteContext() {
        return executeContext;
    }

    public WriteOffTypeConfig getTypeConfig() {
        return typeConfig;
    }

    public WriteOffConfigManager getConfigManager() {
        return executeContext.getConfigManager();
    }

    public WriteOffParamManager getWfParam() {
        return executeContext.getWfParam();
    }

    public PluginFactory getPluginFactory() {
        return executeContext.getPluginFactory();
    }

    public boolean isManualWriteOff() {
        return executeContext.isManualWriteOff();
    }

    public boolean isWriteOff() {
        return executeContext.isWriteOff();
    }

    public List<WriteOffMatchGroup> getMatchGroup() {
        return matchGroup;
    }

    public void setMatchGroup(List<WriteOffMatchGroup> matchGroup) {
        this.matchGroup = matchGroup;
        // 核销组的单据类型，执行动作前记录日志的源头单据时即已需要
        if (matchGroup != null && !matchGroup.isEmpty()) {
            // Only the first group's bill type is taken. A null or empty list leaves the previous
            // billTypeKey unchanged.
            this.billTypeKey = matchGroup.get(0).getBillTypeConfig().getBillType();
        }
    }

    public WriteOffNLogInfo getWriteOffLog() {
        // The log entry is held by the execute context and looked up by this type config's id, not
        // stored here.
        return executeContext.getWriteOffLogByTypeId(typeConfig.getId());
    }

    public String getBillTypeKey() {
        return billTypeKey;
    }

    public void setBillTypeKey(String billTypeKey) {
        this.billTypeKey = billTypeKey;
    }

    public HintDataMatcher getHintDataLoader() {
        return hintDataLoader;
    }

    public WFSnapshotContext getSnapshotContext() {
        // Built once on first access and reused afterwards, so every getWriteOffQty call reads the
        // same snapshot.
        if (snapshotContext == null) {
            snapshotContext = new WFSnapshotContext(this);
        }
        return snapshotContext;
    }

    public WFRecordManager getRecordManager() {
        return recordManager;
    }

    /** 核销对象在本次执行中已占用的核销数量 */
    public BigDecimal getWriteOffQty(WriteOffObject writeOffObject) {
        return getSnapshotContext().getWriteOffQty(writeOffObject);
    }

    public Map<String, Object> getCustParams() {
        return custParams;
    }

    /** 是否有匹配组找到了可核销的对方 */
    public boolean isMatch() {
        return match;
    }

    /**
     * Set by the group executor to true when at least one match group produced a queue group, and
     * to false when none did.
     */
    public void setMatch(boolean match) {
        this.match = match;
    }

    public long getStartTime() {
        return startTime;
    }

    public WriteOffAutoBillContext getAutoBillContext() {
        return autoBillContext;
    }
}
