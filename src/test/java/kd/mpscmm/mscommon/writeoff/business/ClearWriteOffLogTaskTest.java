/*
 * Creates write-off logs of chosen ages in the two log entities, runs ClearWriteOffLogTask once,
 * and reads back which of those ids survive. Each log's age is set through createdate and through
 * an id generated from that same date. The expected sets fix the age rules for each log kind. The
 * second test runs the task on emptied tables.
 */
package kd.mpscmm.mscommon.writeoff.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.IDGenner;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ClearWriteOffLogTaskTest {

    private static final String NLOG = "msmod_wf_nlog";
    private static final String UNWFLOG = "msmod_unwflog";

    @Test
    public void removesOldMatchFailuresAndEveryLogPast120Days() {
        // In msmod_wf_nlog, errortype B rows must go at 31 days but stay at 10, and N rows must
        // stay at 100 days but go at 121. In msmod_unwflog, status N rows go at 45 days and stay
        // at 29, and Y rows stay at 60 and go at 130.
        long keepB = log(NLOG, 10, "errortype", "B");
        long goneB = log(NLOG, 31, "errortype", "B");
        // older than 30 days, but on the cutoff's own day (between its midnight and the cutoff time)
        Calendar cutoff = Calendar.getInstance();
        cutoff.add(Calendar.DAY_OF_YEAR, -30);
        Calendar midnight = (Calendar) cutoff.clone();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        // The midpoint between that midnight and the cutoff is older than the cutoff by exact time
        // but has the same date. The task must therefore compare full timestamps, because a
        // date-only comparison would keep this row.
        long goneBSameDay = log(NLOG, new Date((midnight.getTimeInMillis() + cutoff.getTimeInMillis()) / 2), "errortype", "B");
        long keepN = log(NLOG, 100, "errortype", "N");
        long goneN = log(NLOG, 121, "errortype", "N");
        long keepUnN = log(UNWFLOG, 29, "status", "N");
        long goneUnN = log(UNWFLOG, 45, "status", "N");
        long keepUnY = log(UNWFLOG, 60, "status", "Y");
        long goneUnY = log(UNWFLOG, 130, "status", "Y");

        new ClearWriteOffLogTask().execute(RequestContext.get(), new HashMap<>());

        assertEquals(new HashSet<>(Arrays.asList(keepB, keepN)), left(NLOG, keepB, goneB, goneBSameDay, keepN, goneN));
        assertEquals(new HashSet<>(Arrays.asList(keepUnN, keepUnY)), left(UNWFLOG, keepUnN, goneUnN, keepUnY, goneUnY));
        // the task entries of a deleted log go with it
        assertFalse(DB.queryDataSet("t", new DBRoute("scm"), "select fentryid from t_msmod_unwflog_task where fid = ?",
                new Object[] {goneUnY}).hasNext());
    }

    @Test
    public void emptyStoreEndsWithoutError() {
        DB.execute(new DBRoute("scm"), "delete from t_msmod_wf_nlog", null);
        DB.execute(new DBRoute("scm"), "delete from t_msmod_unwflog", null);
        new ClearWriteOffLogTask().execute(RequestContext.get(), new HashMap<>());
        // Both counts must be zero, and execute must not throw when there is nothing to delete.
        assertEquals(0, QueryServiceHelper.query(NLOG, "id", null).size() + QueryServiceHelper.query(UNWFLOG, "id", null).size());
    }

    private static long log(String entity, int daysAgo, String field, String value) {
        // The day length is a long so the product cannot overflow int: 130 days is 11,232,000,000
        // ms, which is above Integer.MAX_VALUE.
        return log(entity, new Date(System.currentTimeMillis() - daysAgo * 86400000L), field, value);
    }

    private static long log(String entity, Date created, String field, String value) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(entity);
        // The id is generated from the created date rather than from the current time.
        log.set("id", IDGenner.genLongIdOf(created));
        log.set("createdate", created);
        log.set(field, value);
        if (UNWFLOG.equals(entity)) {
            // Each msmod_unwflog row gets one task entry so the test can check that the entry
            // table is emptied along with its log.
            log.getDynamicObjectCollection("taskentry").addNew().set("taskname", "t");
        }
        SaveServiceHelper.save(new DynamicObject[] {log});
        return log.getLong("id");
    }

    /**
     * Returns those of the given ids that are still present in the entity; deleted ids are simply
     * absent from the query result.
     */
    private static Set<Long> left(String entity, Long... ids) {
        Set<Long> left = new HashSet<>();
        List<DynamicObject> rows = QueryServiceHelper.query(entity, "id", new QFilter("id", "in", ids).toArray());
        for (DynamicObject row : rows) {
            left.add(row.getLong("id"));
        }
        return left;
    }
}
