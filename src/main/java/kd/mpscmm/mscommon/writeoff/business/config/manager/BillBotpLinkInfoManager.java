/*
 * Traces links between bill rows through the srcbillid and srcbillentryid fields and returns, for
 * each write-off object id, the list of linked rows as BFRowId pairs of bill id and entry id.
 * findLinkUpNodes reads the source fields stored on the promoter's own rows. findLinkDownNodes
 * searches the target bill type for rows whose source field points back at the promoter's objects,
 * using entity metadata to find the entry that holds srcbillentryid. Both methods group their
 * results through add. The class keeps no state between calls.
 */
package kd.mpscmm.mscommon.writeoff.business.config.manager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 单据上下游关联查询：按单据行记录的来源单据（srcbillid / srcbillentryid）追溯。
 * 结果以发起方核销对象id为键，值为关联的目标单据行。
 */
public class BillBotpLinkInfoManager {

    private static final String SRC_BILL = "srcbillid";
    private static final String SRC_ENTRY = "srcbillentryid";

    /**
     * 向上追溯：发起方单据行记录的来源行即目标单据行
     */
    public Map<Long, List<BFRowId>> findLinkUpNodes(String billType, String entryKey, Map<Long, Set<Long>> billToFieldIds,
            String tgtBillType) {
        // When entryKey is null the object ids are header ids, so fields are read without a
        // prefix; with entryKey "billentry" the query reads "billentry.id", "billentry.srcbillid"
        // and "billentry.srcbillentryid".
        String prefix = entryKey == null ? "" : entryKey + ".";
        // The object ids of all bills are merged into one set, so the query filters on their union
        // together with the bill ids.
        Set<Long> objIds = new HashSet<>(16);
        for (Set<Long> ids : billToFieldIds.values()) {
            objIds.addAll(ids);
        }
        String objIdField = prefix + "id";
        Map<Long, List<BFRowId>> nodes = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query(billType, objIdField + "," + prefix + SRC_BILL + "," + prefix + SRC_ENTRY,
                new QFilter("id", "in", billToFieldIds.keySet()).and(objIdField, "in", objIds).toArray())) {
            long srcBillId = row.getLong(prefix + SRC_BILL);
            // A source bill id that reads as 0 means the row has no source, so it is skipped; an
            // unlinked object therefore gets no key at all rather than an empty list.
            if (srcBillId != 0L) {
                // The key is the promoter object id and the value is the source bill id paired
                // with the source entry id.
                add(nodes, row.getLong(objIdField), new BFRowId(srcBillId, row.getLong(prefix + SRC_ENTRY)));
            }
        }
        return nodes;
    }

    /**
     * 向下追溯：目标单据中来源行为发起方核销对象的单据行
     */
    public Map<Long, List<BFRowId>> findLinkDownNodes(String billType, String entryKey, Map<Long, Set<Long>> billToFieldIds,
            String tgtBillType) {
        Set<Long> objIds = new HashSet<>(16);
        for (Set<Long> ids : billToFieldIds.values()) {
            objIds.addAll(ids);
        }
        // Entry-level objects are matched against the source entry id and header-level objects
        // against the source bill id; both link fields sit under the target entry, e.g.
        // "billentry.srcbillentryid".
        boolean byEntry = entryKey != null;
        String tgtEntry = tgtEntryKey(tgtBillType);
        String linkField = tgtEntry + "." + (byEntry ? SRC_ENTRY : SRC_BILL);
        Map<Long, List<BFRowId>> nodes = new HashMap<>(16);
        // The filter is on the link field only, so the link value read back is the promoter object
        // id and serves as the result key.
        for (DynamicObject row : QueryServiceHelper.query(tgtBillType, "id," + tgtEntry + ".id," + linkField,
                new QFilter(linkField, "in", objIds).toArray())) {
            // The value is the target's own bill id paired with its entry id, the reverse of the
            // up direction.
            add(nodes, row.getLong(linkField), new BFRowId(row.getLong("id"), row.getLong(tgtEntry + ".id")));
        }
        return nodes;
    }

    /**
     * Looks up the srcbillentryid property in the target type's metadata; its parent is the entry
     * entity whose name becomes the field prefix, so the target type must define that property.
     */
    private static String tgtEntryKey(String tgtBillType) {
        // 记录来源行的字段所在分录
        return EntityMetadataCache.getDataEntityType(tgtBillType).findProperty(SRC_ENTRY).getParent().getName();
    }

    /**
     * Creates the list on the first key and then appends, keeping rows in query order under each
     * object id.
     */
    private static void add(Map<Long, List<BFRowId>> nodes, Long key, BFRowId row) {
        List<BFRowId> rows = nodes.get(key);
        if (rows == null) {
            rows = new ArrayList<>(4);
            nodes.put(key, rows);
        }
        rows.add(row);
    }
}
