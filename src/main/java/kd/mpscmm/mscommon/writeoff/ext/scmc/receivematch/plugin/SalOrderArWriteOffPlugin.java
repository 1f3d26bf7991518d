/*
 * Matches sales-order write-off records against advance receipts and writes the match back.
 * batchCheck sends a "matchvalidate" request to the remote receivable service and throws unless
 * the reply code is "0". afterWfRecordStrategy sends the real "match" request in a new
 * transaction. It then copies the new receipt entry ids from the reply onto the record entries,
 * saves the records and allocates positive write-off amounts to the order's receipt-plan entry.
 * buildBackSql uses the order helper in "add" mode, the reverse of the "subtract" mode used on
 * undo. getMainEntity also names the entity that receives the allocation.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.plugin;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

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
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.helper.SalOrderWriteOffHelper;
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.pojo.SalOrderArMatchDetailParam;
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.pojo.SalOrderArMatchParam;
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.pojo.WriteOffArResponse;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffCheckPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;

public class SalOrderArWriteOffPlugin extends AbstractDimensionGroupWriteOffPlugin implements IWriteOffCheckPlugin,
        IWriteOffPlugin {

    private static final Log log = LogFactory.getLog(SalOrderArWriteOffPlugin.class);

    @Override
    public Set<Long> getWriteOffTypeIds() {
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_QCYSKPP_ORDER);
    }

    @Override
    public boolean batchCheck(List<DynamicObject> records) {
        // Null or empty input counts as passing and makes no remote call.
        if (records == null || records.isEmpty()) {
            return true;
        }
        SalOrderArMatchParam param = genServiceParam(records, "matchvalidate");
        WriteOffArResponse validate = matchAndValidate(param);
        // Only a non-null reply whose code equals "0", ignoring case, returns true; in every other
        // case the method throws rather than returning false.
        if (validate != null && "0".equalsIgnoreCase(validate.getCode())) {
            return true;
        }
        throw new KDBizException(CommonHelper.getErrorMsg(validate));
    }

    @Override
    public void afterWfRecordStrategy(List<DynamicObject> records) {

        // The match call and the entry-id update share a new transaction. Any exception there,
        // including a non-"0" reply, marks it for rollback and is rethrown with the localized
        // match-failure prefix, so even service messages get the prefix. The undo plugin instead
        // rethrows KDBizException as is.
        try (TXHandle h = TX.requiresNew("SalOrderArWriteOffPlugin_match")) {
            try {
                SalOrderArMatchParam param = genServiceParam(records, "match");
                WriteOffArResponse match = matchAndValidate(param);
                if (match == null || !"0".equalsIgnoreCase(match.getCode())) {
                    throw new KDBizException(CommonHelper.getErrorMsg(match));
                }
                // Must run before the save below, because it changes assbillentryid only on the
                // in-memory entries.
                updateArBillEntryId(records, match);
            } catch (Exception e) {
                log.info("SalOrderArWriteOffPlugin-调用出纳接口失败：" + e.getMessage());
                h.markRollback();
                String errorMsg = ResManager.loadKDString("匹配失败：", "CommonHelper_0", "mpscmm-mscommon-writeoff");
                throw new KDBizException(errorMsg + e.getMessage());
            }
        }

        // 收款计划信息
        List<Map<String, Object>> divideParams = new ArrayList<>();
        for (DynamicObject recordBill : records) {
            DynamicObjectCollection entrys = recordBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                Map<String, Object> divideParam = new HashMap<>();
                divideParam.put("mainbillid", entry.getLong("billid"));
                divideParam.put("mainbillentryid", entry.getLong("billentryid"));
                divideParam.put("amount", entry.getBigDecimal("curwfamount"));
                divideParam.put("settleorgid", 0L);
                divideParams.add(divideParam);
            }
        }

        // 更新WriteOffRecord
        log.info("SalOrderArWriteOffPlugin，准备更新匹配记录");
        try {
            // Saves the records with their updated assist entry ids. The save and the allocation
            // share one try, so a failure in either is reported with the localized "failed to
            // update match record" prefix.
            SaveServiceHelper.update(records.toArray(new DynamicObject[records.size()]));
            log.info("SalOrderWriteOffHandler-准备分摊到物料分录");
            RecPayWriteBackHelper.writeBackAndAllocate(getMainEntity(), true, "recplanentry", true, divideParams, null);

        } catch (Exception e) {
            log.info("SalOrderArWriteOffPlugin-更新匹配记录失败：" + e.getMessage());
            String errorMsg = ResManager.loadKDString("更新匹配记录失败：", "SalContractWriteOffHandler_0", "mpscmm-mscommon-writeoff");
            throw new KDBizException(errorMsg + e.getMessage());
        }
        log.info("SalOrderArWriteOffPlugin，更新匹配记录成功");
    }

    @Override
    public Map<String, Map<String, List<Object[]>>> buildBackSql(List<DynamicObject> records) {
        log.info("SalOrderArWriteOffPlugin-准备构建反写sql-records_size：" + records.size());
        // "add" applies the matched amounts; undo reverses them with "subtract".
        Map<String, Map<String, List<Object[]>>> sqlListMaps = SalOrderWriteOffHelper.buildOrderBackSql(records, "add");

        log.info("SalOrderArWriteOffPlugin-构建反写sql完毕，sqlLists_size：" + sqlListMaps.get("scm").size());
        return sqlListMaps;
    }

    /**
     * Indexes entries by the four ids joined as text. The leading "" makes the first plus a string
     * join rather than a long addition, so ids 12, 3, 45 and 6 give "123456", not 66. The reply
     * details are looked up with the same key.
     */
    private void updateArBillEntryId(List<DynamicObject> records, WriteOffArResponse match) {
        HashMap<String, DynamicObject> entryMap = new HashMap<>(8);
        for (DynamicObject recordBill : records) {
            for (DynamicObject entry : recordBill.getDynamicObjectCollection("entry")) {
                entryMap.put(entry.getLong("billid") + "" + entry.getLong("billentryid") + entry.getLong("assbillid") + entry.getLong("assbillentryid"), entry);
            }
        }

        // Skips reply details that have any null id, logging an error. Also skips details with no
        // matching entry. For the rest, only the assist entry id is replaced by the new one; the
        // assist bill id stays as it was.
        for (WriteOffArResponse.Detail detail : match.getData()) {
            Long sourceOrderBillId = detail.getSourceBillId();
            Long sourceOrderBillEntryId = detail.getSourceBillEntryId();
            Long oldArBillId = detail.getOldBillId();
            Long oldArBillEntryId = detail.getOldBillEntryId();
            Long newArBillEntryId = detail.getNewBillEntryId();
            if (!CommonHelper.notNull(sourceOrderBillId, sourceOrderBillEntryId, oldArBillId, oldArBillEntryId, newArBillEntryId)) {
                log.error("期初预收匹配，返回参数中包含null值");
                continue;
            }
            DynamicObject entry = entryMap.get(sourceOrderBillId + "" + sourceOrderBillEntryId + oldArBillId + oldArBillEntryId);
            if (entry == null) {
                continue;
            }
            entry.set("assbillentryid", newArBillEntryId);
        }
    }

    /**
     * Each detail carries the assist bill and entry ids plus the source order type, bill id, entry
     * id, entry sequence and bill number. The match amount is taken from asscurwfamount, the
     * assist-side amount, not from curwfamount. The unique id is the SHA of the sorted check
     * numbers, built the same way as on undo.
     */
    private SalOrderArMatchParam genServiceParam(List<DynamicObject> records, String operate) {
        SalOrderArMatchParam param = new SalOrderArMatchParam();
        List<SalOrderArMatchDetailParam> detailParams = new ArrayList<>(8);
        List<String> batchNoList = new ArrayList<>(8);
        for (DynamicObject record : records) {
            String batchNumber = record.getString("wfseq");
            String wfNumber = record.getString("wfnumber");
            DynamicObjectCollection entrys = record.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                SalOrderArMatchDetailParam detailParam = new SalOrderArMatchDetailParam();
                Long arBillId = entry.getLong("assbillid");
                detailParam.setBillId(arBillId);
                Long arEntryId = entry.getLong("assbillentryid");
                detailParam.setBillEntryId(arEntryId);
                detailParam.setSourceBillType("sm_salorder");
                Long billId = entry.getLong("billid");
                detailParam.setSourceBillId(billId);
                Long entryId = entry.getLong("billentryid");
                detailParam.setSourceBillEntryId(entryId);
                Long entrySeq = entry.getLong("entryseq");
                detailParam.setSourceBillEntrySeq(entrySeq);
                String billNo = entry.getString("billno");
                detailParam.setSourceBillNo(billNo);
                BigDecimal arAmount = entry.getBigDecimal("asscurwfamount");
                detailParam.setMatchAmt(arAmount);

                detailParams.add(detailParam);
            }

            // 根据维度组合解析校验编号
            String checkBizNumber = DimensionGroupHelper.resolveBizNumber(entrys, batchNumber, wfNumber,
                    "sm_salorder");
            batchNoList.add(checkBizNumber);
        }
        param.setDetails(detailParams);

        //操作唯一标识，对本次操作记录的batchnumber列表排序后通过SHA计算而生
        batchNoList = batchNoList.stream().sorted().collect(Collectors.toList());
        String uniqueId = CommonHelper.calculateObjectSHA(batchNoList);
        param.setUniqueId(uniqueId);
        param.setOperate(operate);
        return param;
    }

    /**
     * Sends the JSON request to "execute" on SalOrderMatchArReceiveService in the fi/ar service
     * and parses the string reply into a WriteOffArResponse.
     */
    private WriteOffArResponse matchAndValidate(SalOrderArMatchParam param) {
        //通过invokeBizService执行期初预收单核销信息
        String paramString = JSON.toJSONString(param);
        log.info("预收款匹配调用期初预收接口参数：" + paramString);
        String response = (String) DispatchServiceHelper.invokeBizService("fi", "ar", "SalOrderMatchArReceiveService",
                "execute", new Object[]{paramString});
        log.info("预收款匹配调用期初预收接口返回值：" + response);

        return JSON.parseObject(response, WriteOffArResponse.class);
    }

    @Override
    protected String getMainEntity() {
        return "sm_salorder";
    }

    @Override
    protected String getAssistEntity() {
        return "ar_receivedbill";
    }
}
