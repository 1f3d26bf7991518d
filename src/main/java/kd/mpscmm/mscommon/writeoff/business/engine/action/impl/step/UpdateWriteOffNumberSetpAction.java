/*
 * Recomputes the current and remaining write-off amounts of each write-off object in the matched
 * groups and drops objects that can no longer take part. updateWriteOffNumber first gathers object
 * and bill pks, records the bill type on the context and loads snapshot data for those bills; in
 * manual write-off it stops there. Otherwise getWfNumberMap queries the bills and asks the
 * main-field calculation plugin for each object's current amount. The loop then subtracts the
 * amount already in write-off and removes objects whose remainder is zero or fails their own
 * check.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.action.impl.step;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.manager.BillFieldInfoManager;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffBillConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffTypeContext;
import kd.mpscmm.mscommon.writeoff.business.engine.action.AbstractWriteOffStepAction;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffBillGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffMainFieldCalPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

import org.apache.commons.collections.CollectionUtils;

/**
 * 核销引擎更新核销金额的步骤
 */
public class UpdateWriteOffNumberSetpAction extends AbstractWriteOffStepAction {

    /**
     * Skips when the context has no match groups (null or empty), otherwise defers to the parent's
     * skip decision.
     */
    @Override
    protected boolean isSkipAction() {
        List<WriteOffMatchGroup> matchGroup = getExecuteContext().getMatchGroup();
        if (matchGroup == null || matchGroup.isEmpty()) {
            // 没有匹配结果，跳过
            return true;
        }
        return super.isSkipAction();
    }

    @Override
    protected void doAction() {
        List<WriteOffMatchGroup> matchGroupList = getExecuteContext().getMatchGroup();
        updateWriteOffNumber(matchGroupList);
    }

    /**
     * 更新核销金额
     *
     * @param matchGroupList 匹配组列表
     */
    public void updateWriteOffNumber(List<WriteOffMatchGroup> matchGroupList) {
        WriteOffTypeContext executeContext = getExecuteContext();
        if (CollectionUtils.isEmpty(matchGroupList)) {
            return;
        }
        // The bill config of the first group is used for every group, so the list is treated as a
        // single bill type while ids are collected from all groups.
        WriteOffBillConfig billTypeConfig = matchGroupList.get(0).getBillTypeConfig();
        List<Object> wfObIdList = new ArrayList<>(16);
        List<Object> wfBillIds = new ArrayList<>(16);
        for (WriteOffBillGroup matchGroup : matchGroupList) {
            List<WriteOffObject> writeOffObjects = matchGroup.getWriteOffObjects();
            for (WriteOffObject wfObj : writeOffObjects) {
                wfObIdList.add(wfObj.getWriteOffObjectPk());
                wfBillIds.add(wfObj.getWriteOffBillPk());
            }
        }
        // 设置单据类型
        String reqbillEntity = billTypeConfig.getBillType();
        // The bill type key and snapshot are set up before the manual-mode return, so manual
        // write-off still gets them.
        executeContext.setBillTypeKey(reqbillEntity);
        // 加载快照数据
        executeContext.getSnapshotContext().loadSnapShootMap(wfBillIds, reqbillEntity);
        // 手工核销模式，不重新计算金额
        boolean manualWriteOff = executeContext.isManualWriteOff();
        if (manualWriteOff) {
            return;
        }
        Map<Object, BigDecimal> wfNumberMap = getWfNumberMap(billTypeConfig, wfBillIds, wfObIdList);
        // 更新核销金额和核销中
        for (WriteOffBillGroup group : matchGroupList) {
            Iterator<WriteOffObject> iterator = group.getWriteOffObjects().iterator();
            while (iterator.hasNext()) {
                WriteOffObject writeOffObject = iterator.next();
                // 重新更新核销中和可核销金额
                WriteOffObjectBase writeOffObjectBase = writeOffObject.getWriteOffObjectBase();
                // srcWfNumber keeps the pre-update remaining amount, falling back to the previous
                // current amount when that was zero. It is later passed with the new remainder to
                // setAssistWriteOffNumber.
                BigDecimal srcWfNumber = writeOffObjectBase.getWriteOffNumber();
                // 原可核销金额为0时，使用当前核销金额
                if (BigDecimal.ZERO.compareTo(srcWfNumber) == 0) {
                    srcWfNumber = writeOffObjectBase.getCurWriteOffNumber();
                }

                // The map is keyed by the value of the bill's calculation id field, so this lookup
                // expects that field to hold the write-off object pk.
                BigDecimal newCurNumber = wfNumberMap.get(writeOffObject.getWriteOffObjectPk());
                writeOffObject.setCurWriteOffNumber(newCurNumber);
                // 可核销金额 = 当前金额 - 核销中数量
                BigDecimal newWfNumber = newCurNumber.subtract(executeContext.getWriteOffQty(writeOffObject));
                writeOffObject.setWriteOffNumber(newWfNumber);
                // 可核销金额为0则移除
                if (BigDecimal.ZERO.compareTo(newWfNumber) == 0) {
                    iterator.remove();
                } else {
                    // 校验可核销金额，不通过则移除
                    if (!writeOffObject.checkWfNumber()) {
                        iterator.remove();
                    } else {
                        writeOffObjectBase.setAssistWriteOffNumber(newWfNumber, srcWfNumber);
                    }

                }
            }
        }
    }

    /**
     * 查询单据并通过插件计算核销数量
     *
     * @param writeOffBillConfig 核销单据配置
     * @param wfBillIds 单据ID
     * @param wfObIdList 核销对象ID
     * @return 核销对象ID到核销数量的映射
     */
    private static Map<Object, BigDecimal> getWfNumberMap(WriteOffBillConfig writeOffBillConfig, List<Object> wfBillIds,
        List<Object> wfObIdList) {
        // Queries the calculation id field plus the fields the main-field plugin needs, then maps
        // each row's id value to the amount the plugin computes from that row.
        Map<Object, BigDecimal> wfNumberMap = new HashMap<>(16);
        String wfCalcFieldIdName = writeOffBillConfig.getWfCalcFieldIdName();
        IWriteOffMainFieldCalPlugin mainFieldCalPlugin =
            writeOffBillConfig.getWriteOffColumnConfig().mainFieldCalClass();
        // 拼写需要的字段查询
        List<String> fields = mainFieldCalPlugin.calNeedFields();
        String billType = writeOffBillConfig.getBillType();
        String selectFields =
            BillFieldInfoManager.buildSelectField(billType, mainFieldCalPlugin.mainFieldEntry(), fields);
        // 构建过滤信息
        QFilter wfObjectIdFilter = new QFilter("id", "in", wfBillIds);
        // The bill-id filter is always used. An and-filter on the object ids is added only for
        // fewer than 1000 bill ids and a calculation id field other than "id", so larger batches
        // read every row of those bills.
        if (wfBillIds.size() < 1000) {
            // 主键查询
            if (!"id".equals(wfCalcFieldIdName)) {
                wfObjectIdFilter.and(wfCalcFieldIdName, "in", wfObIdList);
            }
        }

        DynamicObjectCollection queryBills = QueryServiceHelper.query(billType, wfCalcFieldIdName + "," + selectFields,
            wfObjectIdFilter.toArray());

        for (DynamicObject bill : queryBills) {
            // Rows sharing the same id value overwrite earlier entries, so the last row read wins.
            BigDecimal wfNumber = writeOffBillConfig.getWriteOffColumnConfig().mainFieldCalClass().mainFieldCal(bill);
            wfNumberMap.put(bill.get(wfCalcFieldIdName), wfNumber);
        }
        return wfNumberMap;
    }

}
