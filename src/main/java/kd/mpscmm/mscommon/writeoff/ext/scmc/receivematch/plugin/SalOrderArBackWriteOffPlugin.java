/*
 * Undoes the match between sales-order write-off records and advance receipts. check sends an
 * "unmatchvalidate" request to the remote receivable service and throws unless the reply code is
 * "0". beforeWfRecordDelete sends the real "unmatch" request in its own new transaction. After
 * that transaction closes, it posts negated write-off amounts for allocation to the order's
 * receipt-plan entry. buildBackSql hands the records to the order helper in "subtract" mode. Both
 * remote calls build their request through genServiceParam, so the validation and the real unmatch
 * carry the same details and the same unique id.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.plugin;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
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
import kd.mpscmm.msbd.business.helper.RecPayWriteBackHelper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.helper.CommonHelper;
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.helper.DimensionGroupHelper;
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.helper.SalOrderWriteOffHelper;
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.pojo.SalOrderArUnMatchDetailParam;
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.pojo.SalOrderArUnMatchParam;
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.pojo.WriteOffArResponse;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffCheckPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffPlugin;

public class SalOrderArBackWriteOffPlugin
        implements IUnWriteOffCheckPlugin,
        IUnWriteOffPlugin {

    private static final Log log = LogFactory.getLog(SalOrderArBackWriteOffPlugin.class);

    @Override
    public Set<Long> getWriteOffTypeIds() {
        // Returns the same single write-off type id as the forward matching plugin, so the two
        // plugins handle both directions of one match type.
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_QCYSKPP_ORDER);
    }

    @Override
    public Map<String, Set<String>> preparePropKey() {
        Map<String, Set<String>> fieldMap = new HashMap<>(8);
        // Lists the sm_somatch properties to load for each record, including the ones read later:
        // wfseq and wfnumber for the check number, the assist bill and entry ids for the request,
        // and the order bill id, entry id and curwfamount for allocation.
        fieldMap.put("sm_somatch", new HashSet<>(Arrays.asList("wfseq",
                "wfnumber",
                "entry.billid",
                "entry.billentryid",
                "entry.entryseq",
                "entry.billno",
                "entry.assbillid",
                "entry.assbillentryid",
                "entry.asscurwfamount",
                "entry.sallDetailId",
                "entry.curwfamount")));
        return fieldMap;
    }

    @Override
    public void check(List<DynamicObject> records) {
        // Null or empty input passes without a remote call.
        if (records == null || records.isEmpty()) {
            return;
        }
        SalOrderArUnMatchParam param = genServiceParam(records, "unmatchvalidate");

        WriteOffArResponse validate = unMatchAndValidate(param);
        // Only a non-null reply whose code equals "0", ignoring case, passes; any other code, or a
        // null reply, ends in the exception below.
        if (validate != null && "0".equalsIgnoreCase(validate.getCode())) {
            return;
        }
        throw new KDBizException(CommonHelper.getErrorMsg(validate));
    }

    @Override
    public void beforeWfRecordDelete(List<DynamicObject> records) {
        SalOrderArUnMatchParam param = genServiceParam(records, "unmatch");
        // Builds one allocation row per record entry, keyed by the order bill id and order entry
        // id. The amount is negated, so a write-off of 100 posts -100 and reduces what the match
        // allocated; settleorgid is fixed at 0.
        List<Map<String, Object>> divideParams = new ArrayList<>();
        for (DynamicObject recordBill : records) {
            DynamicObjectCollection entrys = recordBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                Map<String, Object> divideParam = new HashMap<>();
                divideParam.put("mainbillid", entry.getLong("billid"));
                divideParam.put("mainbillentryid", entry.getLong("billentryid"));
                divideParam.put("amount", entry.getBigDecimal("curwfamount").negate());
                divideParam.put("settleorgid", 0L);
                divideParams.add(divideParam);
            }
        }

        // The unmatch call runs in a separate new transaction that is marked for rollback on any
        // failure, so its work rolls back apart from the surrounding transaction.
        try (TXHandle h = TX.requiresNew("SalOrderArBackWriteOffHandler_match")) {
            try {
                WriteOffArResponse unMatch = unMatchAndValidate(param);
                if (unMatch == null || !"0".equalsIgnoreCase(unMatch.getCode())) {
                    throw new KDBizException(CommonHelper.getErrorMsg(unMatch));
                }
            } catch (KDBizException e) {
                log.info("SalOrderArBackWriteOffHandler-调用出纳接口失败：" + e.getMessage());
                h.markRollback();
                throw e;
            } catch (Exception e) {
                log.info("SalOrderArBackWriteOffHandler-调用出纳接口失败：" + e.getMessage());
                h.markRollback();
                String errorMsg = ResManager.loadKDString("反匹配预收款失败：", "CommonHelper_2", "mpscmm-mscommon-writeoff");
                throw new KDBizException(errorMsg + e.getMessage());
            }
        }
        // Allocation runs only after the remote unmatch has succeeded, and any failure here is
        // rethrown with the localized allocation-failure prefix.
        try {
            log.info("SalOrderWriteOfSalOrderArHandler-统一事务，反核销准备分摊到物料分录");
            RecPayWriteBackHelper.writeBackAndAllocate("sm_salorder", true, "recplanentry", true, divideParams, null);
        } catch (Exception e) {
            log.info("SalOrderWriteOfSalOrderArHandler-分摊到物料分录失败：" + e.getMessage());
            String errorMsg = ResManager.loadKDString("分摊失败：", "SalContractWriteOffHandler_1", "mpscmm-mscommon-writeoff");
            throw new KDBizException(errorMsg + e.getMessage());
        }

        log.info("SalOrderWriteOfSalOrderArHandler，反核销准分摊成功");
    }

    @Override
    public Map<String, Map<String, List<Object[]>>> buildBackSql(List<DynamicObject> records) {
        log.info("SalOrderArBackWriteOffPlugin-准备构建反写sql-records_size：" + records.size());
        // "subtract" reverses the amounts that the forward plugin wrote back in "add" mode.
        Map<String, Map<String, List<Object[]>>> sqlListMaps = SalOrderWriteOffHelper.buildOrderBackSql(records, "subtract");

        log.info("SalOrderArBackWriteOffPlugin-构建反写sql完毕，sqlLists_size：" + sqlListMaps.get("scm").size());
        return sqlListMaps;
    }

    /**
     * Adds one detail per record entry, carrying only the assist bill id and assist entry id. Each
     * record also adds one check number, resolved from its entries, wfseq and wfnumber. The
     * numbers are sorted before hashing, so the same records give the same unique id in any order:
     * ["B2","A1"] and ["A1","B2"] both hash as ["A1","B2"]. The operate string selects validation
     * or the real unmatch.
     */
    private SalOrderArUnMatchParam genServiceParam(List<DynamicObject> records, String operate) {
        SalOrderArUnMatchParam param = new SalOrderArUnMatchParam();
        // 预收单、订单分录id
        List<SalOrderArUnMatchDetailParam> detailParams = new ArrayList<>(8);
        List<String> batchNoList = new ArrayList<>(8);
        for (DynamicObject record : records) {
            String batchNumber = record.getString("wfseq");
            String wfNumber = record.getString("wfnumber");
            DynamicObjectCollection entrys = record.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                SalOrderArUnMatchDetailParam detailParam = new SalOrderArUnMatchDetailParam();
                Long arBillId = entry.getLong("assbillid");
                detailParam.setBillId(arBillId);
                Long arEntryId = entry.getLong("assbillentryid");
                detailParam.setBillEntryId(arEntryId);
                detailParams.add(detailParam);
            }

            // 根据维度组合解析校验编号
            String checkBizNumber = DimensionGroupHelper.resolveBizNumber(entrys, batchNumber, wfNumber, "sm_salorder");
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
     * Serializes the request to JSON. Passes it as the only argument to "execute" on
     * SalOrderUnMatchArReceiveService in the fi/ar service through the dispatch helper. Parses the
     * string reply into a WriteOffArResponse.
     */
    private WriteOffArResponse unMatchAndValidate(SalOrderArUnMatchParam param) {
        //通过invokeBizService执行期初预收单反匹配
        String paramString = JSON.toJSONString(param);
        log.info("预收款反匹配调用期初预收接口参数：" + paramString);
        String response = (String) DispatchServiceHelper.invokeBizService("fi", "ar", "SalOrderUnMatchArReceiveService", "execute", new Object[]{paramString});
        log.info("预收款反匹配调用期初预收接口返回值：" + response);

        return JSON.parseObject(response, WriteOffArResponse.class);
    }
}
