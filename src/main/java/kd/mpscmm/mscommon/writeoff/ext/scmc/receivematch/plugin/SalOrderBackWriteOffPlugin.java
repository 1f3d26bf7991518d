/*
 * Handles reversal of sales-order write-offs against receipts for one write-off type, working on
 * sm_somatch records whose entry rows link sales-order lines to receipt lines. check sends the
 * record's entries to the remote cash service as a dry-run cancellation and throws if the reply is
 * not "success". beforeWfRecordDelete then performs the real cancellation for every record in its
 * own transaction, and afterwards writes the negated amounts back to the order's receipt-plan
 * entries. buildBackSql separately prepares "subtract" SQL against the contract that each order
 * came from. getDetails builds the shared detail payload and may stamp a generated sallDetailId
 * onto an entry.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.plugin;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.mpscmm.msbd.business.helper.RecPayWriteBackHelper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.helper.CommonHelper;
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.helper.DimensionGroupHelper;
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.helper.SalOrderWriteOffHelper;
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.pojo.WriteOffResponse;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffCheckPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffPlugin;

/**
 * @ClassName SalOrderBackWriteOffPlugin
 * @Description sm_salorder累计核销处理插件[反核销]
 */

public class SalOrderBackWriteOffPlugin implements IUnWriteOffCheckPlugin, IUnWriteOffPlugin {
    private static final Log log = LogFactory.getLog(SalOrderBackWriteOffPlugin.class);

    /**
     * Limits this plugin to write-off records of the HXLB_ORDER_PLAN type.
     */
    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_ORDER_PLAN);
    }

    /**
     * Declares which sm_somatch fields must be loaded before the other callbacks run; every field
     * read later in this class is listed here, so reading a new field needs a matching entry.
     */
    @Override
    public Map<String, Set<String>> preparePropKey() {
        Map<String, Set<String>> fieldMap = new HashMap<>(4);
        fieldMap.put("sm_somatch", new HashSet<>(Arrays.asList("wfseq", "wfnumber", "entry.billid", "entry.billentryid", "entry.entryseq", "entry.billno", "entry.assbillid", "entry.assbillentryid", "entry.asscurwfamount", "entry.sallDetailId", "entry.curwfamount")));
        return fieldMap;
    }

    /**
     * Dry-run only: calls the cancelMatchValidate operation and changes nothing remotely. Any
     * reply other than a case-insensitive "success", including a null reply, ends in a
     * KDBizException carrying the helper's message.
     */
    @Override
    public boolean check(DynamicObject record) {

        DynamicObjectCollection entrys = record.getDynamicObjectCollection("entry");
        String batchNumber = record.getString("wfseq");
        String wfNumber = record.getString("wfnumber");

        List<Map<String, Object>> list = this.getDetails(entrys);
        // The batch number sent to the service is resolved from the entries together with wfseq
        // and wfnumber, rather than taken directly from wfseq.
        String checkBizNumber = DimensionGroupHelper.resolveBizNumber(entrys, batchNumber, wfNumber, "sm_salorder");
        WriteOffResponse validate = this.cancelMatchValidate(checkBizNumber, list);
        log.info("收款单取消变更校验接口返回值："+ JSON.toJSONString(validate));
        if (validate != null && "success".equalsIgnoreCase(validate.getStatus())) {
            return true;
        } else {
            String errorMsg = CommonHelper.showCalMatchFailMsg(validate);
            throw new KDBizException(errorMsg);
        }

    }

    /**
     * Cancels the match for each record, then reverses the amounts in the order's receipt plan;
     * the two stages are not in the same transaction.
     */
    @Override
    public void beforeWfRecordDelete(List<DynamicObject> records) {
        List<Map<String, Object>> params = new ArrayList<>();
        // requiresNew gives the remote cancel calls a transaction of their own, and markRollback
        // below undoes it if any record fails.
        try (TXHandle h = TX.requiresNew("SalOrderWriteOffHandler_match")) {
            try {
                for (DynamicObject recordBill : records) {
                    DynamicObjectCollection entrys = recordBill.getDynamicObjectCollection("entry");
                    String batchNumber = recordBill.getString("wfseq");
                    String wfNumber = recordBill.getString("wfnumber");

                    List<Map<String, Object>> list = this.getDetails(entrys);
                    String checkBizNumber = DimensionGroupHelper.resolveBizNumber(entrys, batchNumber, wfNumber, "sm_salorder");
                    // Records are cancelled one by one; an earlier success is followed by the
                    // failure of a later record only through the rollback in the catch blocks.
                    WriteOffResponse match = this.cancelMatch(checkBizNumber, list);
                    log.info("收款单取消变更接口返回值："+ JSON.toJSONString(match));
                    if (match != null && "success".equalsIgnoreCase(match.getStatus())) {
                        for (DynamicObject entry : entrys) {
                            Map<String, Object> param = new HashMap<>();
                            param.put("mainbillid", entry.getLong("billid"));
                            param.put("mainbillentryid", entry.getLong("billentryid"));
                            // The amount is negated so the write-back reverses what the write-off
                            // added; for example, a curwfamount of 100 is sent as -100.
                            param.put("amount", entry.getBigDecimal("curwfamount").negate());
                            param.put("settleorgid", 0L);
                            params.add(param);
                        }
                    } else {
                        String errorMsg = CommonHelper.showCalMatchFailMsg(match);
                        throw new KDBizException(errorMsg);
                    }
                }
            } catch (KDBizException e) {
                h.markRollback();
                throw e;
            } catch (Exception e) {
                log.info("SalOrderWriteOffHandler-调用出纳接口失败："+e.getMessage());
                h.markRollback();
                String errorMsg = ResManager.loadKDString("反匹配预收款失败：", "CommonHelper_2", "mpscmm-mscommon-writeoff", new Object[0]);
                throw new KDBizException(errorMsg + e.getMessage());
            }
        }

        // Runs after the transaction handle has closed, so a failure here does not roll back the
        // cancellations already made.
        try {
            log.info("SalOrderWriteOffHandler-统一事务，反核销准备分摊到物料分录");
            // All collected params are applied together to sm_salorder through its recplanentry
            // entries, with allocation down to material lines enabled.
            RecPayWriteBackHelper.writeBackAndAllocate("sm_salorder", true, "recplanentry", true, params, null);
        } catch (Exception e) {
            log.info("SalOrderWriteOffHandler-分摊到物料分录失败：" + e.getMessage());
            String errorMsg = ResManager.loadKDString("分摊失败：", "SalContractWriteOffHandler_1", "mpscmm-mscommon-writeoff", new Object[0]);
            throw new KDBizException(errorMsg + e.getMessage());
        }

        log.info("SalOrderWriteOffHandler，反核销准分摊成功");
    }

    /**
     * 方法描述:  构建反核sql
     * @param records
     * @return Map<String, Map<String, List<Object[]>>>
     */
    @Override
    public Map<String, Map<String, List<Object[]>>> buildBackSql(List<DynamicObject> records) {
        Map<String, Map<String, List<Object[]>>> sqlListMaps = new HashMap<>();
        Map<String, List<Object[]>> sqlLists = sqlListMaps.get("scm");
        if (sqlLists == null) {
            sqlLists = new HashMap<>();
        }
        log.info("SalOrderBackWriteOffHandler-准备构建反写sql-records_size："+ records.size());
        for (DynamicObject recordBill : records) {
            if (recordBill == null) {
                continue;
            }
            DynamicObjectCollection recordEntrys = recordBill.getDynamicObjectCollection("entry");
            if (recordEntrys == null || recordEntrys.isEmpty()) {
                continue;
            }
            // Only the first entry's billid is used to load the sales order, so every entry of a
            // record is treated as belonging to that order.
            Long orderID = recordEntrys.get(0).getLong("billid");
            DynamicObject order = BusinessDataServiceHelper.loadSingle(orderID, "sm_salorder");
            if (order == null) {
                continue;
            }
            DynamicObjectCollection orderEntrys = order.getDynamicObjectCollection("billentry");
            if (orderEntrys == null || orderEntrys.isEmpty()) {
                continue;
            }

            // The contract id is taken from the first order line's conbillid. When that is missing
            // or not positive, srcbillid is used instead, but only if the line's source entity is
            // conm_salcontract; otherwise the record is skipped.
            Long conbillid = orderEntrys.get(0).getLong("conbillid");
            if (conbillid == null || conbillid <= 0) {
                if ("conm_salcontract".equals(orderEntrys.get(0).getString("srcbillentity"))) {
                    conbillid = orderEntrys.get(0).getLong("srcbillid");
                    if (conbillid == null || conbillid <= 0) {
                        continue;
                    }
                } else {
                    continue;
                }
            }

            // Each entry adds its own subtract statement for the same contract; the helper returns
            // the updated map, which is reassigned so that later entries build on it.
            for (DynamicObject recordEntry : recordEntrys) {
                BigDecimal curwfamount = recordEntry.getBigDecimal("curwfamount");
                sqlLists = SalOrderWriteOffHelper.buildOrderBackSql(conbillid, curwfamount, "subtract", sqlLists);
            }
        }
        log.info("SalOrderBackWriteOffHandler-构建反写sql完毕，sqlLists_size："+ sqlLists.size());
        sqlListMaps.put("scm", sqlLists);
        return sqlListMaps;
    }


    /**
     * Maps each write-off entry to the field names the cash service expects: source* keys for the
     * order side, billId/billEntryId/matchAmt for the receipt side.
     */
    private List<Map<String, Object>> getDetails(DynamicObjectCollection entrys) {
        List<Map<String, Object>> list = new ArrayList<>();
        for(DynamicObject entry : entrys){
            Map<String,Object> map = new HashMap<>();
            map.put("sourceBillType","sm_salorder");
            Long billid = entry.getLong("billid");
            map.put("sourceBillId", billid);
            Long entryid = entry.getLong("billentryid");
            map.put("sourceBillEntryId", entryid);
            Long entrySeq = entry.getLong("entryseq");
            map.put("sourceBillEntrySeq", entrySeq);
            String billNo = entry.getString("billno");
            map.put("sourceBillNo", billNo);
            Long casbillid = entry.getLong("assbillid");
            map.put("billId", casbillid);
            Long casEntryid = entry.getLong("assbillentryid");
            map.put("billEntryId", casEntryid);
            BigDecimal cas_amount = entry.getBigDecimal("asscurwfamount");
            map.put("matchAmt",cas_amount);


            // A missing or non-positive sallDetailId is replaced by a random long and written back
            // onto the entry, so a later call on the same entry object sends the same id again.
            Long sallDetailId = entry.getLong("sallDetailId");
            if (sallDetailId == null || sallDetailId <= 0) {
                 sallDetailId = CommonHelper.getRandomLong();
                entry.set("sallDetailId",sallDetailId);
            }
            map.put("sallDetailId",sallDetailId);
            list.add(map);
        }
        return list;
    }


    /**
     * Builds the request for the validation-only operation; it differs from cancelMatch only in
     * the operate value.
     */
    private WriteOffResponse cancelMatchValidate(String batchNumber, List<Map<String, Object>> details) {
        HashMap<String,Object> map = new HashMap<>();
        map.put("details",details);
        map.put("operate","cancelMatchValidate");
        map.put("batchNumber",batchNumber);
        return dispatchService(map);
    }

    private WriteOffResponse cancelMatch(String batchNumber, List<Map<String, Object>> details) {
        HashMap<String,Object> map = new HashMap<>();
        map.put("details",details);
        map.put("operate","cancelMatch");
        map.put("batchNumber",batchNumber);
        return dispatchService(map);
    }

    /**
     * Serializes the request to JSON and calls the "operate" method of recBusinessAccountService
     * in the fi/cas service. The reply is expected to be a JSON string, which is parsed into a
     * WriteOffResponse.
     */
    private WriteOffResponse dispatchService(HashMap<String,Object> map) {
        String param = JSON.toJSONString(map);
        log.info("预收款反匹配调用收款单取消变更接口参数："+param);
        String re = (String) DispatchServiceHelper.invokeBizService("fi", "cas", "recBusinessAccountService", "operate", new Object[]{param});
        log.info("预收款反匹配调用收款单取消变更接口返回值："+ re);
        return JSON.parseObject(re, WriteOffResponse.class);
    }

}
