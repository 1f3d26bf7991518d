/*
 * Null-tolerant helpers for nested maps. The get-or-create methods store an empty container the
 * first time a key is used. add uses them to merge a two-level map of lists into a target in
 * place.
 */
package kd.mpscmm.mscommon.writeoff.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 多层Map取值、合并工具
 */
public class MapUtils {

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    /**
     * 取key对应的列表，没有则新建一个放入map
     */
    public static <K, V> List<V> mapGetListValue(Map<K, List<V>> map, K key) {
        // The new list is put into the map before it is returned, so anything the caller adds is
        // visible through the map.
        return map.computeIfAbsent(key, k -> new ArrayList<>(16));
    }

    /**
     * 取key对应的集合，没有则新建一个放入map
     */
    public static <K, V> Set<V> mapGetSetValue(Map<K, Set<V>> map, K key) {
        return map.computeIfAbsent(key, k -> new HashSet<>(16));
    }

    /**
     * 取key对应的子map，没有则新建一个放入map
     */
    public static <K, K2, V> Map<K2, V> mapGetMapValue(Map<K, Map<K2, V>> map, K key) {
        return map.computeIfAbsent(key, k -> new HashMap<>(16));
    }

    /**
     * 把source合并到target：按第一层key、第二层key归并，列表追加在后面
     * （如回写SQL：dbroute -> sql -> 参数列表）
     */
    public static <K, K2, V> void add(Map<K, Map<K2, List<V>>> target, Map<K, Map<K2, List<V>>> source) {
        // A null target or an empty source leaves everything unchanged.
        if (target == null || isEmpty(source)) {
            return;
        }
        for (Map.Entry<K, Map<K2, List<V>>> entry : source.entrySet()) {
            // Empty inner maps are skipped, so no empty first-level key is created in the target.
            if (isEmpty(entry.getValue())) {
                continue;
            }
            Map<K2, List<V>> tgtMap = mapGetMapValue(target, entry.getKey());
            for (Map.Entry<K2, List<V>> subEntry : entry.getValue().entrySet()) {
                if (subEntry.getValue() != null) {
                    // Elements are appended and duplicates are kept. For example, target
                    // {r:{s:[a]}} merged with source {r:{s:[b]}} gives {r:{s:[a, b]}}.
                    mapGetListValue(tgtMap, subEntry.getKey()).addAll(subEntry.getValue());
                }
            }
        }
    }
}
