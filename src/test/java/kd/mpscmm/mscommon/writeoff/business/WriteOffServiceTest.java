/*
 * Drives WriteOffService from its two entry points, flowWriteOff for a bill operation and
 * manualWriteOff for chosen bill groups, on JSON example data. It then reads the state back as
 * strings of record lines, remaining quantities and write-off log rows. Flow results come back in
 * a WriteOffExecuteInfo: getInfos maps each bill id to its messages, and getException holds a
 * rollback cause. Manual failures are instead thrown as KDBizException. Each test calls load first
 * so the configuration and bill tables hold only that file's rows.
 */
package kd.mpscmm.mscommon.writeoff.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeContextManualConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteInfo;
import kd.mpscmm.mscommon.writeoff.example.WriteOffExample;

/**
 * 工作流核销与手工核销从入口运行，及其依赖的规则：类别优先级、分批、超额校验、主方选择与单选。
 */
public class WriteOffServiceTest {

    /**
     * Scheme, type-sort and parameter tables are emptied too, so a type or scheme from one example
     * file cannot match in another.
     */
    private static final String[] TABLES = {"t_msmod_writeofftype", "t_msmod_writeoffbill", "t_msmod_scheme",
        "t_msmod_scheme_match", "t_msmod_scheme_cond", "t_msmod_schemeset", "t_msmod_schemeset_bill",
        "t_msmod_schemeset_scheme", "t_msmod_writeofftype_sort", "t_msmod_writeofftype_sorte", "t_msmod_wf_dbparam",
        "t_sbs_billfieldmapping", "t_sbs_billfieldmapping_e", "t_meta_entityobject", "t_im_purinbill",
        "t_im_purinbill_entry", "t_im_purreceivebill", "t_im_purreceivebill_entry", "t_msmod_purwfrecord",
        "t_msmod_purwfrecord_e", "t_msmod_wf_nlog"};

    public static void load(String file) throws Exception {
        for (String table : TABLES) {
            DB.execute(new DBRoute("scm"), "delete from " + table, null);
        }
        WriteOffExample.load("examples/data/" + file);
    }

    /** 记录：类别 行 数量，按记录id */
    private static List<String> records() {
        List<String> records = new ArrayList<>();
        // Produces one line per record entry as "typeid entryid qty", ordered by record id, so the
        // order shows which type wrote off first.
        for (DynamicObject r : QueryServiceHelper.query("msmod_purwfrecord", "writeofftypeid,entry.e_entryid,entry.e_wfqty", null, "id")) {
            records.add(r.get("writeofftypeid") + " " + r.get("entry.e_entryid") + " " + r.getBigDecimal("entry.e_wfqty").intValue());
        }
        return records;
    }

    private static int remaining(String bill, long entryId) {
        return QueryServiceHelper.queryOne(bill, "billentry.unwfqty", new QFilter("billentry.id", "=", entryId).toArray())
                .getBigDecimal("billentry.unwfqty").intValue();
    }

    private static List<String> logs() {
        List<String> logs = new ArrayList<>();
        // Produces one line per log as "type errortype billnos"; billnos joins the run's bill
        // numbers with commas, e.g. "IN-001,IN-002".
        for (DynamicObject r : QueryServiceHelper.query("msmod_wf_nlog", "writeofftype,errortype,billnos", null, "id")) {
            logs.add(r.get("writeofftype") + " " + r.get("errortype") + " " + r.get("billnos"));
        }
        return logs;
    }

    @Test
    public void flowWritesOffByTypePriorityAndWritesBack() throws Exception {
        load("flow.json");
        WriteOffExecuteInfo info = WriteOffService.flowWriteOff("im_purinbill", "audit", Collections.singletonList(7001L));

        assertTrue(info.getInfos().isEmpty());
        // 类别1002排序在前，先按来源行核销8，类别1001再核销剩余的4
        assertEquals(Arrays.asList("1002 7101 8", "1002 8102 8", "1001 7101 4", "1001 8101 4"), records());
        // 7101 had 12, written off as 8 plus 4. 8101 gave 4, leaving 2, and 8102 gave all of its
        // 8.
        assertEquals(0, remaining("im_purinbill", 7101));
        assertEquals(2, remaining("im_purreceivebill", 8101));
        assertEquals(0, remaining("im_purreceivebill", 8102));
        // Each type that ran leaves its own N log, in the order the types ran.
        assertEquals(Arrays.asList("1002 N IN-001", "1001 N IN-001"), logs());
        assertEquals("im_purinbill", QueryServiceHelper.query("msmod_wf_nlog", "billtype", null).get(0).getString("billtype"));
    }

    @Test
    public void flowWithoutSchemeDisabledTypeOrMatchLeavesNoRecord() throws Exception {
        load("flow.json");
        assertEquals("{7001=[当前单据操作未匹配到核销方案。]}",
                WriteOffService.flowWriteOff("im_purinbill", "save", Collections.singletonList(7001L)).getInfos().toString());
        assertEquals("{8001=[核销类别未启用。]}",
                WriteOffService.flowWriteOff("im_purreceivebill", "audit", Collections.singletonList(8001L)).getInfos().toString());
        // 7002 matches no counterpart, so no record is saved, but each type logs B for IN-002.
        WriteOffService.flowWriteOff("im_purinbill", "audit", Collections.singletonList(7002L));
        assertEquals(Collections.emptyList(), records());
        assertEquals(Arrays.asList("1002 B IN-002", "1001 B IN-002"), logs());
    }

    @Test
    public void flowEqualsFirstPairsEqualRowsBeforeSequence() throws Exception {
        load("flow.json");
        WriteOffService.flowWriteOff("im_purinbill", "equalsfirst", Collections.singletonList(7003L));
        // 先核销相等的8与8，再顺序核销3与6（只按顺序则8先与6核销）
        assertEquals(Arrays.asList("1001 7301 8", "1001 8102 8", "1001 7302 3", "1001 8101 3"), records());
    }

    @Test
    public void flowLeavesOutBillsThatTheBillConditionExcludes() throws Exception {
        load("condition.json");
        WriteOffService.flowWriteOff("im_purinbill", "audit", Collections.singletonList(7001L));
        // 收货单条件 billstatus in (C)：暂存的RCV-002不核销
        assertEquals(Arrays.asList("1101 7101 6", "1101 8101 6"), records());
        assertEquals(4, remaining("im_purreceivebill", 8201));
    }

    @Test
    public void flowOverCheckRollsBack() throws Exception {
        load("flow-overcheck.json");
        WriteOffExecuteInfo info = WriteOffService.flowWriteOff("im_purinbill", "audit", Collections.singletonList(7001L));

        // The over-quantity failure comes back inside the info rather than being thrown. Records
        // and both remaining quantities return to their loaded values, and only a C log is kept.
        assertTrue(info.getException().getMessage().startsWith("核销反写超额校验失败"));
        assertEquals(Collections.emptyList(), records());
        assertEquals(3, remaining("im_purinbill", 7101));
        assertEquals(8, remaining("im_purreceivebill", 8101));
        assertEquals(Collections.singletonList("1001 C IN-001"), logs());
    }

    /**
     * Each side is written as "entity:id,id"; e.g. "im_purinbill:7001,7002" becomes im_purinbill
     * with [7001, 7002]. LinkedHashMap keeps the sides in the given order, which decides which
     * group comes first when the main side is chosen.
     */
    private static void manual(long typeId, boolean single, String... sides) {
        Map<String, List<Object>> bills = new LinkedHashMap<>();
        for (String side : sides) {
            List<Object> ids = new ArrayList<>();
            for (String id : side.split(":")[1].split(",")) {
                ids.add(Long.valueOf(id));
            }
            bills.put(side.split(":")[0], ids);
        }
        WriteOffService.manualWriteOff(typeId, new SchemeContextManualConfig(3001L, single, false, false), bills, null);
    }

    @Test
    public void manualRunsInBatchesWithTheSameRecords() throws Exception {
        load("manual.json");
        // 类别1001每批1个匹配组
        manual(1001L, false, "im_purinbill:7001,7002", "im_purreceivebill:8001,8002");
        List<String> batched = records();
        assertEquals(Arrays.asList("1001 7101 6", "1001 8101 6", "1001 7101 4", "1001 8102 4", "1001 7201 3", "1001 8201 3"), batched);
        assertEquals(2, remaining("im_purreceivebill", 8201));
        // The whole manual call writes one N log that names both in-bills.
        assertEquals(Collections.singletonList("1001 N IN-001,IN-002"), logs());

        load("manual.json");
        // Type 1002 on reloaded data must give the same lines with only the type id changed. This
        // shows that batching does not change which rows pair or how much they pair for.
        manual(1002L, false, "im_purinbill:7001,7002", "im_purreceivebill:8001,8002");
        assertEquals(batched.toString().replace("1001", "1002"), records().toString());
    }

    @Test
    public void manualWithIsNotWriteLogSavesRecordsButNoLog() throws Exception {
        load("manual.json");
        Map<String, List<Object>> bills = new LinkedHashMap<>();
        bills.put("im_purinbill", Arrays.<Object>asList(7001L));
        bills.put("im_purreceivebill", Arrays.<Object>asList(8001L));
        // Setting isNotWriteLog to true keeps the records but suppresses the log row.
        WriteOffService.manualWriteOff(1002L, new SchemeContextManualConfig(3001L, true, false, false), bills,
                Collections.<String, Object>singletonMap("isNotWriteLog", true));
        assertEquals(Arrays.asList("1002 7101 6", "1002 8101 6"), records());
        assertEquals(Collections.emptyList(), logs());
    }

    private static String manualMessage(boolean single, String... sides) {
        try {
            manual(1002L, single, sides);
            // fail throws an AssertionError, which this catch does not take, so a call that
            // succeeds fails the test; the return after it only satisfies the compiler.
            fail();
            return null;
        } catch (KDBizException e) {
            return e.getMessage();
        }
    }

    @Test
    public void manualMainGroupAndMessages() throws Exception {
        load("manual.json");
        assertEquals("当前核销方案“供应商+物料”下无匹配的数据，请重新选择核销方案或重新选择数据核销。",
                manualMessage(false, "im_purinbill:7003", "im_purreceivebill:8002"));
        // With single selection and neither side holding objects, the call is refused before any
        // record is written.
        assertEquals("核销主辅方核销对象为空。", manualMessage(true, "im_purinbill:7004", "im_purreceivebill:8003"));
        // 单选时第一方无可核销对象，取第一个有对象的分组为主方
        manualMessage(true, "im_purinbill:7004", "im_purreceivebill:8001");
        // The refused single-selection call still writes an E log for RCV-001 and no record.
        assertEquals("1002 E RCV-001", logs().get(logs().size() - 1));
        assertEquals(Collections.emptyList(), records());
        // 单选方案一次核销一对
        manual(1002L, true, "im_purinbill:7001", "im_purreceivebill:8001");
        assertEquals(Arrays.asList("1002 7101 6", "1002 8101 6"), records());
    }
}
