/*
 * Holds pre-queried target rows for each match relation and picks, for one source group, the
 * target write-off objects it can be written off against. A relation is registered either by field
 * conditions (addMatchData) or by source-to-target link ids (addBotpLinkMatchData), and
 * getMatchObjects filters its stored rows in that mode. Target objects are created lazily and
 * cached by bill alias and row key across all relations. As a result, a quantity change made
 * through one relation's object is seen by every other relation. clearCachedData drops both the
 * rows and the cached objects.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.match;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchConditionConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffBillGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;

/**
 * Hint匹配数据：按匹配关系保存预先查询的目标单据行，为每个匹配组找出可核销的目标核销对象。
 * 同一目标行在各匹配组间共用一个核销对象，一组核销掉的数量对其他组可见。
 */
public class HintDataMatcher {

    /** 匹配关系id到匹配数据 */
    private final Map<Object, MatchData> matchDatas = new HashMap<>(8);

    /** 单据别名#对象主键到核销对象 */
    private final Map<String, WriteOffObject> objectCache = new HashMap<>(64);

    /**
     * 登记按条件查询的目标行，匹配时源字段与目标字段取值须相等。
     */
    public void addMatchData(Object matchId, List<DynamicObject> rows, List<QFilter> filters,
            WriteOffBillConfig tgtBillConf, List<MatchConditionConfig> hintConfigs) {
        // A null link map marks this relation as condition-based in getMatchObjects. A second call
        // with the same match id replaces the earlier data.
        matchDatas.put(matchId, new MatchData(rows, tgtBillConf, hintConfigs, null));
    }

    /**
     * 登记按Botp关联查询的目标行，匹配时目标对象须关联到源对象。
     */
    public void addBotpLinkMatchData(Object matchId, List<DynamicObject> rows, List<QFilter> filters,
            Map<Long, Set<Long>> srcToTgt, String botpTrackRelation, WriteOffBillConfig tgtBillConf,
            List<MatchConditionConfig> conditions) {
        // The link map is keyed by source object key, and each value holds the linked target row
        // keys.
        matchDatas.put(matchId, new MatchData(rows, tgtBillConf, conditions, srcToTgt));
    }

    public boolean hasMatchData(Object matchId) {
        return matchDatas.containsKey(matchId);
    }

    /**
     * 匹配组在匹配关系下的目标核销对象（不含可核销数量为0的）；未登记该关系时返回空列表。
     */
    public List<WriteOffObject> getMatchObjects(Object matchId, WriteOffBillGroup srcGroup) {
        MatchData data = matchDatas.get(matchId);
        // An unregistered relation or a group with no objects gives an immutable empty list.
        if (data == null || srcGroup.getWriteOffObjects().isEmpty()) {
            return Collections.emptyList();
        }
        Set<Object> linkedIds = null;
        if (data.srcToTgt != null) {
            // In link mode the allowed targets are all ids linked from any object in the group,
            // e.g. sources 1→{10,11} and 2→{11,12} allow 10, 11 and 12.
            linkedIds = new HashSet<>(16);
            for (WriteOffObject src : srcGroup.getWriteOffObjects()) {
                Set<Long> tgtIds = data.srcToTgt.get(toLong(src.getWriteOffObjectPk()));
                if (tgtIds != null) {
                    linkedIds.addAll(tgtIds);
                }
            }
        }
        // Only the first object's row is compared with the conditions. This assumes that every
        // object in the group has the same values in the condition fields.
        DynamicObject srcRow = srcGroup.getWriteOffObjects().get(0).getWriteOffObjectBase().getWriteOffObject();
        String pkField = data.billConf.getWfCalcFieldIdName();
        List<WriteOffObject> result = new ArrayList<>(16);
        for (DynamicObject row : data.rows) {
            if (linkedIds != null) {
                // Row keys are turned into Long so they compare equal to the ids in the link map
                // whatever numeric type the query returned.
                if (!linkedIds.contains(toLong(row.get(pkField)))) {
                    continue;
                }
            } else if (!isMatch(srcRow, row, data.conditions)) {
                continue;
            }
            // Objects come from the cache, so a target already used by an earlier group keeps the
            // quantity it has left.
            WriteOffObject object = getObject(data.billConf, row);
            // Targets whose write-off quantity is now zero are skipped, and the check runs again
            // on every call.
            if (object.getWriteOffObjectBase().getWriteOffNumber().signum() != 0) {
                result.add(object);
            }
        }
        return result;
    }

    private WriteOffObject getObject(WriteOffBillConfig billConf, DynamicObject row) {
        // Keys are the bill alias, "#" and the object key, so the same row key in two bill types
        // gives two objects.
        String key = billConf.getBillAlias() + "#" + row.get(billConf.getWfCalcFieldIdName());
        WriteOffObject object = objectCache.get(key);
        if (object == null) {
            // Only the first sight of a row creates an object; later rows with the same key reuse
            // it, not their own row data.
            object = WriteOffObject.create(billConf, row);
            objectCache.put(key, object);
        }
        return object;
    }

    /**
     * 各条件的源字段值与目标字段值都相等才匹配。
     */
    public static boolean isMatch(DynamicObject srcRow, DynamicObject tgtRow, List<MatchConditionConfig> conditions) {
        if (conditions == null) {
            // A null condition list matches every row; an empty list also matches, as the loop
            // runs zero times.
            return true;
        }
        for (MatchConditionConfig condition : conditions) {
            if (!valueEquals(srcRow.get(condition.getSrcField()), tgtRow.get(condition.getTgtField()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 数值按大小比较，基础资料按主键比较，其余按字符串比较。
     */
    public static boolean valueEquals(Object v1, Object v2) {
        // Base-data values are reduced to their primary keys before comparing.
        Object a = v1 instanceof DynamicObject ? ((DynamicObject) v1).getPkValue() : v1;
        Object b = v2 instanceof DynamicObject ? ((DynamicObject) v2).getPkValue() : v2;
        if (a == null || b == null) {
            // Two nulls are equal; a null against any value is not.
            return a == b;
        }
        if (a instanceof Number && b instanceof Number) {
            // Numbers compare by value through BigDecimal, so Integer 5 equals BigDecimal 5.00.
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        // Mixed types fall back to string form, so the String "5" equals the Long 5.
        return String.valueOf(a).equals(String.valueOf(b));
    }

    private static Long toLong(Object value) {
        // Parses through the string form, so Integer, Long and numeric strings all give the same
        // Long.
        return value == null ? null : Long.valueOf(value.toString());
    }

    public void clearCachedData() {
        matchDatas.clear();
        objectCache.clear();
    }

    private static class MatchData {
        private final List<DynamicObject> rows;
        private final WriteOffBillConfig billConf;
        private final List<MatchConditionConfig> conditions;
        private final Map<Long, Set<Long>> srcToTgt;

        MatchData(List<DynamicObject> rows, WriteOffBillConfig billConf, List<MatchConditionConfig> conditions,
                Map<Long, Set<Long>> srcToTgt) {
            this.rows = rows;
            this.billConf = billConf;
            this.conditions = conditions;
            this.srcToTgt = srcToTgt;
        }
    }
}
