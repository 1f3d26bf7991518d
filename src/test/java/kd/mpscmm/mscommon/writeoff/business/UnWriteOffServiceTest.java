/*
 * Runs UnWriteOffService.unWriteOff against records loaded from a JSON example file and checks the
 * result as plain strings. These are the remaining record lines, each bill row's written-off and
 * remaining quantity, and the status of the single unwriteoff log. Every test starts from load,
 * which first empties all listed tables so no rows from an earlier test leak in. redblue.json
 * replaces the default data for the red-blue case.
 */
package kd.mpscmm.mscommon.writeoff.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.util.GZipUtils;
import kd.mpscmm.mscommon.writeoff.example.WriteOffExample;
import kd.mpscmm.mscommon.writeoff.lang.EngineLang;

/**
 * 反核销从入口运行（examples/data/unwf.json 的记录），及其依赖的规则：校验插件拒绝、分批、冲销。
 */
public class UnWriteOffServiceTest {

    /**
     * These are all the tables that the example data or the service touches; a table left out here
     * would keep rows from an earlier test.
     */
    private static final String[] TABLES = {"t_msmod_writeofftype", "t_msmod_writeoffbill", "t_meta_entityobject",
        "t_im_purinbill", "t_im_purinbill_entry", "t_im_purreceivebill", "t_im_purreceivebill_entry",
        "t_msmod_purwfrecord", "t_msmod_purwfrecord_e", "t_msmod_purwfrecord_ab", "t_ap_finapbill", "t_msmod_unwflog", "t_msmod_unwflog_task", "t_im_invdbparam", "t_sm_somatch", "t_sm_somatch_e"};

    @Before
    public void load() throws Exception {
        load("unwf.json");
    }

    private static void load(String file) throws Exception {
        for (String table : TABLES) {
            DB.execute(new DBRoute("scm"), "delete from " + table, null);
        }
        WriteOffExample.load("examples/data/" + file);
    }

    /** 记录：id 行 数量 */
    private static List<String> records() {
        List<String> records = new ArrayList<>();
        for (DynamicObject r : QueryServiceHelper.query("msmod_purwfrecord", "id,srcrecordid,careason,entry.e_entryid,entry.e_wfqty", null, "id")) {
            long src = r.getLong("srcrecordid");
            // Because entry fields are queried, each entry row gives one line. A blue record
            // prints as its id, e.g. "9004 7301 3", while a red record prints the id it reverses
            // and its reason, e.g. "red of 9001 counter-audit 7101 -6".
            records.add((src == 0 ? r.get("id") : "red of " + src + " " + r.get("careason")) + " " + r.get("entry.e_entryid")
                    + " " + r.getBigDecimal("entry.e_wfqty").intValue());
        }
        return records;
    }

    /** 单据行的 已核销/剩余 数量 */
    private static String bills() {
        StringBuilder bills = new StringBuilder();
        for (String bill : new String[] {"im_purinbill", "im_purreceivebill"}) {
            for (DynamicObject r : QueryServiceHelper.query(bill, "billentry.id,billentry.wfqty,billentry.unwfqty", null, "billentry.id")) {
                // Produces one token per entry as entryid:wfqty/unwfqty, in-bills before receive
                // bills, each group ordered by entry id.
                bills.append(r.get("billentry.id")).append(':').append(r.getBigDecimal("billentry.wfqty").intValue())
                        .append('/').append(r.getBigDecimal("billentry.unwfqty").intValue()).append(' ');
            }
        }
        return bills.toString().trim();
    }

    private static String logStatus() {
        // queryOne has no filter, so the tests rely on exactly one unwriteoff log per run.
        return QueryServiceHelper.queryOne("msmod_unwflog", "status", null).getString("status");
    }

    private static final String BILLS_BEFORE = "7101:12/0 7201:2/2 7301:3/0 8101:6/0 8102:8/0 8201:3/2";
    /**
     * Undoing 9001 to 9003 moves all their quantity back to remaining, e.g. 7101 goes from 12/0 to
     * 0/12. Rows 7301 and 8201 stay as they are because record 9004 is kept.
     */
    private static final String BILLS_AFTER = "7101:0/12 7201:0/4 7301:3/0 8101:0/6 8102:0/8 8201:3/2";

    @Test
    public void unWriteOffOfTwoTypesDeletesRecordsAndRestoresBills() {
        UnWriteOffService.unWriteOff("msmod_purwfrecord", Arrays.asList(9001L, 9002L, 9003L), false, null);
        assertEquals(Arrays.asList("9004 7301 3", "9004 8201 3"), records());
        assertEquals(BILLS_AFTER, bills());
        assertEquals("Y", logStatus());
        // 记录 9001 核销时自动生成的应付单随之删除
        assertNull(QueryServiceHelper.queryOne("ap_finapbill", "id", null));
    }

    @Test
    public void refusedRecordStopsTheWholeCall() {
        try {
            // 9004 is refused by the check plugin, so the call throws and nothing is undone, not
            // even 9001. All eight record lines, the bills and the log status N stay as loaded.
            UnWriteOffService.unWriteOff("msmod_purwfrecord", Arrays.asList(9001L, 9004L), false, null);
            fail();
        } catch (KDBizException e) {
            assertEquals(EngineLang.unWriteOffFail(), e.getMessage());
        }
        assertEquals(8, records().size());
        assertEquals(BILLS_BEFORE, bills());
        assertEquals("N", logStatus());
    }

    @Test
    public void batchesReachTheSameEndState() {
        // A batch size of 1 read from t_im_invdbparam makes every record its own batch.
        DB.execute(new DBRoute("scm"), "insert into t_im_invdbparam (fid, fkey, fvalue) values (?, 'wf_unwfsplitbatchsize', '1')",
                new Object[] {DB.genGlobalLongId()});
        UnWriteOffService.unWriteOff("msmod_purwfrecord", Arrays.asList(9001L, 9002L, 9003L), false, null);
        assertEquals(Arrays.asList("9004 7301 3", "9004 8201 3"), records());
        assertEquals(BILLS_AFTER, bills());
        // 一条记录一批：每批一次反写调用
        assertEquals(3, QueryServiceHelper.query("msmod_unwflog", "taskentry.servicename",
                new QFilter("taskentry.servicename", "=", "ReWfBackWriteService")
                        .and("taskentry.servicenumber", "=", "msmod_backwf_writeback").toArray()).size());
    }

    /** 反写后置插件的记录压缩后传递：换行原样还原，空串不压缩 */
    @Test
    public void compressedRecordsComeBackUnchanged() throws Exception {
        // The string holds both a bare newline and a CRLF pair, so the round trip shows that line
        // endings survive.
        String json = "{\"a\": 1,\n \"b\": [\"x\"]}\r\n";
        assertEquals(json, GZipUtils.decompressStr(GZipUtils.compressStr(json)));
        assertNull(GZipUtils.compressStr(""));
    }

    @Test
    public void chargeOffKeepsRecordsAndSavesRedOnes() {
        // Charge-off keeps 9001 and saves red copies with negated quantities. Only 9001's 6 goes
        // back on 7101 (12/0 to 6/6), since 9002 and 9003 still hold the rest, while 8101 returns
        // fully to 0/6.
        UnWriteOffService.unWriteOff("msmod_purwfrecord", Arrays.asList(9001L), true, "counter-audit");
        assertEquals(Arrays.asList("9001 7101 6", "9001 8101 6"), records().subList(0, 2));
        assertEquals(Arrays.asList("red of 9001 counter-audit 7101 -6", "red of 9001 counter-audit 8101 -6"), records().subList(8, 10));
        assertEquals("7101:6/6 7201:2/2 7301:3/0 8101:0/6 8102:8/0 8201:3/2", bills());
        // 已冲销的记录及其红字记录不能再冲销或反核销
        long redId = QueryServiceHelper.queryOne("msmod_purwfrecord", "id", new QFilter("srcrecordid", "=", 9001L).toArray()).getLong("id");
        // All four combinations, original or red record with charge-off on or off, must fail with
        // the same message and change no record or bill.
        for (long id : new long[] {9001L, redId}) {
            for (boolean chargeOff : new boolean[] {true, false}) {
                try {
                    UnWriteOffService.unWriteOff("msmod_purwfrecord", Arrays.asList(id), chargeOff, "again");
                    fail();
                } catch (KDBizException e) {
                    assertEquals(EngineLang.unWriteOffFail(), e.getMessage());
                }
            }
        }
        assertEquals(10, records().size());
        assertEquals("7101:6/6 7201:2/2 7301:3/0 8101:0/6 8102:8/0 8201:3/2", bills());
    }

    @Test
    public void redBlueRecordIsPutBackOnBothSides() throws Exception {
        load("redblue.json");
        UnWriteOffService.unWriteOff("sm_somatch", Arrays.asList(9701L), false, null);
        // 两个单据配置同为入库单：蓝字行按本方数量、红字行按对方（ass）数量各冲回一次
        assertEquals("5101:0/10 5201:0/3 5501:0/7 6501:0/7", bills());
    }
}
