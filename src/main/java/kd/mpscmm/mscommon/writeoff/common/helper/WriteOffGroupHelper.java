/*
 * Splits write-off objects into match groups. The key fields are the source fields of every match
 * condition in the relations where the bill alias is the promoter. Objects with equal values on
 * all key fields share a group. Each group is built with its key values by field, and all groups
 * are handed together to the match plugin, which sets each group's extra match filter.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchConditionConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchRelationConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchRuleConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.PluginFactory;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;

/**
 * 核销对象按匹配规则分组
 */
public class WriteOffGroupHelper {

    /**
     * 按发起方（单据别名）匹配关系中各匹配条件的发起方字段值分组，字段值相同的对象在同一组，组按对象出现的顺序排列。
     * 无条件方案、单选方案或没有匹配条件时，全部对象为一组。分组后由匹配插件设置各组的扩展匹配条件。
     */
    public static List<WriteOffMatchGroup> groupByMatchRule(WriteOffTypeConfig typeConfig, WriteOffBillConfig billConfig,
            SchemeContextConfig schemeContextConfig, SchemeConfig schemeConfig, MatchRuleConfig matchRule,
            List<WriteOffObject> writeOffObjects, PluginFactory pluginFactory) {
        List<WriteOffMatchGroup> groups = new ArrayList<>(16);
        // No objects means no groups and no plugin call.
        if (writeOffObjects.isEmpty()) {
            return groups;
        }
        // The LinkedHashSet drops a field named by several conditions and keeps first-seen order,
        // which is also the order of the values in each key.
        Set<String> keyFields = new LinkedHashSet<>(4);
        // For a no-condition scheme or a single scheme the field set stays empty, every key is an
        // empty list, and all objects land in one group.
        if (!schemeConfig.isNoCondition() && !schemeContextConfig.isSingle()) {
            for (MatchRelationConfig relation : matchRule.getByPromoter(billConfig.getBillAlias())) {
                for (MatchConditionConfig condition : relation.getHintConfigs()) {
                    keyFields.add(condition.getSrcField());
                }
            }
        }
        Map<List<Object>, List<WriteOffObject>> keyToObjects = new LinkedHashMap<>(16);
        for (WriteOffObject writeOffObject : writeOffObjects) {
            // Keys are lists compared with equals, so [A, 1] from two objects puts both in one
            // group, and null values compare equal as well.
            List<Object> key = new ArrayList<>(keyFields.size());
            for (String field : keyFields) {
                key.add(writeOffObject.getValue(field));
            }
            List<WriteOffObject> objects = keyToObjects.get(key);
            if (objects == null) {
                objects = new ArrayList<>(8);
                keyToObjects.put(key, objects);
            }
            objects.add(writeOffObject);
        }
        for (Map.Entry<List<Object>, List<WriteOffObject>> entry : keyToObjects.entrySet()) {
            Map<String, Object> matchKeys = new LinkedHashMap<>(keyFields.size());
            int i = 0;
            for (String field : keyFields) {
                // Values are read back by position, which matches the field order used to build
                // the key.
                matchKeys.put(field, entry.getKey().get(i++));
            }
            groups.add(new WriteOffMatchGroup(typeConfig, schemeConfig, schemeContextConfig, billConfig, entry.getValue(), matchKeys));
        }
        // The plugin receives every group in a single call, made only after all groups exist.
        pluginFactory.createMatchPluginProxy(typeConfig, matchRule).batchSetGroupMatchFilter(billConfig.getBillAlias(), groups);
        return groups;
    }
}
