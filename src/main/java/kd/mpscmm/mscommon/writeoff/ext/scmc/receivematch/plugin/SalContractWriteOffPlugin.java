/*
 * Matches sales contract entries to cashier receipt entries after write-off records are produced,
 * then writes the matched amounts back to the contract. The inherited beforeWriteOff first groups
 * queued entries, using conm_salcontract and cas_recbill as main and assist entities. check builds
 * per-entry detail maps and asks the receipt service to validate the match. afterWfRecordStrategy
 * sends the real match for each record, copies the new receipt entry ids from each reply onto the
 * record entries, saves the records and calls RecPayWriteBackHelper with the contract amounts. A
 * reply whose status is not "success" stops the operation with a KDBizException.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.plugin;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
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
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.business.helper.RecPayWriteBackHelper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.helper.CommonHelper;
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.helper.DimensionGroupHelper;
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.pojo.WriteOffResponse;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffCheckPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;

/**
 * 合同核销 匹配调接口
 */
public class SalContractWriteOffPlugin extends AbstractDimensionGroupWriteOffPlugin implements IWriteOffPlugin, IWriteOffCheckPlugin {
    private static final Log log = LogFactory.getLog(SalContractWriteOffPlugin.class);

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_REC_PLAN);
    }

    @Override
    public boolean check(DynamicObject recordBill) {
        DynamicObjectCollection entrys = recordBill.getDynamicObjectCollection("entry");
        String batchNumber = recordBill.getString("wfseq");
        String wfNumber = recordBill.getString("wfnumber");
        List<Map<String, Object>> list = getDetails(entrys);
        // getMainEntity supplies conm_salcontract, the same literal that
        // SalContractBackWriteOffPlugin passes directly.
        String checkBizNumber = DimensionGroupHelper.resolveBizNumber(entrys, batchNumber, wfNumber, getMainEntity());
        WriteOffResponse validate = matchValidate(checkBizNumber, list);
        log.info("收款单变更校验接口返回值：" + JSON.toJSONString(validate));
        // A null reply, or a status other than "success" (case ignored), throws with the match
        // failure message, so the method never returns false.
        if (validate == null || !"success".equalsIgnoreCase(validate.getStatus())) {
            String errorMsg = CommonHelper.showMatchFailMsg(validate);
            throw new KDBizException(errorMsg);
        }
        return true;
    }

    @Override
    public void afterWfRecordStrategy(List<DynamicObject> records) {

        List<Map<String, Object>> params = new ArrayList<>();
        // All records are matched under one handle from TX.requiresNew. Any exception marks the
        // handle for rollback and is rethrown with the localized match-failure prefix.
        try (TXHandle h = TX.requiresNew("SalContractWriteOffHandler_match")) {
            try {
                for (DynamicObject recordBill : records) {
                    DynamicObjectCollection entrys = recordBill.getDynamicObjectCollection("entry");
                    String batchNumber = recordBill.getString("wfseq");
                    String wfNumber = recordBill.getString("wfnumber");
                    List<Map<String, Object>> list = getDetails(entrys);
                    String matchBizNumber = DimensionGroupHelper.resolveBizNumber(entrys, batchNumber, wfNumber, getMainEntity());
                    WriteOffResponse match = match(matchBizNumber, list);
                    log.info("收款单变更接口返回值：" + JSON.toJSONString(match));
                    // On success the reply's new receipt entry ids are copied onto this record's
                    // entries before the params are built. A failed reply throws and stops the
                    // loop at this record.
                    if (match != null && "success".equalsIgnoreCase(match.getStatus())) {
                        // 用接口返回的新收款单分录ID更新匹配记录
                        updateCasBillEntryId(recordBill, match);
                    } else {
                        String errorMsg = CommonHelper.showMatchFailMsg(match);
                        throw new KDBizException(errorMsg);
                    }

                    // 组装反写参数：合同ID、合同分录ID、金额、结算组织ID
                    for (DynamicObject entry : entrys) {
                        Map<String, Object> param = new HashMap<>();
                        param.put("mainbillid", entry.getLong("billid"));
                        param.put("mainbillentryid", entry.getLong("billentryid"));
                        // Unlike the cancel path, the amount is sent as it is: a curwfamount of
                        // 500.00 writes back 500.00. One param is added per entry.
                        param.put("amount", entry.getBigDecimal("curwfamount"));
                        param.put("settleorgid", 0L);
                        params.add(param);
                    }
                }

            } catch (Exception e) {
                log.info("SalContractWriteOffHandler-调用出纳接口失败：" + e.getMessage());
                h.markRollback();
                String errorMsg = ResManager.loadKDString("匹配失败：", "CommonHelper_0", "mpscmm-mscommon-writeoff");
                throw new KDBizException(errorMsg + e.getMessage());
            }
        }

        // Saving runs after the handle has closed. It persists both the assbillentryid values set
        // by updateCasBillEntryId and any sallDetailId assigned in getDetails.
        log.info("SalContractWriteOffHandler-开启事务，准备更新匹配记录");
        try {
            //更新匹配记录
            SaveServiceHelper.update(records.toArray(new DynamicObject[records.size()]));

            log.info("SalContractWriteOffHandler-准备分摊到物料分录");
            // This runs only when the save succeeded. A failure in either step is reported with
            // the same update-failure prefix.
            RecPayWriteBackHelper.writeBackAndAllocate(getMainEntity(), true, "payentry",
                    true, params, null);
        } catch (Exception e) {
            log.info("SalContractWriteOffHandler-更新匹配记录失败：" + e.getMessage());
            String errorMsg = ResManager.loadKDString("更新匹配记录失败：", "SalContractWriteOffHandler_0", "mpscmm-mscommon-writeoff");
            throw new KDBizException(errorMsg + e.getMessage());
        }

        log.info("SalContractWriteOffHandler，更新匹配记录完毕");
    }

    /**
     * 用接口返回的新收款单分录ID更新匹配记录分录
     */
    private void updateCasBillEntryId(DynamicObject recordBill, WriteOffResponse match) {
        // 使用组合键: sourceBillId(合同ID) + sourceBillEntryId(合同分录ID) + billId(收款单ID) + billEntryId(收款单分录ID)
        HashMap<String, DynamicObject> entryMap = new HashMap<>();
        // Entries are keyed by contract id, contract entry id, receipt id and receipt entry id
        // joined as decimal strings with no separator: 10, 2, 30 and 4 give "102304". A later
        // entry with the same key replaces an earlier one.
        for (DynamicObject entry : recordBill.getDynamicObjectCollection("entry")) {
            entryMap.put("" + entry.getLong("billid") + entry.getLong("billentryid") + entry.getLong("assbillid") + entry.getLong("assbillentryid"), entry);
        }

        List<WriteOffResponse.Detail> details = match.getDetails();
        for (WriteOffResponse.Detail detail : details) {
            // 合同信息作为源单信息
            Long sourceContractBillId = detail.getSourceBillId();
            Long sourceContractBillEntryId = detail.getSourceBillEntryId();
            // 收款单信息
            Long oldCasBillId = detail.getBillId();
            Long oldCasBillEntryId = detail.getBillEntryId();
            Long newCasBillEntryId = detail.getNewBillEntryId();

            // A detail is applied only when all five ids are present. Otherwise it is logged as an
            // error and skipped, and the match still counts as successful.
            if (CommonHelper.notNull(sourceContractBillId, sourceContractBillEntryId, oldCasBillId, oldCasBillEntryId, newCasBillEntryId)) {
                DynamicObject entry = entryMap.get("" + sourceContractBillId + sourceContractBillEntryId + oldCasBillId + oldCasBillEntryId);
                // A detail whose key matches no entry on this record is ignored.
                if (entry != null) {
                    entry.set("assbillentryid", newCasBillEntryId);
                }
            } else {
                log.error("收款单匹配，返回参数中包含null值");
            }
        }
    }

    /**
     * 将数据明细对象装成入参对象
     */
    private List<Map<String, Object>> getDetails(DynamicObjectCollection entrys) {
        List<Map<String, Object>> list = new ArrayList<>();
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

            // 匹配信息及金额
            Long casbillid = entry.getLong("assbillid");
            map.put("billId", casbillid);
            Long casEntryid = entry.getLong("assbillentryid");
            map.put("billEntryId", casEntryid);
            BigDecimal cas_amount = entry.getBigDecimal("asscurwfamount");
            map.put("matchAmt", cas_amount);

            // 设置并增加抵销明细ID，优先取分录主键
            Long sallDetailId = entry.getLong("sallDetailId");
            // A missing or non-positive sallDetailId is replaced by the entry's primary key when
            // that key is a positive Long, so pk 1001 gives sallDetailId 1001. Only an entry
            // without such a key falls back to a random id.
            if (null == sallDetailId || sallDetailId <= 0L) {
                if (entry.getPkValue() != null && (Long) entry.getPkValue() > 0L) {
                    sallDetailId = (Long) entry.getPkValue();
                } else {
                    sallDetailId = CommonHelper.getRandomLong();
                }
                entry.set("sallDetailId", sallDetailId);
            }
            map.put("sallDetailId", sallDetailId);
            list.add(map);
        }

        return list;
    }

    /**
     * 收款匹配 校验接口
     */
    private WriteOffResponse matchValidate(String batchNumber, List<Map<String, Object>> details) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("details", details);
        map.put("operate", "matchValidate");
        map.put("batchNumber", batchNumber);
        return dispatchService(map);
    }

    /**
     * 收款匹配 操作接口
     */
    private WriteOffResponse match(String batchNumber, List<Map<String, Object>> details) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("details", details);
        map.put("operate", "match");
        map.put("batchNumber", batchNumber);
        return dispatchService(map);
    }


    /**
     * Serializes the map to JSON and calls operate on recBusinessAccountService in fi/cas, with
     * the operate key (matchValidate or match) choosing the action. The String reply is parsed
     * into a WriteOffResponse.
     */
    private WriteOffResponse dispatchService(HashMap<String, Object> map) {
        String param = JSON.toJSONString(map);
        log.info("预收款匹配调用收款单变更接口参数：" + param);
        String re = (String) DispatchServiceHelper.invokeBizService("fi", "cas", "recBusinessAccountService", "operate",
                new Object[]{param});
        log.info("预收款匹配调用收款单变更接口返回值：" + re);
        return JSON.parseObject(re, WriteOffResponse.class);
    }

    @Override
    protected String getMainEntity() {
        // This main entity is used for grouping, for batch number resolution and for the
        // write-back.
        return "conm_salcontract";
    }

    @Override
    protected String getAssistEntity() {
        // This assist entity is used only by the inherited grouping step.
        return "cas_recbill";
    }
}
