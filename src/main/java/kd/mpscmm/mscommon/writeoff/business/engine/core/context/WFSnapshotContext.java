/*
 * Tracks the quantity each write-off object takes in one run and publishes it to a JVM-wide static
 * map, so concurrent runs can see quantities still in progress. Callers record quantities with
 * addWriteOffQty and publish them with saveWfSnapShoot. checkPass then compares each object's
 * queried remaining quantity, less what the other snapshots hold, against this run's quantity.
 * Every map uses the key entity name + "#" + primary key. Snapshots are removed by the instance
 * deleteSnapShoots, called from WfSnapListener, or by id through the static overload, called from
 * WfBackWriteService.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.context;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffOverCheckResult;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffTypeContext;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 核销快照：记下本次核销各核销对象的核销数量。
 * 保存后的快照对其他核销可见（核销中数量），直到本次核销回写完成或回滚后删除；
 * 回写前以快照做超额校验：单据当前剩余数量扣除其他核销中数量后，须足够本次核销。
 */
public class WFSnapshotContext {

    /** 已保存的快照：快照id -> (实体#核销对象主键 -> 核销数量) */
    private static final Map<Long, Map<String, BigDecimal>> SNAPSHOTS = new ConcurrentHashMap<>(16);

    /**
     * Source of snapshot ids; incrementAndGet gives ids that are unique within this JVM, starting
     * at 1.
     */
    private static final AtomicLong SNAPSHOT_SEQ = new AtomicLong();

    private final WriteOffTypeContext typeContext;

    /** 本次核销数量：实体#核销对象主键 -> 数量 */
    private final Map<String, BigDecimal> wfQtyMap = new LinkedHashMap<>(16);

    /** 本次核销的对象 */
    private final Map<String, WriteOffObjectBase> wfObjects = new HashMap<>(16);

    /** 加载的其他核销中数量 */
    private final Map<String, BigDecimal> inProcessQtyMap = new HashMap<>(16);

    /**
     * Null until the first saveWfSnapShoot; loadSnapShootMap and checkPass use it to skip this
     * run's own snapshot.
     */
    private Long snapShootId;

    public WFSnapshotContext(WriteOffTypeContext typeContext) {
        this.typeContext = typeContext;
    }

    /**
     * For example, entity "a" with pk 10 gives "a#10".
     */
    private static String key(String entity, Object pk) {
        return entity + "#" + pk;
    }

    /**
     * 加载单据在其他核销中（已保存快照、未回写）的数量。
     */
    public void loadSnapShootMap(Collection<Object> billIds, String billEntity) {
        // The prefix limits loading to one entity; a key present in several other snapshots is
        // summed across them.
        String prefix = billEntity + "#";
        for (Map.Entry<Long, Map<String, BigDecimal>> snapshot : SNAPSHOTS.entrySet()) {
            // Before this run has saved, snapShootId is null and equals returns false, so every
            // snapshot is counted.
            if (snapshot.getKey().equals(snapShootId)) {
                continue;
            }
            for (Map.Entry<String, BigDecimal> qty : snapshot.getValue().entrySet()) {
                if (qty.getKey().startsWith(prefix)) {
                    inProcessQtyMap.merge(qty.getKey(), qty.getValue(), BigDecimal::add);
                }
            }
        }
    }

    /**
     * 核销对象的核销中数量。
     */
    public BigDecimal getWriteOffQty(WriteOffObject writeOffObject) {
        WriteOffObjectBase base = writeOffObject.getWriteOffObjectBase();
        // Reads only what loadSnapShootMap collected; a key that was never loaded gives zero.
        BigDecimal qty = inProcessQtyMap.get(key(base.getWFBillEntityName(), base.getPkValue()));
        return qty == null ? BigDecimal.ZERO : qty;
    }

    /**
     * 记下本次核销数量。
     */
    public void addWriteOffQty(WriteOffObjectBase object, BigDecimal qty) {
        String key = key(object.getWFBillEntityName(), object.getPkValue());
        // Repeated adds for the same object are summed, e.g. 3 then 2 gives 5; the LinkedHashMap
        // keeps first-add order.
        wfQtyMap.merge(key, qty, BigDecimal::add);
        // Keeps the latest object for each key; checkPass iterates these objects to decide which
        // bills to query.
        wfObjects.put(key, object);
    }

    /**
     * 保存快照，使本次核销数量对其他核销可见。
     */
    public void saveWfSnapShoot() {
        if (snapShootId == null) {
            // The id is assigned only once, so a later save overwrites the same snapshot entry
            // with the current totals.
            snapShootId = SNAPSHOT_SEQ.incrementAndGet();
        }
        // Publishes a copy, so adds made after this call stay invisible to other runs until the
        // next save.
        SNAPSHOTS.put(snapShootId, new HashMap<>(wfQtyMap));
    }

    /**
     * 删除本次核销的快照。
     */
    public void deleteSnapShoots() {
        if (snapShootId != null) {
            // Removes only this run's entry; snapShootId stays set, so a later save reuses the
            // same id.
            SNAPSHOTS.remove(snapShootId);
        }
    }

    /**
     * 按快照id删除快照（回写完成后由回写服务调用）。
     */
    public static void deleteSnapShoots(Collection<Long> snapShootIds) {
        // Accepts ids from any run; an id that is no longer present is simply not removed.
        for (Long id : snapShootIds) {
            SNAPSHOTS.remove(id);
        }
    }

    /**
     * 本次快照id，键为核销类别id。
     */
    public Map<String, List<Long>> getSnapShootIdMap() {
        // With nothing saved, callers get no ids to pass on.
        if (snapShootId == null) {
            return Collections.emptyMap();
        }
        // The key is the type config id as a string; the value is a list holding one element.
        return Collections.singletonMap(String.valueOf(typeContext.getTypeConfig().getId()),
                Collections.singletonList(snapShootId));
    }

    /**
     * 超额校验：查询各单据当前剩余数量，扣除其他快照的核销中数量后，
     * 本次核销数量须与之同号且绝对值不超过它。返回不通过的行，全部通过时为空。
     */
    public List<WriteOffOverCheckResult> checkPass() {
        // Applies the same own-snapshot exclusion as loadSnapShootMap, but across all entities and
        // computed fresh, without using inProcessQtyMap.
        Map<String, BigDecimal> others = new HashMap<>(16);
        for (Map.Entry<Long, Map<String, BigDecimal>> snapshot : SNAPSHOTS.entrySet()) {
            if (!snapshot.getKey().equals(snapShootId)) {
                for (Map.Entry<String, BigDecimal> qty : snapshot.getValue().entrySet()) {
                    others.merge(qty.getKey(), qty.getValue(), BigDecimal::add);
                }
            }
        }
        // 按单据配置分组查询剩余数量
        Map<String, List<WriteOffObjectBase>> aliasObjects = new LinkedHashMap<>(4);
        for (WriteOffObjectBase object : wfObjects.values()) {
            // Grouping by bill alias gives each bill config a single query.
            aliasObjects.computeIfAbsent(object.getBillAlias(), k -> new ArrayList<>(16)).add(object);
        }
        List<WriteOffOverCheckResult> results = new ArrayList<>(4);
        for (Map.Entry<String, List<WriteOffObjectBase>> entry : aliasObjects.entrySet()) {
            WriteOffBillConfig billConfig = typeContext.getTypeConfig().getBillConf(entry.getKey());
            String pkField = billConfig.getWfCalcFieldIdName();
            String remainField = billConfig.getWriteOffColumnConfig().getWriteOffFieldKey();
            List<Object> pks = new ArrayList<>(entry.getValue().size());
            for (WriteOffObjectBase object : entry.getValue()) {
                pks.add(object.getPkValue());
            }
            Map<String, BigDecimal> remainMap = new HashMap<>(pks.size());
            for (DynamicObject row : QueryServiceHelper.query(billConfig.getBillType(), pkField + "," + remainField,
                    new QFilter(pkField, "in", pks).toArray())) {
                // Keyed by String.valueOf of the pk, so the lookup below compares pks as text.
                remainMap.put(String.valueOf(row.get(pkField)), row.getBigDecimal(remainField));
            }
            for (WriteOffObjectBase object : entry.getValue()) {
                String key = key(object.getWFBillEntityName(), object.getPkValue());
                BigDecimal remaining = remainMap.get(String.valueOf(object.getPkValue()));
                // A pk with no returned row counts as zero remaining, so any nonzero quantity for
                // it fails.
                remaining = remaining == null ? BigDecimal.ZERO : remaining;
                BigDecimal other = others.get(key);
                if (other != null) {
                    remaining = remaining.subtract(other);
                }
                BigDecimal wfQty = wfQtyMap.get(key);
                // Fails when the signs differ or this run's quantity is larger in absolute value.
                // Example: remaining 10 minus 4 held elsewhere gives 6; wfQty 7 fails because 7 >
                // 6, wfQty 6 passes, and wfQty -1 fails on sign. When either side is zero the
                // product is zero, so only the size test applies: remaining 0 with wfQty 0 passes,
                // and with wfQty 5 it fails.
                if (remaining.signum() * wfQty.signum() < 0 || wfQty.abs().compareTo(remaining.abs()) > 0) {
                    results.add(new WriteOffOverCheckResult(object.getWFBillEntityName(), object.getWriteOffBillPk(),
                            object.getPkValue(), remaining, wfQty));
                }
            }
        }
        return results;
    }
}
