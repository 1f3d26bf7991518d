/*
 * Splits write-off queue groups so that main and assist rows are only matched when they share the
 * same rec/pay dimension key. It reads the enabled dimension ids and fetches each entity's
 * dimension field mappings from a remote service, memoised in a caller-owned map. It then loads
 * the main and assist bills with just the fields those mappings need and builds a key per row from
 * the dimension id and the referenced ids on its entry line. Each original group is replaced by
 * one subgroup per key that has rows on both sides. Along the way it records in a tenant-wide
 * distributed cache whether each main bill has a dimension, which resolveBizNumber later reads to
 * pick between two numbers.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.engine.core.WriteOffQueueGroup;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

public class DimensionGroupHelper {
    private static final Log log = LogFactory.getLog(DimensionGroupHelper.class);

    // ===== 预留组常量 =====
    private static final String NO_DIM = "NO_DIM";                       // 无维度预留组

    private static final String DIM_SERVICE_APP_ID = "bd";
    private static final String DIM_SERVICE_APP_NAME = "sbd";
    private static final String DIM_SERVICE_NAME = "RecPayDimensionService";
    /**
     * Mapping sub-key whose member-code to field-path map is read for the main entity.
     */
    private static final String DIM_MAP_KEY_PR_ENTRY = "prentry";

    /**
     * Mapping sub-key read for the assist entity; the main side never reads it.
     */
    private static final String DIM_MAP_KEY_MAT_ENTRY = "matentry";
    private static final String ENTITY_DIMENSION = "bd_recpaydimension";
    /** 单据维度字段标识 */
    public static final String DIM_FIELD_KEY = "recdimension";

    /**
     * Entries written by putHasDimension expire after this many hours, after which
     * resolveBizNumber falls back to loading the bill.
     */
    private static final int DIM_CACHE_TIMEOUT_HOURS = 1; // 缓存过期小时数

    /**
     * Returns the tenant-scoped cache of dimension presence, keyed by "mainBill_{billId}".
     * Values: "1" = has dimension, "0" = no dimension
     */
    private static DistributeSessionlessCache getDimCache() {
        // The region name carries the tenant id, so bill ids from different tenants never share an
        // entry.
        String region = RequestContext.get().getTenantId() + "_dimGroupHasDim";
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(region);
    }

    public static void putHasDimension(Long billId, boolean hasDim) {
        // Stored as the strings "1"/"0" under "mainBill_" plus the bill id, for example
        // "mainBill_42" -> "1".
        getDimCache().put("mainBill_" + billId, hasDim ? "1" : "0", DIM_CACHE_TIMEOUT_HOURS, TimeUnit.HOURS);
    }

    /**
     * Returns three states: TRUE or FALSE when cached, null on a miss, which resolveBizNumber
     * treats as a signal to query the bill.
     */
    public static Boolean getCachedHasDimension(Long billId) {
        DistributeSessionlessCache cache = getDimCache();
        String key = "mainBill_" + billId;
        if (cache.contains(key)) {
            return "1".equals(cache.get(key));
        }
        return null;
    }

    // ===== SCM核心实体白名单 =====
    private static final List<String> SCM_CORE_ENTITIES = Arrays.asList(
            "sm_salorder", "pm_purorderbill", "conm_salcontract", "conm_purcontract");

    /**
     * Member code that toFinFieldPath checks before it rewrites a path.
     */
    private static final String MATERIAL_MEMBER_CODE = "bd_material";

    /**
     * 加载所有启用"往来维度"的维度ID
     * <p>每次调用都读库，无缓存。
     */
    public static Set<Long> loadAllRecDimensionIds() {
        // Insertion-ordered so ids keep the query's order; an empty set makes
        // groupByRecPayDimension return without regrouping.
        Set<Long> dimIds = new LinkedHashSet<>();
        QFilter isRecFilter = new QFilter("isrec", "=", true);
        DynamicObjectCollection dims = QueryServiceHelper.query(ENTITY_DIMENSION,
                "id", new QFilter[] {isRecFilter});
        if (dims == null) {
            return dimIds;
        }
        for (DynamicObject dim : dims) {
            Long id = dim.getLong("id");
            // Null and non-positive ids are dropped, matching the dimId > 0 checks used everywhere
            // else.
            if (id != null && id > 0L) {
                dimIds.add(id);
            }
        }
        return dimIds;
    }

    /**
     * 读取指定实体+维度的字段映射，已缓存的维度不再重复查询
     */
    public static Map<Long, Map<String, Object>> batchGetDimFieldMappings(String entityNumber,
                                                                            Set<Long> dimIds,
                                                                            Map<String, Map<Long, Map<String, Object>>> dimFieldMappingCache) {
        // The per-entity map inside the caller's cache is both filled and returned, so callers
        // share it and must not modify it; applyToFinFieldMappings copies it for that reason.
        Map<Long, Map<String, Object>> cached = dimFieldMappingCache
                .computeIfAbsent(entityNumber, k -> new HashMap<>());

        Set<Long> toQuery = new HashSet<>();
        for (Long dimId : dimIds) {
            // Only dimension ids not already present for this entity are sent to the service; null
            // and non-positive ids are skipped.
            if (dimId != null && dimId > 0L && !cached.containsKey(dimId)) {
                toQuery.add(dimId);
            }
        }
        // When every id is already cached, no remote call is made.
        if (toQuery.isEmpty()) {
            return cached;
        }

        // The service returns dimension id -> (sub-key -> mapping); ids it does not return stay
        // absent and are queried again on the next call.
        @SuppressWarnings("unchecked")
        Map<Long, Map<String, Object>> result = (Map<Long, Map<String, Object>>) DispatchServiceHelper
                .invokeBizService(DIM_SERVICE_APP_ID, DIM_SERVICE_APP_NAME, DIM_SERVICE_NAME,
                        "batchGetDimFieldMappings", new Object[] {entityNumber, toQuery});
        if (result != null) {
            cached.putAll(result);
        }
        return cached;
    }

    /**
     * 加载单据（主表或辅表）
     */
    public static Map<Long, DynamicObject> batchLoadBills(Set<Long> billIds, String entityName,
                                                            String selectFields) {
        Map<Long, DynamicObject> result = new HashMap<>();
        // Null or empty input returns an empty map without touching the database.
        if (billIds == null || billIds.isEmpty()) {
            return result;
        }

        // selectFields limits which fields are loaded; later reads of unloaded fields cannot be
        // relied on, which is why buildSelectFields adds every intermediate path.
        QFilter idFilter = new QFilter("id", "in", billIds);
        DynamicObject[] bills = BusinessDataServiceHelper.load(entityName,
                selectFields, idFilter.toArray());
        for (DynamicObject bill : bills) {
            if (bill != null) {
                // Bills are keyed by their own id, so a duplicate id in the input yields one
                // entry.
                result.put(bill.getLong("id"), bill);
            }
        }
        return result;
    }

    /**
     * 在单据对象中按分录key和分录id定位分录行，未找到返回null
     *
     * @param billObj  单据对象（null安全）
     * @param entryKey 分录key（null安全）
     * @param entryId  分录id（null安全）
     * @return 匹配的分录行，未找到返回null
     */
    static DynamicObject locateEntry(DynamicObject billObj, String entryKey, Long entryId) {
        // Any missing argument yields null, which callers treat as "entry line not found".
        if (billObj == null || entryKey == null || entryId == null) {
            return null;
        }

        DynamicObjectCollection entries = billObj.getDynamicObjectCollection(entryKey);
        if (entries == null) {
            return null;
        }

        // Linear scan by primary key; the first entry whose pk equals entryId is returned.
        for (DynamicObject entry : entries) {
            Object pk = entry.getPkValue();
            if (pk != null && entryId.equals(pk)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * 从分录行按点分路径逐层读取引用对象，返回末级对象的id
     *
     * @param row      分录行（null安全）
     * @param fieldKey 字段路径，每一段均为引用字段（null安全）
     * @return 字段值Long，任一环节缺失返回null
     */
    static Long readFieldIdValue(DynamicObject row, String fieldKey) {
        if (row == null || fieldKey == null) {
            return null;
        }

        // Each segment is read as a reference object; for "material.masterid" it reads material,
        // then its masterid, and returns the masterid's id.
        String[] segments = fieldKey.split("\\.");
        DynamicObject current = row;
        for (String segment : segments) {
            current = current.getDynamicObject(segment);
            if (current == null) {
                return null;
            }
        }
        // Only the last object's id is returned; the chain stops with null at the first missing
        // reference.
        return current.getLong("id");
    }

    /**
     * 构建分组键：维度ID + 按成员编码排序的字段值对
     *
     * @param dimId      维度ID（null或非正数返回"NO_DIM"）
     * @param prFieldMap 维度字段映射（成员编码→字段路径）
     * @param entryObj   已定位的分录行
     * @return 分组键字符串
     */
    public static String buildDimKey(Long dimId, Map<String, String> prFieldMap, DynamicObject entryObj) {
        // Non-positive or null ids share the NO_DIM key with rows that have no dimension at all.
        if (dimId == null || dimId <= 0L) {
            return NO_DIM;
        }
        // With no field mapping, the key is just the dimension id, so every row of that dimension
        // falls into one group.
        if (prFieldMap == null || prFieldMap.isEmpty()) {
            return dimId.toString();
        }
        StringBuilder sb = new StringBuilder(dimId.toString());
        List<Map.Entry<String, String>> sortedEntries = new ArrayList<>(prFieldMap.entrySet());
        // Sorting by member code makes keys from the main and assist sides comparable even when
        // their maps iterate in different orders.
        sortedEntries.sort(Map.Entry.comparingByKey());
        for (Map.Entry<String, String> fieldEntry : sortedEntries) {
            String memberCode = fieldEntry.getKey();
            // 去掉分录前缀，相对分录行读取字段值
            String fieldPath = fieldEntry.getValue();
            int dot = fieldPath.indexOf('.');
            // The leading entry key is dropped because entryObj is already the entry row;
            // "entry.material.masterid" becomes "material.masterid", while a path without a dot is
            // used whole.
            String fieldKey = dot > 0 ? fieldPath.substring(dot + 1) : fieldPath;
            Long value = readFieldIdValue(entryObj, fieldKey);
            sb.append("|").append(memberCode).append(":");
            // A missing value becomes the literal "null"; for example dimId 100 with members m_a
            // -> 7 and m_b unset gives "100|m_a:7|m_b:null".
            sb.append(value != null ? value.toString() : "null");
        }
        return sb.toString();
    }

    /**
     * 辅表维度字段位置枚举
     */
    private enum DimPositionType {
        /**
         * HEAD: dimension field on the bill header; ENTRY: on an entry row; NOFIELD: the assist
         * entity has no dimension field, so its rows all end in NO_DIM.
         */
        HEAD, ENTRY, NOFIELD
    }

    /**
     * 按往来维度分组
     */
    public static void groupByRecPayDimension(List<WriteOffQueueGroup> queueGroups,
                                                String mainEntity, String assistEntity,
                                                Map<Long, DynamicObject> mainBillCache,
                                                Map<Long, DynamicObject> assistBillCache,
                                                Map<String, Map<Long, Map<String, Object>>> dimFieldMappingCache) {
        // The list is changed in place at the end, so an empty or null input simply returns.
        if (queueGroups == null || queueGroups.isEmpty()) {
            return;
        }

        // 1. 判定辅表维度字段的位置类型，用于后续 SELECT 字段的拼装：
        //      HEAD  表头
        //      ENTRY 分录
        //      NOFIELD 无该字段
        DimPositionType assistDimPosition = DimPositionType.ENTRY;
        // Position starts as ENTRY and is changed only when the field is missing or its parent is
        // not an entry type.
        MainEntityType assistEntityType = EntityMetadataCache.getDataEntityType(assistEntity);
        if (!assistEntityType.getAllFields().containsKey(DIM_FIELD_KEY)) {
            assistDimPosition = DimPositionType.NOFIELD;
        } else {
            IDataEntityProperty dimFieldProp = assistEntityType.getAllFields().get(DIM_FIELD_KEY);
            if (!(dimFieldProp.getParent() instanceof EntryType)) {
                assistDimPosition = DimPositionType.HEAD;
            }
        }

        // 2. 从队列中收集所有主表和辅表单据ID
        Set<Long> mainBillIds = new LinkedHashSet<>();
        Set<Long> assistBillIds = new LinkedHashSet<>();
        // Ids from every group are gathered first so each entity's bills are loaded in one batch
        // rather than per group.
        for (WriteOffQueueGroup queueGroup : queueGroups) {
            for (WriteOffObjectBase mainObj : queueGroup.getMainQueue().peekAll()) {
                Long billId = (Long) mainObj.getWriteOffBillPk();
                if (billId != null) {
                    mainBillIds.add(billId);
                }
            }
            // Only the first assist queue of each group is read; the new groups built later also
            // hold only the main queue and this one.
            for (WriteOffObjectBase assistObj : queueGroup.getAssistQueues().get(0).peekAll()) {
                Long billId = (Long) assistObj.getWriteOffBillPk();
                if (billId != null) {
                    assistBillIds.add(billId);
                }
            }
        }

        // 3. 批量加载维度字段映射
        Set<Long> allDimIds = loadAllRecDimensionIds();
        // With no enabled dimensions the groups are left untouched, and no presence flags are
        // written.
        if (allDimIds.isEmpty()) {
            return;
        }

        Map<Long, Map<String, Object>> mainMappings = batchGetDimFieldMappings(
                mainEntity, allDimIds, dimFieldMappingCache);
        Map<Long, Map<String, Object>> assistMappings = batchGetDimFieldMappings(
                assistEntity, allDimIds, dimFieldMappingCache);

        // 3.5 SCM白名单实体：将物料字段路径转换为 masterid 路径
        Map<Long, Map<String, Object>> mainFinMappings = applyToFinFieldMappings(mainMappings, mainEntity);

        // 4. 收集两侧映射字段路径并提取分录key
        Set<String> mainPrFieldPaths = collectPrEntryFieldPaths(mainFinMappings);
        // The assist side uses the raw mappings, not the whitelist rewrite, and reads the matentry
        // member map.
        Set<String> assistMatFieldPaths = collectMatEntryFieldPaths(assistMappings);
        // Both entry keys come from the first collected path only, so all mapped paths of one side
        // are expected to share one entry.
        String mainEntryKey = extractEntryKey(mainPrFieldPaths);
        String assistEntryKey = extractEntryKey(assistMatFieldPaths);

        // 5. 组装两侧select字段集合
        Set<String> mainSelectFields = buildSelectFields(
                DIM_FIELD_KEY, mainEntryKey, mainPrFieldPaths, DimPositionType.ENTRY);
        // The main side always selects the dimension field; the assist side adds it only when the
        // field exists.
        Set<String> assistSelectFields = buildSelectFields(
                DIM_FIELD_KEY, assistEntryKey, assistMatFieldPaths, assistDimPosition);

        // 6. 加载主表单据
        if (!mainSelectFields.isEmpty() && !mainBillIds.isEmpty()) {
            Map<Long, DynamicObject> loaded = batchLoadBills(mainBillIds, mainEntity,
                    String.join(",", mainSelectFields));
            // The caller's bill cache is filled here and read again in step 8 through
            // mainBillCache.get.
            mainBillCache.putAll(loaded);
            for (DynamicObject bill : loaded.values()) {
                DynamicObject dimRef = bill.getDynamicObject(DIM_FIELD_KEY);
                boolean hasDim = dimRef != null;
                // Presence is read from the bill object itself, and this write primes the cache
                // that resolveBizNumber reads later.
                putHasDimension(bill.getLong("id"), hasDim);
            }
        }

        // 7. 加载辅表单据
        if (!assistSelectFields.isEmpty() && !assistBillIds.isEmpty()) {
            // mainSelectFields and assistSelectFields always contain "id", so loading depends only
            // on whether any bill ids were collected.
            Map<Long, DynamicObject> loaded = batchLoadBills(assistBillIds, assistEntity,
                    String.join(",", assistSelectFields));
            assistBillCache.putAll(loaded);
        }

        // 8. 对每个队列组按维度分组
        List<WriteOffQueueGroup> newQueueGroups = new ArrayList<>();
        // Each original group is split independently; rows from different original groups are
        // never merged.
        for (WriteOffQueueGroup queueGroup : queueGroups) {
            IWriteOffQueue mainQueue = queueGroup.getMainQueue();
            List<IWriteOffQueue> assistQueues = queueGroup.getAssistQueues();
            // Same single assist queue as in step 2.
            IWriteOffQueue assistQueue = assistQueues.get(0);

            // 8.1 后续分组需要遍历 peekAll，但不能 poll（会修改队列本身）
            List<WriteOffObjectBase> mainObjects = mainQueue.peekAll();
            List<WriteOffObjectBase> assistObjects = assistQueue.peekAll();

            // 8.2 构建主表pkValue→dimKey映射
            Map<Object, String> mainDimKeyMap = new LinkedHashMap<>(mainObjects.size());
            // Main rows are skipped, and so default to NO_DIM, when their bill was not loaded or
            // has no positive dimension id.
            for (WriteOffObjectBase mainObj : mainObjects) {
                Long billId = (Long) mainObj.getWriteOffBillPk();
                DynamicObject bill = mainBillCache.get(billId);
                if (bill == null) {
                    continue;
                }
                DynamicObject dimRef = bill.getDynamicObject(DIM_FIELD_KEY);
                Long dimId = dimRef != null ? dimRef.getLong("id") : null;
                if (dimId == null || dimId <= 0L) {
                    continue;
                }
                // A dimension absent from the mappings yields an empty map, so prFieldMap is null
                // and the key is just the dimension id.
                @SuppressWarnings("unchecked")
                Map<String, String> prFieldMap = (Map<String, String>) mainFinMappings
                        .getOrDefault(dimId, Collections.emptyMap())
                        .get(DIM_MAP_KEY_PR_ENTRY);
                // 从已加载的单据中定位分录行
                Long entryId = (Long) mainObj.getPkValue();
                // A missing entry line does not skip the row; buildDimKey then records "null" for
                // every mapped member.
                DynamicObject entryObj = locateEntry(bill, mainEntryKey, entryId);
                // Keys are stored per row pk, so two rows of one bill can land in different groups
                // when their entry fields differ.
                String dimKey = buildDimKey(dimId, prFieldMap, entryObj);
                mainDimKeyMap.put(mainObj.getPkValue(), dimKey);
            }

            // 8.3 构建辅表pkValue→dimKey映射
            Map<Object, String> assistDimKeyMap = new LinkedHashMap<>(assistObjects.size());

            // Assist rows follow the same pattern, except that the dimension id may come from the
            // entry line or the header.
            for (WriteOffObjectBase assistObj : assistObjects) {
                Long billId = (Long) assistObj.getWriteOffBillPk();
                DynamicObject bill = assistBillCache.get(billId);
                if (bill == null) {
                    continue;
                }
                Long entryId = (Long) assistObj.getPkValue();
                // Unlike the main side, an assist row whose entry line cannot be found gets no key
                // and falls into NO_DIM rather than a key built from null values, unless the
                // dimension sits on the header, which is read without the entry line.
                DynamicObject assistEntry = locateEntry(bill, assistEntryKey, entryId);
                if (assistEntry == null && !DimPositionType.HEAD.equals(assistDimPosition)) {
                    continue;
                }

                // 按维度字段所在位置提取维度ID
                DynamicObject dimRef = null;
                // At ENTRY, assistEntry is not null here because the check above already skipped
                // that case; at NOFIELD, dimRef stays null and the row is skipped.
                if (DimPositionType.ENTRY.equals(assistDimPosition)) {
                    dimRef = assistEntry.getDynamicObject(DIM_FIELD_KEY);
                } else if (DimPositionType.HEAD.equals(assistDimPosition)) {
                    dimRef = bill.getDynamicObject(DIM_FIELD_KEY);
                }
                // Rows without a positive dimension id keep no key and are grouped under NO_DIM.
                Long dimId = dimRef != null ? dimRef.getLong("id") : null;
                if (dimId == null || dimId <= 0L) {
                    continue;
                }
                @SuppressWarnings("unchecked")
                Map<String, String> matFieldMap = (Map<String, String>) assistMappings
                        .getOrDefault(dimId, Collections.emptyMap())
                        .get(DIM_MAP_KEY_MAT_ENTRY);
                // For a header dimension, assistEntry may be null, giving "null" values for mapped
                // members.
                String dimKey = buildDimKey(dimId, matFieldMap, assistEntry);
                assistDimKeyMap.put(assistObj.getPkValue(), dimKey);
            }

            // 8.4 按维度分组
            Map<String, List<WriteOffObjectBase>> mainGrouped = new LinkedHashMap<>();
            Map<String, List<WriteOffObjectBase>> assistGrouped = new LinkedHashMap<>();

            // Iterating the original lists keeps queue order inside each group; rows without a
            // computed key join NO_DIM.
            for (WriteOffObjectBase mainObj : mainObjects) {
                String dimKey = mainDimKeyMap.getOrDefault(mainObj.getPkValue(), NO_DIM);
                mainGrouped.computeIfAbsent(dimKey, k -> new ArrayList<>()).add(mainObj);
            }
            for (WriteOffObjectBase assistObj : assistObjects) {
                String dimKey = assistDimKeyMap.getOrDefault(assistObj.getPkValue(), NO_DIM);
                assistGrouped.computeIfAbsent(dimKey, k -> new ArrayList<>()).add(assistObj);
            }

            // 8.5 按交集生成新队列组
            Set<String> allDimKeys = new LinkedHashSet<>();
            // Keys seen on the main side come first, then keys only on the assist side, so
            // subgroup order follows first appearance.
            allDimKeys.addAll(mainGrouped.keySet());
            allDimKeys.addAll(assistGrouped.keySet());

            // For example, main keys {A, NO_DIM} and assist keys {A, B} give one subgroup for A;
            // main NO_DIM rows and assist B rows are left out of the result.
            for (String dimKey : allDimKeys) {
                List<WriteOffObjectBase> mainList = mainGrouped.getOrDefault(dimKey, Collections.emptyList());
                List<WriteOffObjectBase> assistList = assistGrouped.getOrDefault(dimKey, Collections.emptyList());

                // NO_DIM预留组与正常组一样，两侧都有对象才创建
                if (!mainList.isEmpty() && !assistList.isEmpty()) {
                    // Each subgroup gets freshly cloned queues, so the original queues are never
                    // emptied or mutated.
                    newQueueGroups.add(createNewQueueGroup(queueGroup, mainList, assistList));
                }
            }
        }

        // 9. 替换原队列组
        queueGroups.clear();
        // The caller's list now holds only the paired subgroups; groups in which no key matched on
        // both sides disappear entirely.
        queueGroups.addAll(newQueueGroups);
    }

    /**
     * 从维度字段映射中收集主表分录内字段路径
     *
     * @param mappings 映射表
     * @return 主表分录内字段路径集合
     */
    private static Set<String> collectPrEntryFieldPaths(Map<Long, Map<String, Object>> mappings) {
        // Returns an empty set rather than null, so extractEntryKey and buildSelectFields can use
        // it directly.
        Set<String> paths = new LinkedHashSet<>();
        if (mappings == null) {
            return paths;
        }
        for (Map<String, Object> mapping : mappings.values()) {
            if (mapping == null) {
                continue;
            }
            @SuppressWarnings("unchecked")
            Map<String, String> prMap = (Map<String, String>) mapping.get(DIM_MAP_KEY_PR_ENTRY);
            // Values from all dimensions are merged; a path shared by several dimensions appears
            // once.
            if (prMap != null) {
                paths.addAll(prMap.values());
            }
        }
        return paths;
    }

    /**
     * 从维度字段映射中收集辅表分录内字段路径
     *
     * <p>扫描 mappings 中每条维度的 "matentry" 配置，收集其字段路径。
     *
     * @param mappings batchGetDimFieldMappings返回的映射，key=维度ID
     * @return 字段路径集合
     */
    private static Set<String> collectMatEntryFieldPaths(Map<Long, Map<String, Object>> mappings) {
        // Same merge as the main-side collector, but over the matentry member maps.
        Set<String> paths = new LinkedHashSet<>();
        if (mappings == null) {
            return paths;
        }
        for (Map<String, Object> mapping : mappings.values()) {
            if (mapping == null) {
                continue;
            }
            @SuppressWarnings("unchecked")
            Map<String, String> matMap = (Map<String, String>) mapping.get(DIM_MAP_KEY_MAT_ENTRY);
            if (matMap != null) {
                paths.addAll(matMap.values());
            }
        }
        return paths;
    }

    /**
     * 从字段路径集合中提取分录key（第一个字段路径中第一个点号前的部分）
     *
     * @param fieldPaths 字段路径集合
     * @return 分录key，为null时表示无分录字段
     */
    private static String extractEntryKey(Set<String> fieldPaths) {
        // Null means no entry-level field is mapped, so no entry id is selected and locateEntry
        // returns null.
        if (fieldPaths == null || fieldPaths.isEmpty()) {
            return null;
        }

        String firstPath = fieldPaths.iterator().next();
        int dot = firstPath.indexOf('.');
        // A path without a dot is returned whole, as if it were the entry key.
        return dot > 0 ? firstPath.substring(0, dot) : firstPath;
    }

    /**
     * 组装字段查询集合
     *
     * @param dimFieldKey    维度字段标识
     * @param entryKey       分录key（非null时加入其 ".id"）
     * @param prFieldPaths   维度字段映射路径集合
     * @param dimPosition    维度字段所在位置
     * @return select字段集合
     */
    private static Set<String> buildSelectFields(String dimFieldKey, String entryKey, Set<String> prFieldPaths, DimPositionType dimPosition) {
        // Insertion-ordered and de-duplicated, so paths shared across dimensions appear once in
        // the joined select string.
        Set<String> fields = new LinkedHashSet<>();
        fields.add("id");
        // At NOFIELD the dimension field is left out, since the assist entity does not declare it.
        if (!DimPositionType.NOFIELD.equals(dimPosition)) {
            fields.add(dimFieldKey);
        }

        // The entry id is needed so locateEntry can match rows by their pk.
        if (entryKey != null) {
            fields.add(entryKey + ".id");
        }

        // Each mapped path adds its parents too, so every reference that readFieldIdValue walks is
        // loaded.
        for (String fieldPath : prFieldPaths) {
            addFieldPathWithIntermediates(fields, fieldPath);
        }
        return fields;
    }

    /**
     * 将字段路径加入fields，并补全所有中间层路径
     * <p>例："fdrecmaterial.masterid.id" → fields加入：
     *   "fdrecmaterial.id", "fdrecmaterial.masterid", "fdrecmaterial.masterid.id"
     * <p>分录容器路径仅加 entryKey 自身的 ".id"。
     */
    private static void addFieldPathWithIntermediates(Set<String> fields, String fieldPath) {
        // A path whose first dot is at index 0 is also added unchanged.
        int dot = fieldPath.indexOf('.');
        if (dot <= 0) {
            // 表头直接字段：加 fieldPath 本身
            fields.add(fieldPath);
            return;
        }
        // 分录容器 entryKey.subfield...
        String entryPrefix = fieldPath.substring(0, dot);
        // The entry id is added for every entry path, not only for the entry key chosen by
        // extractEntryKey.
        fields.add(entryPrefix + ".id");

        // 逐层加入路径前缀
        String remaining = fieldPath.substring(dot + 1);
        // For "entry.material.masterid" this adds "entry.material" and then
        // "entry.material.masterid" after "entry.id".
        String[] segments = remaining.split("\\.");
        StringBuilder path = new StringBuilder(entryPrefix);
        for (String seg : segments) {
            path.append('.').append(seg);
            fields.add(path.toString());
        }
    }

    /**
     * 创建新的队列组（复制原始结构，替换main/assist队列数据）
     *
     * @param originalGroup 原队列组
     * @param mainList 主表核销对象列表
     * @param assistList 辅表核销对象列表
     * @return 新队列组
     */
    private static WriteOffQueueGroup createNewQueueGroup(WriteOffQueueGroup originalGroup,
                                                           List<WriteOffObjectBase> mainList,
                                                           List<WriteOffObjectBase> assistList) {
        // Only the main queue and the first assist queue are carried into the new group.
        IWriteOffQueue mainQueue = originalGroup.getMainQueue();
        IWriteOffQueue assistQueue = originalGroup.getAssistQueues().get(0);

        // 复制队列结构，不复制数据
        IWriteOffQueue newMainQueue = mainQueue.simpleClone();
        for (WriteOffObjectBase obj : mainList) {
            newMainQueue.add(obj);
        }
        IWriteOffQueue newAssistQueue = assistQueue.simpleClone();
        for (WriteOffObjectBase obj : assistList) {
            newAssistQueue.add(obj);
        }

        // Order matters: createFromList receives the main queue first and the assist queue second.
        List<IWriteOffQueue> queues = new ArrayList<>();
        queues.add(newMainQueue);
        queues.add(newAssistQueue);
        // The new group keeps the original group's grouping value, so sibling subgroups share it.
        WriteOffQueueGroup newGroup = new WriteOffQueueGroup(originalGroup.getGroup());
        newGroup.createFromList(queues);
        return newGroup;
    }

    /**
     * 将物料字段路径转为 masterid 路径
     *
     * <p>仅处理 bd_material 成员编码：末级字段名为 material/recmaterial/paymaterial/r_material 时追加 .masterid。
     *
     * @param memberCode 成员编码（如 bd_material）
     * @param fieldPath 原始字段路径
     * @return 转换后的字段路径（其他情况原样返回）
     */
    private static String toFinFieldPath(String memberCode, String fieldPath) {
        // Paths of any other member code pass through unchanged.
        if (!MATERIAL_MEMBER_CODE.equals(memberCode)) {
            return fieldPath;
        }
        // The last segment is checked, so "entry.material" becomes "entry.material.masterid",
        // while "entry.material.masterid" stays as it is.
        int dot = fieldPath.lastIndexOf('.');
        if (dot <= 0) {
            return fieldPath; // 无分录前缀，原样返回
        }
        String fieldName = fieldPath.substring(dot + 1);
        // Only these four trailing field names are rewritten; other material fields are left
        // alone.
        switch (fieldName) {
            case "material":
            case "recmaterial":
            case "paymaterial":
            case "r_material":
                return fieldPath + ".masterid";
            default:
                return fieldPath;
        }
    }

    /**
     * SCM核心实体白名单：将 prentry 映射中的物料字段路径转换为 masterid 路径
     *
     * <p>修改映射副本，不修改原始 mappings（mappings会被缓存复用）。
     * 非白名单实体原样返回。实现复用 toFinFieldPath，仅多一层白名单判定。
     *
     * @param rawMappings 原始 batchGetDimFieldMappings 返回
     * @param entityNumber 实体标识
     * @return 若实体在白名单中，返回新构建的副本Map；否则返回原始Map
     */
    private static Map<Long, Map<String, Object>> applyToFinFieldMappings(
            Map<Long, Map<String, Object>> rawMappings, String entityNumber) {
        // 非SCM核心实体直接返回，不修改
        if (!SCM_CORE_ENTITIES.contains(entityNumber)) {
            // The shared cached map is returned as is, which is safe here because callers only
            // read it.
            return rawMappings;
        }
        // 新建Map封装，不修改原始
        Map<Long, Map<String, Object>> finMappings = new HashMap<>(rawMappings.size());
        // Every dimension gets an entry, even an empty one, so getOrDefault in step 8 still finds
        // it.
        for (Map.Entry<Long, Map<String, Object>> dimEntry : rawMappings.entrySet()) {
            Long dimId = dimEntry.getKey();
            Map<String, Object> rawMapping = dimEntry.getValue();
            // 逐字段复制 + 转换路径，不 putAll（保证原始Map不被修改）
            Map<String, Object> finMapping = new HashMap<>(rawMapping.size());
            @SuppressWarnings("unchecked")
            Map<String, String> rawPrMap = (Map<String, String>) rawMapping
                    .getOrDefault(DIM_MAP_KEY_PR_ENTRY, Collections.emptyMap());
            // Dimensions without a prentry map get an empty copy; the main side then keys those
            // rows by dimension id alone.
            if (!rawPrMap.isEmpty()) {
                Map<String, String> finPrMap = new HashMap<>(rawPrMap.size());
                for (Map.Entry<String, String> e : rawPrMap.entrySet()) {
                    finPrMap.put(e.getKey(), toFinFieldPath(e.getKey(), e.getValue()));
                }
                finMapping.put(DIM_MAP_KEY_PR_ENTRY, finPrMap);
            }
            // 不复制 matentry；其他数据也不复制（getOrDefault处理空值）
            finMappings.put(dimId, finMapping);
        }
        return finMappings;
    }

    /**
     * 从核销主表分录中提取主表ID，按 recdimension 判断业务编码
     */
    public static String resolveBizNumber(DynamicObjectCollection entrys,
                                            String batchNumber, String wfNumber, String mainBillType) {
        // With no rows there is no bill to inspect, and the batch number is returned.
        if (entrys == null || entrys.isEmpty()) {
            return batchNumber;
        }
        // Only the first row's bill id is consulted, so all rows are treated as coming from one
        // main bill.
        Long mainBillId = entrys.get(0).getLong("billid");
        Boolean cachedHasDim = getCachedHasDimension(mainBillId);
        // A cache hit decides without a database read; a cached FALSE is honoured just like TRUE.
        if (cachedHasDim != null) {
            return cachedHasDim ? wfNumber : batchNumber;
        }
        // 缓存未命中 → 补查主表（仅维度字段）
        DynamicObject mainBill = BusinessDataServiceHelper.loadSingle(mainBillId, mainBillType, DIM_FIELD_KEY);
        // Only the dimension field is loaded; a missing bill is treated the same as a bill without
        // a dimension.
        if (mainBill != null && mainBill.getDynamicObject(DIM_FIELD_KEY) != null) {
            putHasDimension(mainBillId, true);
            return wfNumber;
        }
        // The negative result is cached too, so later calls within the timeout skip the load.
        putHasDimension(mainBillId, false);
        return batchNumber;
    }
}
