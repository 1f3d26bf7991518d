/*
 * Runs write-off, manual write-off and unwriteoff through the service entry points on the plugins
 * JSON data. It then checks what the per-type plugins do to other entities: cost records, verify
 * status, order quantities and AR verify rows. Before importing, load clears every entity the file
 * names plus the record, log and result entities the runs write, including their entry tables.
 * flow and unWriteOff reload their file on every call, so each assertion sees a single run.
 * Numbers are compared as plain strings through column.
 */
package kd.mpscmm.mscommon.writeoff.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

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
import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeContextManualConfig;
import kd.mpscmm.mscommon.writeoff.example.WriteOffExample;
import kd.mpscmm.mscommon.writeoff.ext.fi.arap.plugin.ArSingleSideVerifyPlugin;

/**
 * 核销插件在工作流核销、手工核销与反核销中按类别运行（examples/data/plugins*.json）。
 */
public class WriteOffPluginJobTest {

    private static final String FLOW = "examples/data/plugins.json";
    private static final String UNWF = "examples/data/plugins-unwf.json";

    private static void load(String file) throws Exception {
        // The JSON file is read as UTF-8, and its top-level keys are entity names.
        List<String> entities = new ArrayList<>(JSON.parseObject(new String(Files.readAllBytes(Paths.get(file)),
                StandardCharsets.UTF_8)).keySet());
        // These entities are written by the runs but absent from the file, so results from a
        // previous test are removed too.
        entities.addAll(Arrays.asList("msmod_purwfrecord", "ar_singlewfrecord", "msmod_wf_nlog", "msmod_unwflog",
                "cal_costrecord", "ar_verifydispose", "msmod_wf_dbparam"));
        for (String entity : entities) {
            clear(EntityMetadataCache.getDataEntityType(entity));
        }
        WriteOffExample.load(file);
    }

    /**
     * Deletes the entity's table and then, recursively, the table of every entry, so nested
     * entries are cleared as well.
     */
    private static void clear(EntityTypeBase type) {
        DB.execute(new DBRoute("scm"), "delete from " + type.getTable(), null);
        for (EntryType entry : type.getEntries().values()) {
            clear(entry);
        }
    }

    private static void flow(String entity, String op, long billId) throws Exception {
        load(FLOW);
        WriteOffService.flowWriteOff(entity, op, Collections.singletonList(billId));
    }

    private static List<Object> column(String entity, String fields, String field) {
        List<Object> values = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, fields, null, "id")) {
            Object value = row.get(field);
            // Decimals are normalised before comparison: 600.00 gives "600" and 1.50 gives "1.5",
            // so differences in stored scale do not matter.
            values.add(value instanceof java.math.BigDecimal ? ((java.math.BigDecimal) value).stripTrailingZeros().toPlainString() : value);
        }
        return values;
    }

    private static Object value(String entity, String field, long id) {
        return QueryServiceHelper.queryOne(entity, field, new QFilter("id", "=", id).toArray()).get(field);
    }

    private static List<Object> recordIds() {
        return column("msmod_purwfrecord", "id", "id");
    }

    /** 销售核销：核销记录交给核算（每条记录一条成本记录），应收单核销状态按分录未核销数量回写 */
    @Test
    public void saleWriteOffCallsCalAndWritesBackVerifyStatus() throws Exception {
        flow("ar_finarbill", "audit", 7101L);
        // Expects one record, and one cost record whose bizbillid is that record's id, sent with
        // action SALEWRITEOFF.
        assertEquals(1, recordIds().size());
        assertEquals(recordIds(), column("cal_costrecord", "bizbillid", "bizbillid"));
        assertEquals(Collections.singletonList("SALEWRITEOFF"), column("cal_costrecord", "calaction", "calaction"));
        // 7101 becomes partly written off while 7102 stays untouched, as the status written back
        // from the entries' remaining quantities shows.
        assertEquals("partverify", value("ar_finarbill", "verifystatus", 7101L));
        assertEquals("unverify", value("ar_finarbill", "verifystatus", 7102L));
    }

    /** 熔断：出库红冲类别熔断了核算插件的afterWfRecordStrategy，核销照常生成记录但不调用核算 */
    @Test
    public void breakerSkipsThePluginMethod() throws Exception {
        flow("ar_finarbill", "submit", 7102L);
        assertEquals(1, recordIds().size());
        assertTrue(column("cal_costrecord", "id", "id").isEmpty());
    }

    /** 委外采购：核销回写委外订单的核销数量（经入库行的订单行），应付单部分核销 */
    @Test
    public void omPurWriteOffWritesBackOutsourcingOrder() throws Exception {
        flow("ap_finapbill", "audit", 7301L);
        // The order row reached through the in-row's order row receives the 3 that was written
        // off.
        assertEquals(Collections.singletonList("3"), column("sctm_scpo", "billentry.verifyqty", "billentry.verifyqty"));
        assertEquals("20", value("ap_finapbill", "verifystatus", 7301L));
    }

    /** 委外采购入库策略：入库行按订单发料比例配领料行，每行一张记录；缺发料物料的入库行不核销 */
    @Test
    public void omPurInStrategyPairsInBillRowsWithReqOutRows() throws Exception {
        load("examples/data/purom.json");
        WriteOffService.flowWriteOff("im_ospurinbill", "audit", Collections.singletonList(9101L));
        // Record entries are ordered by record id: in-row 91012 pairs with reqout rows 92011 and
        // 92012, then in-row 91013 pairs with 92013 and 92014.
        assertEquals(Arrays.<Object>asList(91012L, 92011L, 92012L, 91013L, 92013L, 92014L),
                column("msmod_purwfrecord", "id,entry.e_entryid", "entry.e_entryid"));
        // The quantities follow one ratio per material: in-row 3 takes 6 and 1.5, and in-row 1
        // takes 2 and 0.5, that is 2 and 0.5 per unit.
        assertEquals(Arrays.<Object>asList("3", "6", "1.5", "1", "2", "0.5"),
                column("msmod_purwfrecord", "id,entry.e_wfqty", "entry.e_wfqty"));
        assertEquals(Arrays.<Object>asList("4", "0", "0", "2", "2", "2"), column("im_ospurinbill", "id,billentry.unwfqty", "billentry.unwfqty"));
    }

    /** 拆分后放回的领料行按剩余数量参与：第三个入库行配剩下的1和1，不超额 */
    @Test
    public void omPurInStrategySplitRemainderServesTheNextRows() throws Exception {
        load("examples/data/purom.json");
        WriteOffService.flowWriteOff("im_ospurinbill", "audit", Collections.singletonList(9102L));
        assertEquals(Arrays.<Object>asList("2", "2", "1", "2", "2", "1", "2", "1", "1"),
                column("msmod_purwfrecord", "id,entry.e_wfqty", "entry.e_wfqty"));
        assertEquals(Arrays.<Object>asList("6", "1.5", "3", "0.5", "0", "0"),
                column("im_osmaterialreqoutbill", "id,billentry.unwfqty", "billentry.unwfqty"));
    }

    /** 收入确认红冲：两方应收单据行交给应收核销处理，红字单据全部核销 */
    @Test
    public void revcfRedFlushSendsLinesToAr() throws Exception {
        flow("ar_revcfmbill", "audit", 7601L);
        assertEquals(Arrays.asList(76101L, 71401L), column("ar_verifydispose", "billentryid", "billentryid"));
        assertEquals(Arrays.asList("-5", "-5"), column("ar_verifydispose", "verifyqty", "verifyqty"));
        assertEquals("verified", value("ar_revcfmbill", "verifystatus", 7601L));
        assertEquals("verified", value("ar_finarbill", "verifystatus", 7104L));
    }

    /** 应收单边核销：未全部核销的行按应收单未开票金额重算本次核销金额、税额 */
    @Test
    public void arSingleSideRecalculatesFromReceivable() throws Exception {
        flow("ar_finarbill", "save", 7105L);
        List<Object> amounts = column("ar_singlewfrecord", "id,entry.verifyamt", "entry.verifyamt");
        List<Object> taxes = column("ar_singlewfrecord", "id,entry.verifytax", "entry.verifytax");
        assertEquals(Arrays.asList("600", "0"), amounts);
        assertEquals(Arrays.asList("78", "0"), taxes);
    }

    /** 应收单边核销按比例分摊：本方与对方的分摊结果都按价税合计的精度四舍五入 */
    @Test
    public void arSingleSideRoundsProratedAmountsToPriceTaxScale() throws Exception {
        load(FLOW);
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("ar_singlewfrecord");
        DynamicObject item = record.getDynamicObjectCollection("entry").addNew();
        // The same fields are set on both sides, with an empty prefix for the own side and ass for
        // the other side. The own local amount is localamt, while the other side's is asslocamt.
        for (String side : new String[] {"", "ass"}) {
            item.set(side + "billentryid", 71501L);
            item.set(side + "verifyqty", new BigDecimal("3"));
            item.set(side + "billqty", new BigDecimal("10"));
            item.set(side + "pricetaxtotal", new BigDecimal("1130.00"));
            item.set(side + "locpricetaxtotal", new BigDecimal("1130.005"));
            for (String field : new String[] {"amount", side.isEmpty() ? "localamt" : "locamt", "tax", "loctax"}) {
                item.set(side + field, new BigDecimal("1000.05"));
            }
        }
        new ArSingleSideVerifyPlugin().beforeAllWfRecordGenerate(Collections.singletonList(record));
        // 3 of 10 is 0.3, so 1130.005 × 0.3 is 339.0015 and 1000.05 × 0.3 is 300.015. Rounded to
        // the two decimals of pricetaxtotal 1130.00, these give 339.00 and 300.02 on both sides.
        assertEquals(new BigDecimal("339.00"), item.getBigDecimal("verifylocpricetax"));
        assertEquals(new BigDecimal("300.02"), item.getBigDecimal("verifylocamt"));
        assertEquals(new BigDecimal("339.00"), item.getBigDecimal("assverifylocpricetax"));
        assertEquals(new BigDecimal("300.02"), item.getBigDecimal("assverifylocamt"));
    }

    /** 销售委托类别（新代销参数默认开启）由委托核销策略核销 */
    @Test
    public void agencyTypeIsWrittenOffByAgencyStrategy() throws Exception {
        flow("im_saloutbill", "audit", 7203L);
        assertEquals(1, recordIds().size());
        // The sale out bill entry's wfqty shows the 3 that was written off.
        assertEquals(3, ((java.math.BigDecimal) value("im_saloutbill", "billentry.wfqty", 7203L)).intValue());
    }

    /** 分摊核销类别（B）不被核销策略执行 */
    @Test
    public void feeShareTypeIsRefused() throws Exception {
        load(FLOW);
        Map<String, List<Object>> bills = new LinkedHashMap<>();
        bills.put("im_saloutbill", Collections.<Object>singletonList(7201L));
        bills.put("ar_finarbill", Collections.<Object>singletonList(7101L));
        try {
            // The type and scheme ids are those of the fee-share setup in the example data; the
            // refusal must come before any record is saved.
            WriteOffService.manualWriteOff(1000000000000000020L, new SchemeContextManualConfig(3106L, false, false, false), bills, null);
            fail();
        } catch (KDBizException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("not support feeshare type"));
        }
        assertTrue(recordIds().isEmpty());
    }

    /**
     * Reloads the unwriteoff data, then returns null on success or the KDBizException message on
     * refusal.
     */
    private static String unWriteOff(long recordId) throws Exception {
        load(UNWF);
        try {
            UnWriteOffService.unWriteOff("msmod_purwfrecord", Collections.singletonList(recordId), false, null);
            return null;
        } catch (KDBizException e) {
            return e.getMessage();
        }
    }

    /** 销售反核销：核算撤销成本记录后删除记录，应收单核销状态回到未核销 */
    @Test
    public void saleUnWriteOffUndoesCostRecord() throws Exception {
        assertEquals(null, unWriteOff(9101L));
        // 9101 is gone and its cost record is undone, leaving only 9102's cost record.
        assertEquals(Arrays.asList(9102L, 9103L, 9104L), recordIds());
        assertEquals(Collections.singletonList(9102L), column("cal_costrecord", "bizbillid", "bizbillid"));
        assertEquals("unverify", value("ar_finarbill", "verifystatus", 7101L));
    }

    /** 核算拒绝（已成本核算、无成本记录）的反核销带着核算的提示停止，记录与单据不变 */
    @Test
    public void calRefusalStopsUnWriteOff() throws Exception {
        // Each refusal leaves all four records and the receivable status as loaded. Every call
        // reloads the data, so the second check does not depend on the first.
        assertTrue(unWriteOff(9102L).contains("核销记录9102已成本核算"));
        assertEquals(4, recordIds().size());
        assertEquals("verified", value("ar_finarbill", "verifystatus", 7102L));
        assertTrue(unWriteOff(9103L).contains("[9103]与成本核算不匹配"));
        assertEquals(4, recordIds().size());
    }

    /** 委外采购反核销：应付核销的记录取回委外订单的核销数量，应付单回到未核销 */
    @Test
    public void omPurUnWriteOffTakesBackOrderQty() throws Exception {
        assertEquals(null, unWriteOff(9104L));
        // After undoing, the payable status reads 10, where the write-off test saw 20 for a partly
        // written-off payable.
        assertEquals(Collections.singletonList("0"), column("sctm_scpo", "billentry.verifyqty", "billentry.verifyqty"));
        assertEquals("10", value("ap_finapbill", "verifystatus", 7301L));
    }
}
