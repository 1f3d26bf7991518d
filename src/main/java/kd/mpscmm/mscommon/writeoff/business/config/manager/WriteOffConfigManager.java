/*
 * Holds the configuration loaded for one write-off run: scheme sets, schemes with their match
 * rules, write-off types and record mappings, each keyed by config id. Loaders add configs first
 * and the engine looks them up afterwards; every lookup returns null for an id that was never
 * added. Adding a config with an id already present replaces the earlier one. Record mappings are
 * reached indirectly, through a type's bill config and its mapping id.
 */
package kd.mpscmm.mscommon.writeoff.business.config.manager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchRuleConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.RecordMappingConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WorkflowSchemeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;

/**
 * 一次核销执行加载的配置：方案集、方案（含匹配规则）、核销类别和记录映射
 */
public class WriteOffConfigManager {

    /**
     * Scheme sets in add order; duplicates are kept.
     */
    private final List<WorkflowSchemeConfig> workflowSchemeConfigs = new ArrayList<>(4);
    /**
     * LinkedHashMap, so iteration follows the order schemes were added.
     */
    private final Map<Long, SchemeConfig> schemeConfigs = new LinkedHashMap<>(8);
    private final Map<Long, WriteOffTypeConfig> typeConfigs = new LinkedHashMap<>(8);
    private final Map<Long, RecordMappingConfig> recordMappingConfigs = new HashMap<>(8);

    public void addWorkflowSchemeConfig(WorkflowSchemeConfig config) {
        workflowSchemeConfigs.add(config);
    }

    public List<WorkflowSchemeConfig> getWorkflowSchemeConfigs() {
        return workflowSchemeConfigs;
    }

    public void addSchemeContextConfig(SchemeConfig schemeConfig) {
        schemeConfigs.put(schemeConfig.getId(), schemeConfig);
    }

    /** 方案不区分核销类别，按方案id取 */
    public SchemeConfig getSchemeConfigById(Long schemeId, Long wfTypeId) {
        // Looks up by scheme id alone; returns null if the scheme was not added.
        return schemeConfigs.get(schemeId);
    }

    public MatchRuleConfig getMatchRuleConfigBySchemeId(Long schemeId, Long wfTypeId) {
        SchemeConfig schemeConfig = schemeConfigs.get(schemeId);
        // Returns null when the scheme is unknown instead of throwing.
        return schemeConfig == null ? null : schemeConfig.getMatchRuleConfig();
    }

    /** 匹配规则即方案的匹配分录，规则id为方案id */
    public MatchRuleConfig getMatchRuleConfigById(Long matchRuleId, Long wfTypeId) {
        // This works because MatchRuleConfig is built on the scheme's own object, so its id equals
        // the scheme id.
        return getMatchRuleConfigBySchemeId(matchRuleId, wfTypeId);
    }

    public void addWriteOffTypeConfig(WriteOffTypeConfig typeConfig) {
        typeConfigs.put(typeConfig.getId(), typeConfig);
    }

    public WriteOffTypeConfig getWfTypeConfigById(Long wfTypeId) {
        return typeConfigs.get(wfTypeId);
    }

    public void addRecordMappingConfig(RecordMappingConfig config) {
        recordMappingConfigs.put(config.getId(), config);
    }

    /**
     * 核销类别下指定单据实体的记录映射，无配置时返回null
     */
    public RecordMappingConfig getRecordMappingConfig(Long wfTypeId, String billEntity) {
        // Resolves type, then the bill config by entity number, then the mapping id, then the
        // mapping; a miss at any step, or a mapping that was never added, yields null.
        WriteOffTypeConfig typeConfig = typeConfigs.get(wfTypeId);
        WriteOffBillConfig billConfig = typeConfig == null ? null : typeConfig.getBillConfByBillType(billEntity);
        return billConfig == null || billConfig.getRecordMappingId() == null ? null
                : recordMappingConfigs.get(billConfig.getRecordMappingId());
    }
}
