/*
 * Holds the state for one write-off run built from the request: the config manager, the
 * parameters, the plugin factory, the bill data source, the match groups, and per-type contexts
 * and logs. Type contexts and logs are created on first request for a type id and cached. The
 * request subtype decides whether the run is a flow or manual write-off and where getParam reads
 * from. Type configs must be added to the config manager before contexts or logs are first
 * requested.
 */
package kd.mpscmm.mscommon.writeoff.business.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.mpscmm.mscommon.writeoff.business.config.manager.WriteOffConfigManager;
import kd.mpscmm.mscommon.writeoff.business.config.manager.WriteOffParamManager;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.BillDataSource;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffManualGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffNLogInfo;
import kd.mpscmm.mscommon.writeoff.business.engine.param.AbstractWriteOffReqParam;
import kd.mpscmm.mscommon.writeoff.business.engine.param.impl.AbstractManualReqParam;
import kd.mpscmm.mscommon.writeoff.business.engine.param.impl.FlowWriteOffReqParam;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.PluginFactory;

/**
 * 一次核销执行的上下文：请求、加载的配置、参数、插件工厂、匹配组、各核销类别的上下文与日志
 */
public class WriteOffExecuteContext {

    private final AbstractWriteOffReqParam reqParam;
    private final WriteOffConfigManager configManager = new WriteOffConfigManager();
    private final WriteOffParamManager wfParam;
    private final PluginFactory pluginFactory;
    private final WriteOffExecuteInfo executeInfo = new WriteOffExecuteInfo();
    private final BillDataSource billDataSource = new BillDataSource();
    /**
     * Shared map that is returned live to callers.
     */
    private final Map<String, Integer> seqMap = new HashMap<>(16);
    /**
     * Starts empty and is replaced as a whole by the setter.
     */
    private List<WriteOffMatchGroup> matchGroupMap = new ArrayList<>(0);
    private final List<WriteOffManualGroup> writeOffManualGroups = new ArrayList<>(4);
    private final Map<Long, WriteOffTypeContext> typeContexts = new HashMap<>(8);
    private final Map<Long, WriteOffNLogInfo> logs = new LinkedHashMap<>(8);

    public WriteOffExecuteContext(AbstractWriteOffReqParam reqParam) {
        this.reqParam = reqParam;
        this.wfParam = WriteOffParamManager.create();
        // Field initializers run before the constructor body, so configManager and the other
        // initialized fields are already set when PluginFactory receives this; pluginFactory
        // itself is still null at that point.
        this.pluginFactory = new PluginFactory(this);
    }

    public AbstractWriteOffReqParam getReqParam() {
        return reqParam;
    }

    public WriteOffConfigManager getConfigManager() {
        return configManager;
    }

    public WriteOffParamManager getWfParam() {
        return wfParam;
    }

    public PluginFactory getPluginFactory() {
        return pluginFactory;
    }

    public WriteOffExecuteInfo getExecuteInfo() {
        return executeInfo;
    }

    public BillDataSource getBillDataSource() {
        return billDataSource;
    }

    /** 请求参数（手工核销时调用方传入的参数） */
    public Object getParam(String key) {
        // Only manual requests carry parameters; any other request, or a missing key, yields null.
        return reqParam instanceof AbstractManualReqParam ? ((AbstractManualReqParam) reqParam).getParams().get(key) : null;
    }

    public String getWfMode() {
        return reqParam.getWfMode();
    }

    public boolean isFlowWriteOff() {
        return reqParam instanceof FlowWriteOffReqParam;
    }

    public boolean isManualWriteOff() {
        return reqParam instanceof AbstractManualReqParam;
    }

    /** 本次执行生成核销记录并回写 */
    public boolean isWriteOff() {
        return true;
    }

    public Map<String, Integer> getSeqMap() {
        return seqMap;
    }

    public List<WriteOffMatchGroup> getMatchGroupMap() {
        return matchGroupMap;
    }

    public void setMatchGroupMap(List<WriteOffMatchGroup> matchGroupMap) {
        this.matchGroupMap = matchGroupMap;
    }

    public void addWriteOffManualGroups(List<WriteOffManualGroup> groups) {
        writeOffManualGroups.addAll(groups);
    }

    public List<WriteOffManualGroup> getWriteOffManualGroups() {
        return writeOffManualGroups;
    }

    /** 核销类别的上下文，每个类别一个 */
    public WriteOffTypeContext getTypeContext(Long wfTypeId) {
        WriteOffTypeContext typeContext = typeContexts.get(wfTypeId);
        if (typeContext == null) {
            // The type config is taken at first access; if it has not been added yet, the context
            // is built with null and cached, so a later addition will not reach it.
            typeContext = new WriteOffTypeContext(this, configManager.getWfTypeConfigById(wfTypeId));
            typeContexts.put(wfTypeId, typeContext);
        }
        return typeContext;
    }

    /** 分批执行时每批新建的核销类别上下文，日志与类别共用 */
    public WriteOffTypeContext createSplitContext(Long wfTypeId, int groupSeq) {
        // Not cached: each call builds a fresh context, while logs obtained through
        // getWriteOffLogByTypeId stay one per type.
        return new WriteOffTypeContext(this, configManager.getWfTypeConfigById(wfTypeId));
    }

    /** 核销类别的执行日志，每个类别一个 */
    public WriteOffNLogInfo getWriteOffLogByTypeId(Long wfTypeId) {
        WriteOffNLogInfo log = logs.get(wfTypeId);
        if (log == null) {
            // Cached per type in first-request order, with the same timing rule as type contexts.
            log = new WriteOffNLogInfo(configManager.getWfTypeConfigById(wfTypeId));
            logs.put(wfTypeId, log);
        }
        return log;
    }

    public List<WriteOffNLogInfo> getLogs() {
        // Returns a copy, so callers cannot change the cached logs.
        return new ArrayList<>(logs.values());
    }

    public List<WriteOffNLogInfo> getErrorLogs() {
        List<WriteOffNLogInfo> errorLogs = new ArrayList<>(logs.size());
        for (WriteOffNLogInfo log : logs.values()) {
            // Keeps only the logs flagged as errors, in the same order.
            if (log.isError()) {
                errorLogs.add(log);
            }
        }
        return errorLogs;
    }
}
