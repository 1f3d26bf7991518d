package kd.bos.orm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.ICommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.IDGenner;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The store rules the jobs rest on: paths through entries and refs, transactions, shared SQL, ids. */
public class StoreRulesTest {

    @Test
    public void filtersFollowEntryAndRefPaths() {
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("msmod_writeofftype");
        type.set("number", "T-STORE");
        type.set("enable", true);
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("msmod_unwflog");
        log.getDynamicObjectCollection("taskentry").addNew().set("taskid", 7001L);
        log.getDynamicObjectCollection("taskentry").addNew().set("taskid", 7002L);
        DynamicObject nlog = BusinessDataServiceHelper.newDynamicObject("msmod_wf_nlog");
        nlog.set("writeofftype", type);
        SaveServiceHelper.save(new DynamicObject[] {type, log, nlog});

        DynamicObjectCollection rows = QueryServiceHelper.query("msmod_unwflog", "id, taskentry.taskid tid, taskentry.seq",
                new QFilter("taskentry.taskid", "=", 7002L).and("taskid", "in", new long[] {7002L}).toArray());
        assertEquals(1, rows.size());
        assertEquals(log.getPkValue(), rows.get(0).get("id"));
        assertEquals(2, rows.get(0).getInt("taskentry.seq"));

        QFilter byType = new QFilter("writeofftype.number", "=", "T-STORE").and("writeofftype.enable", "=", Boolean.TRUE);
        DynamicObject loaded = BusinessDataServiceHelper.load("msmod_wf_nlog", "id", byType.toArray())[0];
        assertEquals(nlog.getPkValue(), loaded.getPkValue());
        assertEquals("T-STORE", loaded.getDynamicObject("writeofftype").getString("number"));
        assertEquals(type.getPkValue(), loaded.get("writeofftype_id"));
    }

    @Test
    public void rollbackUndoesWritesButNotThoseOfANewInnerTransaction() {
        final boolean[] rolledBack = {false};
        DynamicObject outer = unwfLog("R");
        DynamicObject inner = unwfLog("R");
        try (TXHandle tx = TX.requiresNew()) {
            SaveServiceHelper.save(new DynamicObject[] {outer});
            try (TXHandle newTx = TX.requiresNew()) {
                SaveServiceHelper.save(new DynamicObject[] {inner});
            }
            TX.addCommitListener(new ICommitListener() {
                @Override
                public void onRollbacked() {
                    rolledBack[0] = true;
                }
            });
            tx.markRollback();
        }
        assertNull(BusinessDataServiceHelper.loadSingle(outer.getPkValue(), "msmod_unwflog"));
        assertTrue(rolledBack[0]);
        // raw SQL and the ORM share one store
        DB.update(new DBRoute("scm"), "update t_msmod_unwflog set fstatus = ? where fid = ?", new Object[] {"X", inner.getPkValue()});
        assertEquals("X", BusinessDataServiceHelper.loadSingle(inner.getPkValue(), "msmod_unwflog").getString("status"));
    }

    @Test
    public void idsGrowWithTimeAndFallInTheirDay() {
        Date past = new Date(System.currentTimeMillis() - 40 * 86400000L);
        IDGenner.IDRange day = new IDGenner(1, 1L).getIDRangeOfDay(past);
        long id = IDGenner.genLongIdOf(past);
        assertTrue(day.getMinId() <= id && id <= day.getMaxId());
        long first = DB.genGlobalLongId();
        assertTrue(DB.genGlobalLongId() > first && first > day.getMaxId());
        assertNotNull(DB.genStringId("t"));
    }

    private static DynamicObject unwfLog(String status) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("msmod_unwflog");
        log.set("status", status);
        return log;
    }
}
