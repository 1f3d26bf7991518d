/*
 * Undoes the match between sales contract entries and cashier receipt entries when write-off
 * records are deleted. check turns each record's entries into detail maps and asks the receipt
 * service to validate a cancel. beforeWfRecordDelete sends the real cancel for each record, then
 * writes the negated amounts back to the contract through RecPayWriteBackHelper. Both paths use
 * getDetails and dispatchService, and any reply whose status is not "success" stops the operation
 * with a KDBizException.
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
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.mpscmm.msbd.business.helper.RecPayWriteBackHelper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.helper.CommonHelper;
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.helper.DimensionGroupHelper;
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.pojo.WriteOffResponse;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffCheckPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffPlugin;

/**
 * 合同-预收款核销 反核销调接口
 */
public class SalContractBackWriteOffPlugin implements IUnWriteOffPlugin, IUnWriteOffCheckPlugin {
    private static final Log log = LogFactory.getLog(SalContractBackWriteOffPlugin.class);

    @Override
    public Set<Long> getWriteOffTypeIds() {
        // Uses the same write-off type as SalContractWriteOffPlugin, so the match and the unmatch
        // paths both handle that one type.
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_REC_PLAN);
    }

    @Override
    public Map<String, Set<String>> preparePropKey() {

        // Lists the conm_scmatch fields that must be loaded. Every entry field read later by
        // check, beforeWfRecordDelete and getDetails is in this set, including sallDetailId, which
        // getDetails may write.
        Map<String, Set<String>> fieldMap = new HashMap<>(4);
        fieldMap.put("conm_scmatch", new HashSet<>(Arrays.asList(
                "wfseq", "wfnumber", "entry.billid", "entry.billentryid", "entry.entryseq", "entry.billno",
                "entry.assbillid", "entry.assbillentryid", "entry.asscurwfamount",
                "entry.sallDetailId", "entry.curwfamount"
        )));
        return fieldMap;
    }

    @Override
    public boolean check(DynamicObject record) {
        DynamicObjectCollection entrys = record.getDynamicObjectCollection("entry");
        String batchNumber = record.getString("wfseq");
        String wfNumber = record.getString("wfnumber");
        List<Map<String, Object>> list = getDetails(entrys);
        // The batch number is resolved from the record's entries, wfseq and wfnumber.
        // beforeWfRecordDelete repeats this call with the same inputs before it sends the cancel.
        String checkBizNumber = DimensionGroupHelper.resolveBizNumber(entrys, batchNumber, wfNumber, "conm_salcontract");
        WriteOffResponse validate = cancelMatchValidate(checkBizNumber, list);
        log.info("收款单取消变更校验接口返回值：" + JSON.toJSONString(validate));
        // A null reply, or any status other than "success", throws with the cancel failure
        // message. The case is ignored, so "SUCCESS" also passes, and the method never returns
        // false.
        if (validate == null || !"success".equalsIgnoreCase(validate.getStatus())) {
            String errorMsg = CommonHelper.showCalMatchFailMsg(validate);
            throw new KDBizException(errorMsg);
        }
        return true;
    }


    @Override
    public void beforeWfRecordDelete(List<DynamicObject> records) {

        List<Map<String, Object>> params = new ArrayList<>();
        // All records are cancelled under one handle from TX.requiresNew. params is filled here
        // but used only after the handle closes.
        try (TXHandle h = TX.requiresNew("SalContractWriteOffHandler_match")) {
            try {
                for (DynamicObject recordBill : records) {
                    DynamicObjectCollection entrys = recordBill.getDynamicObjectCollection("entry");
                    String batchNumber = recordBill.getString("wfseq");
                    String wfNumber = recordBill.getString("wfnumber");
                    List<Map<String, Object>> list = getDetails(entrys);
                    String checkBizNumber = DimensionGroupHelper.resolveBizNumber(entrys, batchNumber, wfNumber, "conm_salcontract");
                    WriteOffResponse match = cancelMatch(checkBizNumber, list);
                    log.info("收款单取消变更接口返回值：" + JSON.toJSONString(match));
                    // The first record whose cancel fails throws, which ends the loop, so later
                    // records are not sent.
                    if (match == null || !"success".equalsIgnoreCase(match.getStatus())) {
                        String errorMsg = CommonHelper.showCalMatchFailMsg(match);
                        throw new KDBizException(errorMsg);
                    }

                    // 组装反写参数：合同ID、合同分录ID、金额（反核销取负数）、结算组织ID
                    for (DynamicObject entry : entrys) {
                        Map<String, Object> param = new HashMap<>();
                        param.put("mainbillid", entry.getLong("billid"));
                        param.put("mainbillentryid", entry.getLong("billentryid"));
                        // The amount is negated so the write-back reverses it: a curwfamount of
                        // 500.00 is sent as -500.00. One param is added per entry, so a record
                        // with three entries adds three.
                        param.put("amount", entry.getBigDecimal("curwfamount").negate());
                        param.put("settleorgid", 0L);
                        params.add(param);
                    }
                }

            } catch (Exception e) {
                log.info("SalContractWriteOffHandler-调用出纳接口失败：" + e.getMessage());
                // Every exception from the loop marks the handle for rollback, including the
                // KDBizException thrown above. It is then rethrown with the localized prefix
                // followed by the original message.
                h.markRollback();
                String errorMsg = ResManager.loadKDString("反匹配预收款失败：", "CommonHelper_2", "mpscmm-mscommon-writeoff");
                throw new KDBizException(errorMsg + e.getMessage());
            }
        }

        // The write-back runs after the handle above has closed. A failure here gets its own
        // "allocation failed" prefix and does not reach markRollback.
        try {
            // 调用收款反写合同统一接口，并分摊到物料分录
            log.info("SalContractBackWriteOffHandler-统一事务，反核销准备分摊到物料分录");
            RecPayWriteBackHelper.writeBackAndAllocate("conm_salcontract", true, "payentry", true,
                    params, null);
        } catch (Exception e) {
            log.info("SalContractBackWriteOffHandler-分摊到物料分录失败：" + e.getMessage());
            String errorMsg = ResManager.loadKDString("分摊失败：", "SalContractWriteOffHandler_1", "mpscmm-mscommon-writeoff");
            throw new KDBizException(errorMsg + e.getMessage());
        }

        log.info("SalContractBackWriteOffHandler，反核销准分摊成功");
    }

    /**
     * 将数据明细对象装成入参对象
     */
    private List<Map<String, Object>> getDetails(DynamicObjectCollection entrys) {
        List<Map<String, Object>> list = new ArrayList<>();
        // Each entry becomes one map. The contract side goes under the source keys, and the
        // receipt side (assbillid, assbillentryid, asscurwfamount) goes under billId, billEntryId
        // and matchAmt.
        for (DynamicObject entry : entrys) {

            Map<String, Object> map = new HashMap<>();
            // 源单信息
            map.put("sourceBillType", "conm_salcontract");
            Long billid = entry.getLong("billid");
            map.put("sourceBillId", billid);
            Long entryid = entry.getLong("billentryid");
            map.put("sourceBillEntryId", entryid);
            Long entrySeq = entry.getLong("entryseq");
            map.put("sourceBillEntrySeq", entrySeq);
            String billNo = entry.getString("billno");
            map.put("sourceBillNo", billNo);

            // 核销信息及金额
            Long casbillid = entry.getLong("assbillid");
            map.put("billId", casbillid);
            Long casEntryid = entry.getLong("assbillentryid");
            map.put("billEntryId", casEntryid);
            BigDecimal cas_amount = entry.getBigDecimal("asscurwfamount");
            map.put("matchAmt", cas_amount);

            // 设置并增加抵销明细ID
            Long sallDetailId = entry.getLong("sallDetailId");
            // An entry without a positive sallDetailId gets a random one. That id is also set on
            // the entry, so later reads of the same object see it.
            if (null == sallDetailId || sallDetailId <= 0L) {
                sallDetailId = CommonHelper.getRandomLong();
                entry.set("sallDetailId", sallDetailId);
            }
            map.put("sallDetailId", sallDetailId);
            list.add(map);
        }

        return list;
    }

    /**
     * 收款反匹配 校验接口
     */
    private WriteOffResponse cancelMatchValidate(String batchNumber, List<Map<String, Object>> details) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("details", details);
        map.put("operate", "cancelMatchValidate");
        map.put("batchNumber", batchNumber);
        return dispatchService(map);
    }

    /**
     * 收款反匹配 操作接口
     */
    private WriteOffResponse cancelMatch(String batchNumber, List<Map<String, Object>> details) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("details", details);
        map.put("operate", "cancelMatch");
        map.put("batchNumber", batchNumber);
        return dispatchService(map);
    }

    /**
     * The details map is serialized to JSON and sent as the single argument of operate on
     * recBusinessAccountService in fi/cas. The operate key (cancelMatchValidate or cancelMatch)
     * selects the action. The returned String is parsed into a WriteOffResponse.
     */
    private WriteOffResponse dispatchService(HashMap<String, Object> map) {
        String param = JSON.toJSONString(map);
        log.info("预收款反匹配调用收款单取消变更接口参数：" + param);
        String re = (String) DispatchServiceHelper.invokeBizService("fi", "cas", "recBusinessAccountService", "operate",
                new Object[]{param});
        log.info("预收款反匹配调用收款单取消变更接口返回值：" + re);
        return JSON.parseObject(re, WriteOffResponse.class);
    }
}
