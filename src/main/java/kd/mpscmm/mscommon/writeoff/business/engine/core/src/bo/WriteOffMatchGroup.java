/*
 * A bill group from the initiating bill whose objects share the same values in the match rule
 * fields. It also carries the type, scheme and scheme context configs used while matching, plus
 * extension match conditions added by plugins for each target bill. Everything except the
 * extension map is fixed when the group is built.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.sdk.mpscmm.mscommon.writeoff.params.ExtMatchInfo;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;

/**
 * 匹配组：发起方单据中按匹配规则取值相同的核销对象。
 */
public class WriteOffMatchGroup extends WriteOffBillGroup {

    private final WriteOffTypeConfig typeConfig;
    private final SchemeConfig schemeConfig;
    private final SchemeContextConfig schemeContextConfig;
    /** 匹配规则字段（发起方字段）到取值 */
    private final Map<String, Object> matchKeys;
    /** 插件提供的扩展匹配条件，键为目标单据别名 */
    private final Map<String, ExtMatchInfo> extMatchInfos = new HashMap<>(4);

    public WriteOffMatchGroup(WriteOffTypeConfig typeConfig, SchemeConfig schemeConfig,
            SchemeContextConfig schemeContextConfig, WriteOffBillConfig billTypeConfig,
            List<WriteOffObject> writeOffObjects, Map<String, Object> matchKeys) {
        super(billTypeConfig, writeOffObjects);
        this.typeConfig = typeConfig;
        this.schemeConfig = schemeConfig;
        this.schemeContextConfig = schemeContextConfig;
        this.matchKeys = matchKeys;
    }

    public WriteOffTypeConfig getTypeConfig() {
        return typeConfig;
    }

    public SchemeConfig getSchemeConfig() {
        return schemeConfig;
    }

    public SchemeContextConfig getSchemeContextConfig() {
        return schemeContextConfig;
    }

    public Map<String, Object> getMatchKeys() {
        return matchKeys;
    }

    public void addExtMatchInfo(String key, ExtMatchInfo extMatchInfo) {
        // A second call with the same target alias replaces the earlier condition.
        extMatchInfos.put(key, extMatchInfo);
    }
}
