// Stand-in for the fi applications (cas, ar): the match rows that their receipt services keep under a receipt
// entry (sub-entry "matchentry" of <entity>.entry): which order/contract entry a part of the receipt is matched to.
package kd.fi.cas.stub;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class RecMatchStore {

    private final String entity;
    private final String table;
    private final Map<Object, BigDecimal> taken = new HashMap<>();

    public RecMatchStore(String entity, String table) {
        this.entity = entity;
        this.table = table;
    }

    /** the receipt entry, or null */
    public DynamicObject entry(Long billId, Long entryId) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, entity);
        for (DynamicObject row : bill == null ? Collections.<DynamicObject>emptyList() : bill.getDynamicObjectCollection("entry")) {
            if (row.getPkValue().equals(entryId)) {
                return row;
            }
        }
        return null;
    }

    /** the match row with this id under an entry of the receipt, or null */
    public DynamicObject match(Long billId, Long matchId) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, entity);
        for (DynamicObject row : bill == null ? Collections.<DynamicObject>emptyList() : bill.getDynamicObjectCollection("entry")) {
            for (DynamicObject match : row.getDynamicObjectCollection("matchentry")) {
                if (match.getPkValue().equals(matchId)) {
                    return match;
                }
            }
        }
        return null;
    }

    public String label(DynamicObject entry) {
        return entry.getParent().getString("billno") + "#" + entry.getInt("seq");
    }

    /** takes the amount from the entry's unmatched amount (less what this store took before); false if short */
    public boolean take(DynamicObject entry, BigDecimal amount) {
        BigDecimal free = entry.getBigDecimal("recamount").subtract(taken.getOrDefault(entry.getPkValue(), BigDecimal.ZERO));
        for (DynamicObject match : entry.getDynamicObjectCollection("matchentry")) {
            free = free.subtract(match.getBigDecimal("matchamount"));
        }
        if (free.compareTo(amount) < 0) {
            return false;
        }
        taken.merge(entry.getPkValue(), amount, BigDecimal::add);
        return true;
    }

    /** values: corebilltype, corebillid, corebillentryid, matchamount, salldetailid, batchnumber; gives the new row's id */
    public Object insert(DynamicObject entry, Object... values) {
        Object[] row = new Object[values.length + 3];
        row[0] = DB.genGlobalLongId();
        row[1] = entry.getPkValue();
        row[2] = entry.getDynamicObjectCollection("matchentry").size() + 1;
        System.arraycopy(values, 0, row, 3, values.length);
        DB.execute(new DBRoute("fi"), "INSERT INTO " + table + " (fdetailid, fentryid, fseq, fcorebilltype, fcorebillid,"
                + " fcorebillentryid, fmatchamount, fsalldetailid, fbatchnumber) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", row);
        return row[0];
    }

    public void delete(Object matchPk) {
        DB.execute(new DBRoute("fi"), "DELETE FROM " + table + " WHERE fdetailid = ?", new Object[]{matchPk});
    }
}
