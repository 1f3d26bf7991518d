/*
 * Each test starts from empty tables for every listed entity, refills them from the example data
 * file, and then runs the flow write-off or the un-write-off service on given bill or match-record
 * ids. The outcome is read back through three helpers. plan formats one receipt-plan row as
 * received/written-off/remaining. orderReceived reads a contract's order-received total. matches
 * lists the match rows under one receipt entry. Because load runs before every test, no test
 * depends on another or on test order.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeBase;
import kd.bos.entity.EntryType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.UnWriteOffService;
import kd.mpscmm.mscommon.writeoff.business.WriteOffService;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteInfo;
import kd.mpscmm.mscommon.writeoff.example.WriteOffExample;

/**
 * 收款匹配（销售订单、销售合同、期初预收）在工作流核销与反核销中运行（examples/data/recv.json），
 * 及其依赖的规则：收款单校验拒绝、匹配失败回滚、取消匹配校验拒绝。
 */
public class ReceiveMatchTest {

    /**
     * These are the entities whose header and entry tables load() empties before each test. Rows
     * of an entity not listed here would survive from earlier tests.
     */
    private static final String[] ENTITIES = {"bos_entityobject", "sbs_billfieldmapping", "bd_recpaydimension",
        "msmod_writeofftype", "msmod_writeoffbill", "msmod_scheme", "msmod_schemeset", "msmod_writeofftype_sort",
        "sm_salorder", "conm_salcontract", "cas_recbill", "ar_receivedbill", "sm_somatch", "conm_scmatch",
        "msmod_wf_nlog", "msmod_unwflog"};

    @Before
    public void load() throws Exception {
        // Clearing must come before loading, so that each test sees only the example data and no
        // writes from the previous test.
        for (String entity : ENTITIES) {
            clear(EntityMetadataCache.getDataEntityType(entity));
        }
        WriteOffExample.load("examples/data/recv.json");
    }

    /**
     * Deletes every row of the type's table, then recurses into each entry type, so entry and
     * sub-entry tables are emptied as well.
     */
    private static void clear(EntityTypeBase type) {
        DB.execute(new DBRoute("scm"), "delete from " + type.getTable(), null);
        for (EntryType entry : type.getEntries().values()) {
            clear(entry);
        }
    }

    /** 收款计划行：已收/已核销/剩余 */
    private static String plan(String entity, String entry, long rowId) {
        // Every upper-case E becomes the entry name; for recplanentry the select list is
        // "recplanentry.recamount,recplanentry.wfamount,recplanentry.unwfamount". The field names
        // are lower case, so only the placeholders change.
        DynamicObject row = QueryServiceHelper.queryOne(entity, "E.recamount,E.wfamount,E.unwfamount".replace("E", entry),
                new QFilter(entry + ".id", "=", rowId).toArray());
        // intValue drops any fraction, so "650/650/50" reads as received 650, written off 650,
        // remaining 50 in whole units.
        return row.getBigDecimal(entry + ".recamount").intValue() + "/" + row.getBigDecimal(entry + ".wfamount").intValue()
                + "/" + row.getBigDecimal(entry + ".unwfamount").intValue();
    }

    private static int orderReceived(long contractId) {
        return BusinessDataServiceHelper.loadSingle(contractId, "conm_salcontract").getBigDecimal("orderrecamount").intValue();
    }

    /** 收款单分录的匹配行：源单分录 金额 */
    private static List<String> matches(String entity, long billId, long entryId) {
        List<String> matches = new ArrayList<>();
        // All entry rows are walked, but only the row whose id equals entryId contributes its
        // matchentry rows. The list keeps their stored order and is empty when that row has none
        // or the id is not found.
        for (DynamicObject row : BusinessDataServiceHelper.loadSingle(billId, entity).getDynamicObjectCollection("entry")) {
            for (DynamicObject match : row.getLong("id") == entryId ? row.getDynamicObjectCollection("matchentry")
                    : Collections.<DynamicObject>emptyList()) {
                // Each item is the source entry id and the amount, e.g. "11201 500". A row whose
                // corebillentryid is 0 prints as "0 200".
                matches.add(match.getLong("corebillentryid") + " " + match.getBigDecimal("matchamount").intValue());
            }
        }
        return matches;
    }

    @Test
    public void orderAuditMatchesReceiptsThenOpeningAdvanceReceipts() {
        WriteOffExecuteInfo info = WriteOffService.flowWriteOff("sm_salorder", "audit", Arrays.asList(11001L));
        // The exception is the assertion message, so a failed write-off shows its cause.
        assertFalse(String.valueOf(info.getException()), info.hasError());
        // The 650 received here is 500 from receipt 13001 entry 13101 plus 150 from 14001 entry
        // 14101, as the last two assertions check.
        assertEquals("650/650/50", plan("sm_salorder", "recplanentry", 11201L));
        assertEquals("300/300/0", plan("sm_salorder", "recplanentry", 11202L));
        // 950 is 650 + 300, the amounts received on plan rows 11201 and 11202.
        assertEquals(950, orderReceived(12001L));
        assertEquals(Arrays.asList("11201 500"), matches("cas_recbill", 13001L, 13101L));
        // Entry 13103 gets no order match; contractAuditMatchesReceipts shows that it matches
        // contract row 12201 instead.
        assertEquals(Collections.emptyList(), matches("cas_recbill", 13001L, 13103L));
        assertEquals(Arrays.asList("11201 150"), matches("ar_receivedbill", 14001L, 14101L));
    }

    @Test
    public void contractAuditMatchesReceipts() {
        WriteOffExecuteInfo info = WriteOffService.flowWriteOff("conm_salcontract", "audit", Arrays.asList(12001L));
        assertFalse(String.valueOf(info.getException()), info.hasError());
        assertEquals("200/200/200", plan("conm_salcontract", "payentry", 12201L));
        assertEquals(Arrays.asList("12201 200"), matches("cas_recbill", 13001L, 13103L));
    }

    @Test
    public void unWriteOffSetsOrderAndOpeningAdvanceReceiptsBack() {
        UnWriteOffService.unWriteOff("sm_somatch", Arrays.asList(9101L, 9103L), false, null);
        // Before the un-write-off, plan row 11206 reads 500/500/500 (see the last test); undoing
        // 9101 and 9103 resets it to nothing received.
        assertEquals("0/0/1000", plan("sm_salorder", "recplanentry", 11206L));
        assertEquals(0, orderReceived(12004L));
        // Receipt entry 13106 held "11206 300" and "12202 250"; only the order match is removed,
        // so the contract match remains.
        assertEquals(Arrays.asList("12202 250"), matches("cas_recbill", 13004L, 13106L));
        assertEquals(Collections.emptyList(), matches("ar_receivedbill", 14004L, 14104L));
    }

    @Test
    public void unWriteOffSetsContractBack() {
        UnWriteOffService.unWriteOff("conm_scmatch", Arrays.asList(9102L), false, null);
        // This is the mirror of the previous test: only the contract match on entry 13106 goes,
        // and the order match "11206 300" stays.
        assertEquals("0/0/800", plan("conm_salcontract", "payentry", 12202L));
        assertEquals(Arrays.asList("11206 300"), matches("cas_recbill", 13004L, 13106L));
    }

    @Test
    public void refusedValidationAndFailedMatchWriteNothing() {
        WriteOffExecuteInfo refused = WriteOffService.flowWriteOff("sm_salorder", "audit", Arrays.asList(11002L));
        assertTrue(refused.getException().getMessage().contains("RB-002#1可匹配金额不足"));
        // The refused bill leaves its plan row untouched at 0/0/500.
        assertEquals("0/0/500", plan("sm_salorder", "recplanentry", 11203L));
        // 每条记录单独校验通过，第二条匹配时收款单余额不足：整次核销回滚
        WriteOffExecuteInfo failed = WriteOffService.flowWriteOff("sm_salorder", "audit", Arrays.asList(11003L));
        assertTrue(failed.getException().getMessage().startsWith("匹配失败："));
        assertEquals("0/0/300", plan("sm_salorder", "recplanentry", 11204L));
        // The receipt entry keeps only the one match row it started with, and plan row 11204 stays
        // at 0/0/300.
        assertEquals(Arrays.asList("0 200"), matches("cas_recbill", 13003L, 13105L));
        // Five is the count loaded from the example file, so neither the refused nor the failed
        // run adds a match record.
        assertEquals(5, QueryServiceHelper.query("sm_somatch", "id", null).size());
    }

    @Test
    public void cancelRefusedByCasStopsTheUnWriteOff() {
        try {
            UnWriteOffService.unWriteOff("sm_somatch", Arrays.asList(9101L, 9104L), false, null);
            // fail() throws AssertionError, which the catch below does not take, so the test fails
            // if no KDBizException is thrown.
            fail();
        } catch (KDBizException e) {
            assertTrue(e.getMessage().contains("无抵销明细77009"));
        }
        // Record 9101 is still matched and both receipt matches remain, so the refusal on 9104
        // also left 9101 undone.
        assertEquals("500/500/500", plan("sm_salorder", "recplanentry", 11206L));
        assertEquals(Arrays.asList("11206 300", "12202 250"), matches("cas_recbill", 13004L, 13106L));
    }
}
