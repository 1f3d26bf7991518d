/*
 * Matches sales order entries against cash receipt entries for advance receipts through a remote
 * receipt service. check sends a record's entries with operate "matchValidate" and throws unless
 * the reply reports success. afterWfRecordStrategy sends the same kind of detail list with operate
 * "match" inside a new transaction, copies the new receipt entry ids from the reply back onto the
 * record entries, and afterwards saves the records and allocates the amounts to the order's
 * "recplanentry". buildBackSql works on its own, collecting write-back SQL under the "scm" key for
 * the contract each order comes from. getDetails also fills in a missing sallDetailId on each
 * entry, and that value is saved with the record.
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.business.helper.RecPayWriteBackHelper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.helper.CommonHelper;
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.helper.DimensionGroupHelper;
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.helper.SalOrderWriteOffHelper;
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.pojo.WriteOffResponse;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffCheckPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;

/**
 * 销售订单（sm_salorder）与收款单（cas_recbill）的预收款匹配核销插件
 * **/
public class SalOrderWriteOffPlugin extends AbstractDimensionGroupWriteOffPlugin implements IWriteOffCheckPlugin, IWriteOffPlugin {

    private static final Log log = LogFactory.getLog(SalOrderWriteOffPlugin.class);

    /**支持的核销类型*/
    @Override
    public Set<Long> getWriteOffTypeIds() {
        // Only the order-plan write-off type is handled by this plugin.
        return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_ORDER_PLAN);
    }

    /**
     * Fails by throwing, never by returning false. A null reply counts as a failure, as does any
     * status other than "success" (case ignored).
     */
    @Override
    public boolean check(DynamicObject recordBill) {
        DynamicObjectCollection entrys = recordBill.getDynamicObjectCollection("entry");
        String batchNumber = recordBill.getString("wfseq");
        String wfNumber = recordBill.getString("wfnumber");
        List<Map<String,Object>>  list = getDetails(entrys);
        String checkBizNumber = DimensionGroupHelper.resolveBizNumber(entrys, batchNumber, wfNumber, this.getMainEntity());
        WriteOffResponse validate = matchValidate(checkBizNumber, list);
        log.info("收款单变更校验接口返回值：" + JSON.toJSONString(validate));
        if (validate == null || !"success".equalsIgnoreCase(validate.getStatus())) {
            String errorMsg = CommonHelper.showMatchFailMsg(validate);
            throw new KDBizException(errorMsg);
        }
        return true;
    }

    /**在新事务中调用收款单匹配接口，再更新匹配记录并分摊到物料分录*/
    @Override
    public void afterWfRecordStrategy(List<DynamicObject> records) {
        // Filled inside the transaction but used only after it closes, so allocation runs only
        // when every record in the batch matched.
        List<Map<String, Object>> params = new ArrayList<>();
        // requiresNew isolates the match step. Any exception in the loop, including the failure
        // thrown for a non-success status, marks the transaction for rollback and is thrown again
        // with the "匹配失败：" prefix, so one bad record stops the whole batch.
        try (TXHandle h = TX.requiresNew("SalOrderWriteOffHandler_match")) {
            try {
                for (DynamicObject recordBill : records) {
                    DynamicObjectCollection entrys = recordBill.getDynamicObjectCollection("entry");
                    String batchNumber = recordBill.getString("wfseq");
                    String wfNumber  = recordBill.getString("wfnumber");
                    List<Map<String, Object>> list = this.getDetails(entrys);
                    String matchBizNumber = DimensionGroupHelper.resolveBizNumber(entrys, batchNumber, wfNumber, this.getMainEntity());
                    WriteOffResponse match = match(matchBizNumber, list);
                    log.info("收款单变更接口返回值：" + JSON.toJSONString(match));
                    if (match == null || !"success".equalsIgnoreCase(match.getStatus())) {
                        String errorMsg = CommonHelper.showMatchFailMsg(match);
                        throw new KDBizException(errorMsg);
                    }
                    // Has to follow a successful match, because the reply holds the new receipt
                    // entry ids that replace assbillentryid before the save below.
                    this.updateCasBillEntryId(recordBill, match);
                    for (DynamicObject entry : entrys) {
                        Map<String, Object> param = new HashMap<>();
                        param.put("mainbillid", entry.getLong("billid"));
                        param.put("mainbillentryid", entry.getLong("billentryid"));
                        param.put("amount", entry.getBigDecimal("curwfamount"));
                        // The settlement organisation id is always sent as 0.
                        param.put("settleorgid", 0L);
                        params.add(param);
                    }
                }
            } catch (Exception e) {
                log.info("SalOrderWriteOffHandler-调用出纳接口失败：" + e.getMessage());
                h.markRollback();
                String errorMsg = ResManager.loadKDString("匹配失败：", "CommonHelper_0", "mpscmm-mscommon-writeoff", new Object[0]);
                throw new KDBizException(errorMsg + e.getMessage());
            }
        }

        log.info("SalOrderWriteOffHandler-准备更新匹配记录");
        // Runs after the new transaction has closed, so an exception here cannot mark it for
        // rollback. It is reported with its own message prefix instead.
        try {
            SaveServiceHelper.update(records.toArray(new DynamicObject[records.size()]));
            log.info("SalOrderWriteOffHandler-准备分摊到物料分录");
            // The params list holds one entry per record entry: order id, order entry id and
            // curwfamount.
            RecPayWriteBackHelper.writeBackAndAllocate(this.getMainEntity(), true, "recplanentry", true, params, null);
        } catch (Exception e) {
            log.info("SalOrderWriteOffHandler-更新匹配记录失败：" + e.getMessage());
            String errorMsg = ResManager.loadKDString("更新匹配记录失败：", "SalContractWriteOffHandler_0", "mpscmm-mscommon-writeoff", new Object[0]);
            throw new KDBizException(errorMsg + e.getMessage());
        }
        log.info("SalOrderWriteOffHandler，更新匹配记录成功");
        log.info("SalOrderWriteOffHandler，分摊成功");
    }

    /**构建核心数据反写sql*/
    @Override
    public Map<String, Map<String, List<Object[]>>> buildBackSql(List<DynamicObject> records) {
        // The outer map is new, so the get below returns null and the work starts from an empty
        // inner map.
        Map<String, Map<String, List<Object[]>>> sqlListMaps = new HashMap<>();
        Map<String, List<Object[]>> sqlLists = sqlListMaps.get("scm");
        if (sqlLists == null) {
            sqlLists = new HashMap<>();
        }
        log.info("SalOrderWriteOffHandler-准备构建反写sql-records_size：" + records.size());
        for (DynamicObject recordBill : records) {
            if (recordBill == null) {
                continue;
            }
            DynamicObjectCollection recordEntrys = recordBill.getDynamicObjectCollection("entry");
            if (recordEntrys == null || recordEntrys.isEmpty()) {
                continue;
            }

            // The whole record is tied to the order of its first entry, so all entries are
            // expected to share one order.
            Long orderID = recordEntrys.get(0).getLong("billid");
            DynamicObject order = BusinessDataServiceHelper.loadSingle(orderID, "sm_salorder");
            if (order == null) {
                continue;
            }
            DynamicObjectCollection orderEntrys = order.getDynamicObjectCollection("billentry");
            if (orderEntrys == null || orderEntrys.isEmpty()) {
                continue;
            }
            // The contract id comes from the first order entry's conbillid. If that is missing or
            // not positive, srcbillid is used only when srcbillentity is "conm_salcontract".
            // Example: conbillid 0, source "conm_salcontract", srcbillid 1001 gives 1001. Records
            // without a positive id are skipped.
            Long conbillid = orderEntrys.get(0).getLong("conbillid");
            if (conbillid == null || conbillid <= 0L) {
                if (!"conm_salcontract".equals(orderEntrys.get(0).getString("srcbillentity"))) {
                    continue;
                }
                conbillid = orderEntrys.get(0).getLong("srcbillid");
                if (conbillid == null || conbillid <= 0L) {
                    continue;
                }
            }
            for (DynamicObject recordEntry : recordEntrys) {
                BigDecimal curwfamount = recordEntry.getBigDecimal("curwfamount");
                // Each record entry adds its curwfamount to that contract. The helper returns the
                // map it fills, so the result is assigned back to keep accumulating.
                sqlLists = SalOrderWriteOffHelper.buildOrderBackSql(conbillid, curwfamount, "add", sqlLists);
            }
        }
        log.info("SalOrderWriteOffHandler-构建反写sql完毕，sqlLists_size：" + sqlLists.size());
        sqlListMaps.put("scm", sqlLists);
        return sqlListMaps;
    }

    /**根据返回值更新核销记录分录中的收款单分录ID字段*/
    private void updateCasBillEntryId(DynamicObject recordBill, WriteOffResponse match) {
        // The key joins the four ids as decimal text with no separator. For example, ids 10, 20,
        // 30, 40 give "10203040". If two entries share a key, the later one wins.
        HashMap<String, DynamicObject> entryMap = new HashMap<>();
        for (DynamicObject entry : recordBill.getDynamicObjectCollection("entry")) {
            entryMap.put("" + entry.getLong("billid") + entry.getLong("billentryid") + entry.getLong("assbillid") + entry.getLong("assbillentryid"), entry);
        }
        List<WriteOffResponse.Detail> details = match.getDetails();
        for (WriteOffResponse.Detail detail : details) {
            Long sourceOrderBillId = detail.getSourceBillId();
            Long sourceOrderBillEntryId = detail.getSourceBillEntryId();
            Long oldCasBillId = detail.getBillId();
            Long oldCasBillEntryId = detail.getBillEntryId();
            Long newCasBillEntryId = detail.getNewBillEntryId();
            // A reply detail is used only when all five ids are present; otherwise it is logged
            // and skipped.
            if (!CommonHelper.notNull(sourceOrderBillId, sourceOrderBillEntryId, oldCasBillId, oldCasBillEntryId, newCasBillEntryId)) {
                log.error("收款单匹配，返回参数中包含null值");
                continue;
            }
            // The reply's source ids line up with billid/billentryid and its old receipt ids with
            // assbillid/assbillentryid, so the key is built in the same order. If no entry
            // matches, nothing changes.
            DynamicObject entry = entryMap.get("" + sourceOrderBillId + sourceOrderBillEntryId + oldCasBillId + oldCasBillEntryId);
            if (entry != null) {
                entry.set("assbillentryid", newCasBillEntryId);
            }
        }
    }

    /**
     * Builds one map per record entry, using the key names the receipt service expects. The source
     * type is always "sm_salorder", and the matched amount is the receipt-side asscurwfamount.
     */
    private List<Map<String, Object>> getDetails(DynamicObjectCollection entrys) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject entry : entrys) {
            Map<String, Object> map = new HashMap<>();
            map.put("sourceBillType", "sm_salorder");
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
            map.put("matchAmt", cas_amount);
            // A positive stored id is kept as it is. Otherwise the entry's primary key is used if
            // it is positive, and failing that a random long from the helper.
            Long sallDetailId = entry.getLong("sallDetailId");
            if (sallDetailId == null || sallDetailId <= 0L) {
                if (entry.getPkValue() != null && (Long) entry.getPkValue() > 0L) {
                    sallDetailId = (Long) entry.getPkValue();
                } else {
                    sallDetailId = CommonHelper.getRandomLong();
                }
                // Writing the id back means later calls on the same entry object send the same id,
                // and saving the record keeps it.
                entry.set("sallDetailId", sallDetailId);
            }
            map.put("sallDetailId", sallDetailId);
            list.add(map);
        }
        return list;
    }

    /**
     * Differs from match only in the operate value "matchValidate", which asks the service to
     * check without applying.
     */
    private WriteOffResponse matchValidate(String batchNumber,List<Map<String,Object>> details) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("details", details);
        map.put("operate", "matchValidate");
        map.put("batchNumber", batchNumber);
        return dispatchService(map);
    }

    /**
     * Sends operate "match", which is the call whose reply carries the new receipt entry ids.
     */
    private WriteOffResponse match(String batchNumber,List<Map<String,Object>> details) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("details", details);
        map.put("operate", "match");
        map.put("batchNumber", batchNumber);
        return dispatchService(map);
    }

    /**
     * Serialises the request to JSON and passes it as the single argument to the fi/cas
     * recBusinessAccountService "operate" method. The string reply is parsed into a
     * WriteOffResponse.
     */
    private WriteOffResponse dispatchService(HashMap<String, Object> map) {
        String param = JSON.toJSONString(map);
        log.info("预收款匹配调用收款单变更接口参数：" + param);
        String re = (String) DispatchServiceHelper.invokeBizService("fi", "cas", "recBusinessAccountService", "operate", new Object[]{param});
        log.info("预收款匹配调用收款单变更接口返回值：" + re);
        return JSON.parseObject(re,WriteOffResponse.class);
    }

    /**
     * Used both when resolving the batch number and as the target entity for the write-back
     * allocation.
     */
    @Override
    protected String getMainEntity(){
        return "sm_salorder";
    }

    @Override
    protected String getAssistEntity() {
        return "cas_recbill";
    }
}
