/*
 * Small helpers used by plugin code. They build id sets and modifiable plugin lists, decide from a
 * plugin's declared type ids whether it applies, merge write-back SQL maps through MapUtils.add,
 * and build the business key used for eventual-consistency calls.
 */
package kd.mpscmm.mscommon.writeoff.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;

/**
 * 核销通用工具
 */
public class CommonUtils {

    /**
     * 核销类别id集合，插件用来声明适用的核销类别
     */
    public static Set<Long> getIdSet(Long... ids) {
        // Duplicate ids collapse into a single entry.
        return new HashSet<>(Arrays.asList(ids));
    }

    /**
     * 插件实例列表（可修改）
     */
    @SafeVarargs
    public static <T> List<T> getPlugins(T... plugins) {
        // The values are copied into an ArrayList because the list from Arrays.asList is
        // fixed-size. This lets callers such as UnWfPluginFactory call addAll on the result.
        return new ArrayList<>(Arrays.asList(plugins));
    }

    /**
     * 集合中是否包含该值，集合为空时不包含
     */
    public static boolean isContain(Collection<?> values, Object value) {
        return values != null && values.contains(value);
    }

    /**
     * 插件是否跳过当前核销类别：插件声明了适用类别且不含当前类别时跳过；未声明类别的插件适用全部类别
     */
    public static boolean isJump(Collection<Long> typeIds, Long typeId) {
        // Examples: null or empty typeIds gives false, so the plugin runs. Ids {1, 2} with typeId
        // 3 gives true, so the plugin is skipped. The same ids with typeId 2 gives false.
        return typeIds != null && !typeIds.isEmpty() && !typeIds.contains(typeId);
    }

    /**
     * 合并回写SQL：dbroute -> sql -> 参数列表
     */
    public static void buildSqlMap(Map<String, Map<String, List<Object[]>>> target, Map<String, Map<String, List<Object[]>>> source) {
        MapUtils.add(target, source);
    }

    /**
     * 最终一致性业务键：核销记录单标识#记录id
     */
    public static Set<String> buildBusinessKeys(DynamicObject wfRecord, WriteOffTypeConfig typeConfig) {
        String recordType = typeConfig.getRecordNum();
        // When the type config has no record number, the record's entity name is used. The key is
        // then that name, "#", and the primary key.
        if (recordType == null) {
            recordType = wfRecord.getDataEntityType().getName();
        }
        return Collections.singleton(recordType + "#" + wfRecord.getPkValue());
    }
}
