/*
 * Chooses which outsourced purchase in-bill lines (entity im_ospurinbill) and which requisition
 * lines from the other queue are written off together in one run. pickWriteOffObjects first loads
 * the sub-material ratios and issue limits of the linked sctm_scpo order entries into
 * supplierListInfoMap. It then splits the candidates into an in-bill queue and a requisition
 * queue, and moves objects from those live queues into cloned selection queues. The main-bill path
 * tests each in-bill line on its own against requisition totals per material, while the supplier
 * path tests only the head in-bill line against totals per settle org, supplier and material.
 * groupByRecord then pairs the chosen queues, and isCompleted ends the chain once either side runs
 * out.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.engine.core.writeoff.impl.AbstractWriteOffStrategy;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.model.PurOmOrderSubListInfo;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.params.IWriteOffQueue;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

/**
 * 委外采购入库单核销策略
 */
public class PurOmWriteOffStrategy extends AbstractWriteOffStrategy {
	private static final Log logger = LogFactory.getLog(PurOmWriteOffStrategy.class);
	/**
	 * 用委外采购订单分录id做主key，关联子单据的物料与其订单发料信息组成的map做值
	 */
	private Map<Long, Map<Long, PurOmOrderSubListInfo>> supplierListInfoMap = new HashMap<>(16);
	
    /**
     * 挑选本次参与核销的入库、领料核销对象。
     * 只有一个候选队列时直接返回；否则按核销方案区分供应商维度核销与主单维度核销。
     * @param schemeContextConfig 核销方案相关配置
     * @param candidateQueues 待核销对象队列
     * @return 本次挑选出的核销队列，无可核销对象时返回null
     */
    @Override
    public List<IWriteOffQueue> pickWriteOffObjects(SchemeContextConfig schemeContextConfig, List<IWriteOffQueue> candidateQueues) {
    	logger.info("PurOmWriteOffStrategy-进入委外采购核销策略");
    	// A single queue means only one bill type is configured; it is passed through whole, and
    	// isCompleted treats it as done once that queue is empty.
    	if (candidateQueues.size() == 1) {
			return candidateQueues;
		}
    	// Kept in the field rather than a local because doMainWfCheck and doSupWfCheck read it
    	// later in the same pick.
    	isSupplierWF = WriteOffTypeIdConst.HXFA_PUR_OMSUPPLILER.compareTo(schemeContextConfig.getSchemeId()) == 0;
    	if (isSupplierWF) {
    		return doSupplierWf(candidateQueues);	
    	}
    	return doMainBillWf(candidateQueues);
		
    }
    /**
     * 非供应商维度核销时，按本次挑选结果将入库、领料队列两两成组；其他情况不分组
     * @param writeOffQueues 待分组的核销队列
     * @param schemeContextConfig 核销方案相关配置
     * @return 分组后的核销队列集合
     */
    @Override
    public List<List<IWriteOffQueue>> groupByRecord(List<IWriteOffQueue> writeOffQueues, SchemeContextConfig schemeContextConfig) {
    	// Worked out from the scheme passed in here, independent of the isSupplierWF field set
    	// during picking.
    	boolean isSupplierWF = WriteOffTypeIdConst.HXFA_PUR_OMSUPPLILER.compareTo(schemeContextConfig.getSchemeId()) == 0;
    	if (writeOffQueues == null 
    			|| writeOffQueues.size() < 2 
    			|| isSupplierWF) {
			// The supplier scheme, a null input, or a pick of fewer than two queues (a single
			// bill type) returns everything as one group.
			return Collections.singletonList(writeOffQueues);
			
		}
		List<List<IWriteOffQueue>> groupQueuesList = new ArrayList<>(16);
    	// A pick of two or more queues holds them in pairs, in-bill first and req-out second.
    	for (int index = 0; index < writeOffQueues.size(); index=index+2) {
			IWriteOffQueue purInQue = writeOffQueues.get(index);
			IWriteOffQueue reqOutQue = writeOffQueues.get(index+1);
			List<IWriteOffQueue> tmpWfQueList = new ArrayList<>(16);
			tmpWfQueList.add(purInQue);
			tmpWfQueList.add(reqOutQue);
			groupQueuesList.add(tmpWfQueList);
		}
		return groupQueuesList;
    }
    
    /**
     * 本次选中的核销队列，按入库、领料单顺序成对添加到该集合中
     */
    private List<IWriteOffQueue> selectQues = new ArrayList<>(16);
    
    /**
     * 采购业务队列
     */
    IWriteOffQueue purInQueue = null;
    
    /**
     * 领料业务队列
     */
    IWriteOffQueue reqOutQueue = null;
    
    /**
     * 本次选中可以核销的采购入库业务对象队列
     */
    private IWriteOffQueue crtSelectPurInQue = null;
    
    /**
     * 本次选中可以核销的领料出库业务对象队列
     */
    private IWriteOffQueue crtSelectReqOutQue = null;
    /**
     * 是否供应商维度的核销
     */
    private boolean isSupplierWF=false;
    /**
     * 采购入库队列中是否有多个核销对象
     */
    private boolean isMulUnWfQueue=false;
    
  /**
   * 初始化本次选中入库单行、领料单行
   */
	private void initCrtSelectQueue(List<IWriteOffQueue> candidateQueues) {
		// All selection state is reset first, since the strategy instance keeps these fields
		// between picks.
		crtSelectPurInQue = null;
		crtSelectReqOutQue = null;
		purInQueue = null;
		reqOutQueue = null;
		selectQues.clear();
		for (IWriteOffQueue candidateQueue : candidateQueues) {
			// A queue's role is judged from the entity of its head object: im_ospurinbill marks
			// the in-bill queue, and every other queue is taken as the requisition queue, with the
			// last such one kept.
			String entityKey = candidateQueue.peek().getWFBillEntityName();
			if ("im_ospurinbill".equals(entityKey)) {
				purInQueue = candidateQueue;
				continue;
			}
			reqOutQueue = candidateQueue;
		}
		// Selection queues are created only when both roles are present; otherwise selectQues
		// stays empty and both callers return null.
		if (purInQueue != null && reqOutQueue != null) {
			// When more than one in-bill line is waiting, this flag turns off the closed-row and
			// over-receive allowances in doMainWfCheck and doMainBillWf.
			isMulUnWfQueue = purInQueue.size() > 1;
			// The clones are the targets that chosen objects are moved into, while purInQueue and
			// reqOutQueue keep what is still pending.
			crtSelectPurInQue = purInQueue.simpleClone();
			crtSelectReqOutQue = reqOutQueue.simpleClone();
			selectQues.add(crtSelectPurInQue);
			selectQues.add(crtSelectReqOutQue);
		}
	}
  
  /**
   * 主单维度的核销逻辑
   * @param candidateQueues 待核销对象队列
   * @return 可核销的业务核销队列
   */
	private List<IWriteOffQueue> doMainBillWf(List<IWriteOffQueue> candidateQueues) {
		// Order info must be loaded first, since the check and the quantity loop below look up
		// each in-bill line's order entry in supplierListInfoMap.
		initInBillInfos(candidateQueues);
		initCrtSelectQueue(candidateQueues);
		if (selectQues.isEmpty()) {
			return null;
		}
		// The pair added by initCrtSelectQueue only marks that both roles exist; selectQues is
		// rebuilt below with one pair per in-bill line that passes.
		selectQues.clear();
		// A copy is iterated because purInQueue is polled inside the loop. Every pass polls
		// exactly one object, on the fail path or the success path, so the head that doMainWfCheck
		// reads is always purWfObj.
		List<WriteOffObjectBase> allPurWfObjs = new ArrayList<>(purInQueue.peekAll());
		for (WriteOffObjectBase purWfObj : allPurWfObjs) {
			// Fresh selection queues per in-bill line, so each accepted line forms its own in-bill
			// and requisition pair in selectQues.
			crtSelectPurInQue = crtSelectPurInQue.simpleClone();
			crtSelectReqOutQue = crtSelectReqOutQue.simpleClone();
			// Totals per material master are rebuilt for each in-bill line because earlier passes
			// have already moved requisition objects, or parts of them, out of reqOutQueue.
			// Example: pending lines of material 7 with 10 and 20 give {7=30}.
			Map<Long, BigDecimal> matAndSumWfNumMap = new HashMap<>(16);
			for (WriteOffObjectBase reqOutWfObjBase : reqOutQueue.peekAll()) {
				BigDecimal reqWfNum = reqOutWfObjBase.getWriteOffNumber();
				DynamicObject reqOutWfObj = reqOutWfObjBase.getWriteOffObject();
				Long reqMatId = reqOutWfObj.getLong("material.masterid");
				BigDecimal sumWfNum = matAndSumWfNumMap.get(reqMatId);
				if (sumWfNum == null) {
					sumWfNum = reqWfNum;
				} else {
					sumWfNum = sumWfNum.add(reqWfNum);
				}
				matAndSumWfNumMap.put(reqMatId, sumWfNum);
			}
			boolean isPassCheck = doMainWfCheck(matAndSumWfNumMap);
			if (!isPassCheck) {
				logger.info("PurOmWriteOffStrategy-不满足委外采购核销校验==>{},matAndSumWfNumMap==>{}",
						purWfObj.getWriteOffObject().getLong("mainbillentryid"),matAndSumWfNumMap);
				// The failing line is dropped from the pending queue and flagged incomplete, while
				// the requisition objects stay for the following in-bill lines.
				WriteOffObjectBase purWfBase = purInQueue.poll();
				purWfBase.setWfComplete(false);
				continue;
			}
			crtSelectPurInQue.add(purWfObj);
			DynamicObject purInDym = purWfObj.getWriteOffObject();
			purInQueue.poll();
			BigDecimal purInWfNum = purWfObj.getWriteOffNumber();
			Long orderEntryId = purInDym.getLong("mainbillentryid");
			// Only materials that are on the order entry's sub-list and also present in the
			// requisition totals are moved; others are skipped.
			Map<Long, PurOmOrderSubListInfo> matListInfoMap = supplierListInfoMap.get(orderEntryId);
			for (Map.Entry<Long, PurOmOrderSubListInfo> entry : matListInfoMap.entrySet()) {
				Long matId = entry.getKey();
				PurOmOrderSubListInfo info = entry.getValue();
				String rowCloseStatus = info.getRowCloseStatus();
				BigDecimal reqOutSumWfNum = matAndSumWfNumMap.get(matId);
				if (reqOutSumWfNum == null) {
					continue;
				}
				BigDecimal qtyRatio = info.getQtyRatio();
				// The needed quantity is the in-bill quantity times the order's qty ratio, rounded
				// half-up to the sub-material base unit precision. Example: 10 × 2.5 at precision
				// 2 gives 25.00.
				BigDecimal needWfNum = purInWfNum.multiply(qtyRatio).setScale(info.getBaseUnitPrecision().intValue(),
						RoundingMode.HALF_UP);
				// When the requisition total does not exceed the need, all requisition lines of
				// the material go to this in-bill line.
				if (reqOutSumWfNum.compareTo(needWfNum) <= 0) {
					// 全部领料
					doWholeWf(matId);
				} else if (reqOutSumWfNum.compareTo(needWfNum) > 0) {
					// With a surplus, an over-receivable in-bill line or an order row with close
					// status B takes the whole surplus, but only when a single in-bill line was
					// pending; otherwise just the needed quantity is taken.
					if ((purInDym.getBoolean("isoverreceive")
							|| "B".equals(rowCloseStatus)) && !isMulUnWfQueue) {
						doWholeWf(matId);
					} else {
						doPartWf(matId, needWfNum);
					}
				}
			}

			// A pair is kept only when both sides got at least one object; an in-bill line whose
			// materials found nothing has still been removed from purInQueue.
			if (crtSelectReqOutQue.isEmpty() || crtSelectPurInQue.isEmpty()) {
				logger.info("PurOmWriteOffStrategy-参与核销的某一方对列为空");
			} else {
				selectQues.add(crtSelectPurInQue);
				selectQues.add(crtSelectReqOutQue);
			}
		}
		// Null tells the caller that no pair could be formed in this pick.
		if (selectQues.isEmpty()) {
			return null;
		}
		
		return selectQues;
	}

	/**
     * 供应商维度的核销逻辑
     * @param candidateQueues 待核销对象队列
	 * @return 可核销的业务核销队列
     */
	private List<IWriteOffQueue> doSupplierWf(List<IWriteOffQueue> candidateQueues) {
		initInBillInfos(candidateQueues);
		initCrtSelectQueue(candidateQueues);
		if (selectQues.isEmpty()) {
			return null;
		}
		// Totals are keyed by settle org, supplier and material master through buildBillKey, so
		// requisitions of another supplier or org never count toward this in-bill line.
		Map<String, BigDecimal> supMatSumWfNumMap = new HashMap<>(16);
		for (WriteOffObjectBase reqOutWfObjBase : reqOutQueue.peekAll()) {
			BigDecimal reqWfNum = reqOutWfObjBase.getWriteOffNumber();
			DynamicObject reqOutWfObj = reqOutWfObjBase.getWriteOffObject();
			Long reqMatId = reqOutWfObj.getLong("material.masterid");
			Long orgId = reqOutWfObj.getLong("settleorg");
			Long supId = reqOutWfObj.getLong("supplier");
			String key = buildBillKey(orgId, supId, reqMatId);

			BigDecimal sumWfNum = supMatSumWfNumMap.get(key);
			if (sumWfNum == null) {
				sumWfNum = reqWfNum;
			} else {
				sumWfNum = sumWfNum.add(reqWfNum);
			}
			supMatSumWfNumMap.put(key, sumWfNum);
		}
		// Only the head in-bill line is checked on this path.
		boolean isPassCheck = doSupWfCheck(supMatSumWfNumMap);
		if (!isPassCheck) {
			logger.info("PurOmWriteOffStrategy-不满足委外采购核销校验");
			// A failing head line is dropped without being flagged, and the whole pick returns
			// null.
			purInQueue.poll();
			return null;
		}
		// Only one in-bill line, the head, is written off per call on this path, so the result
		// holds a single pair.
		WriteOffObjectBase purInWfObjBase = purInQueue.peek();
		crtSelectPurInQue.add(purInWfObjBase);
		purInQueue.poll();
		BigDecimal purInWfNum = purInWfObjBase.getWriteOffNumber();
		DynamicObject purInWfObj = purInWfObjBase.getWriteOffObject();
		// The in-bill side reads entrysettleorg while requisitions read settleorg; both must carry
		// the same ids for the keys to match.
		Long orgId = purInWfObj.getLong("entrysettleorg");
		Long supId = purInWfObj.getLong("supplier");
		Long orderEntryId = purInWfObj.getLong("mainbillentryid");
		Map<Long, PurOmOrderSubListInfo> matListInfoMap = supplierListInfoMap.get(orderEntryId);
		for (Map.Entry<Long, PurOmOrderSubListInfo> entry : matListInfoMap.entrySet()) {
			Long matId = entry.getKey();
			String key = buildBillKey(orgId, supId, matId);
			PurOmOrderSubListInfo info = entry.getValue();
			BigDecimal reqOutSumWfNum = supMatSumWfNumMap.get(key);
			if (reqOutSumWfNum == null) {
				continue;
			}
			BigDecimal qtyRatio = info.getQtyRatio();
			BigDecimal needWfNum = purInWfNum.multiply(qtyRatio).setScale(info.getBaseUnitPrecision().intValue(),
					RoundingMode.HALF_UP);
			// Unlike the main-bill path, a surplus is always cut down to the needed quantity here,
			// with no over-receive or closed-row allowance.
			if (reqOutSumWfNum.compareTo(needWfNum) <= 0) {
				// 全部领料
				doWholeSupWf(key);

			} else if (reqOutSumWfNum.compareTo(needWfNum) > 0) {
				// 部分领料
				doPartSupWf(key, needWfNum);
			}
		}

		// If either side is empty, no pair is returned.
		if (crtSelectReqOutQue.isEmpty() || crtSelectPurInQue.isEmpty()) {
			logger.info("PurOmWriteOffStrategy-参与核销的某一方对列为空");
			return null;
		}

		return selectQues;
	}
	
	/**
	 * 查询委外订单信息
	 * @param candidateQueues 待核销对象队列
	 */
	private void initInBillInfos(List<IWriteOffQueue> candidateQueues) {
		// Cleared so that entries from earlier picks do not mix with this one.
		supplierListInfoMap.clear();
		Set<Long> orderIds = new HashSet<>(16);
		Set<Long> orderEntryIds = new HashSet<>(16);
		// Only in-bill objects contribute ids; requisition objects are scanned but skipped by
		// entity name.
		for (IWriteOffQueue writeOffQueue : candidateQueues) {
			List<WriteOffObjectBase> writeOffObjBases = writeOffQueue.peekAll();
			for (WriteOffObjectBase writeOffObjBase : writeOffObjBases) {
				String entityKey = writeOffObjBase.getWFBillEntityName();
				if(!"im_ospurinbill".equals(entityKey)) {
					continue;
				}
				DynamicObject wfObj = writeOffObjBase.getWriteOffObject();
				orderIds.add(wfObj.getLong("mainbillid"));
				orderEntryIds.add(wfObj.getLong("mainbillentryid"));
			}
		}
		// Filtering by both order ids and entry ids limits rows to the entries that the pending
		// in-bill lines point at; each row is one sub-material of one entry.
		QFilter orderQ = new QFilter("id", "in", orderIds);
		orderQ.and("billentry.id","in", orderEntryIds);
		DataSet orderDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "sctm_scpo",
				"billentry.id as orderentryid,"
			  + "billentry.rowclosestatus as rowclosestatus,"
			  + "billentry.billentry_sub.qtyratio as qtyratio,"
			  + "billentry.billentry_sub.submaterial as submaterial,"
			  + "billentry.billentry_sub.subbaseqtyup as subbaseqtyup,"
			  + "billentry.billentry_sub.subbaseqtydown as subbaseqtydown,"
			  + "billentry.billentry_sub.subdelbaseqty as subdelbaseqty,"
			  + "billentry.billentry_sub.subbaseunit.precision as baseunitprecision",
				orderQ.toArray(), null);
		for (Row row : orderDs) {
			Long entryId = row.getLong("orderentryid");
			Long matId = row.getLong("submaterial");
			PurOmOrderSubListInfo info = new PurOmOrderSubListInfo(matId, row.getBigDecimal("qtyratio"),
					row.getBigDecimal("subbaseqtyup"), row.getBigDecimal("subbaseqtydown"),
					row.getBigDecimal("subdelbaseqty"), row.getString("rowclosestatus"));
			info.setBaseUnitPrecision(row.getInteger("baseunitprecision"));
			// Rows are grouped entry id, then material id; a second row with the same material
			// under one entry replaces the first.
			supplierListInfoMap.putIfAbsent(entryId, new HashMap<Long, PurOmOrderSubListInfo>(16));
			Map<Long, PurOmOrderSubListInfo> listInfoMap = supplierListInfoMap.get(entryId);
			listInfoMap.put(matId, info);
		}
		// The data set is closed after the loop to release the query resources.
		orderDs.close();
	}
	
	/**
	 * 主单维度，核销校验
	 * @param matAndSumWfNumMap 核销对象中按物料聚合的核销数量集合（领料单）
	 * @return 可核销校验结果
	 */
	private boolean doMainWfCheck (Map<Long, BigDecimal> matAndSumWfNumMap) {
		// Checks the head of purInQueue, which doMainBillWf keeps equal to the line it is
		// processing.
		WriteOffObjectBase purInWfObjBase = purInQueue.peek();
		BigDecimal purInWfNum = purInWfObjBase.getWriteOffNumber();
		DynamicObject purInWfObj = purInWfObjBase.getWriteOffObject();
		Long orderEntryId = purInWfObj.getLong("mainbillentryid");
		Map<Long, PurOmOrderSubListInfo> matReqInfoMap = supplierListInfoMap.get(orderEntryId);
		for (Map.Entry<Long, PurOmOrderSubListInfo> entry : matReqInfoMap.entrySet()) {
			Long matId = entry.getKey();
			PurOmOrderSubListInfo info = entry.getValue();
			String rowCloseStatus = info.getRowCloseStatus();
			// A closed row (B) is exempt from the check only when a single in-bill line is
			// pending, matching the whole-take rule in doMainBillWf.
			if ("B".equals(rowCloseStatus) && !isMulUnWfQueue) {
				continue;
			}
			BigDecimal reqOutSumWfNum = matAndSumWfNumMap.get(matId);
			// Every other sub-material of the order entry must have at least one pending
			// requisition line, or the in-bill line fails.
			if (reqOutSumWfNum == null) {
				logger.info("PurOmWriteOffStrategy-未获取订单发料信息下的物料对应的领料单，物料id:"+matId);
				return false;

			}
			BigDecimal baseQtyDown = info.getBaseQtyDown();
			BigDecimal delBaseQty = info.getDelBaseQty();
			BigDecimal qtyRatio = info.getQtyRatio();
			BigDecimal needWfNum = purInWfNum.multiply(qtyRatio).setScale(info.getBaseUnitPrecision().intValue(),
					RoundingMode.HALF_UP);
			// A shortage alone is not a failure: under the supplier scheme the total must still
			// reach the lower issue limit, otherwise the order's issued base quantity must reach
			// it. Example: need 25, total 20 and lower limit 18 pass under the supplier rule.
			if (reqOutSumWfNum.compareTo(needWfNum) < 0) {
				 if (isSupplierWF) {
					if (reqOutSumWfNum.compareTo(baseQtyDown) < 0) {
						logger.info(
								"PurOmWriteOffStrategy-按供应商核销，领料数量不足，物料id:==>{},reqOutSumWfNum==>{},baseQtyDown==>{}",
								matId, reqOutSumWfNum, baseQtyDown);
						return false;
					}
					
				} else if (delBaseQty.compareTo(baseQtyDown) < 0) {
					logger.info(
							"PurOmWriteOffStrategy-非供应商核销，领料单的已发料数量 < 发料下限，物料id:==>{},delBaseQty==>{},baseQtyDown==>{}",
							matId, delBaseQty, baseQtyDown);
					return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * 供应商维度，核销校验
	 * @param supMatSumWfNumMap 核销对象中按组织供应商物料聚合的核销数量集合（领料单）
	 * @return 可核销校验结果
	 */
	private boolean doSupWfCheck (Map<String, BigDecimal> supMatSumWfNumMap) {
		WriteOffObjectBase purInWfObjBase = purInQueue.peek();
		BigDecimal purInWfNum = purInWfObjBase.getWriteOffNumber();
		DynamicObject purInWfObj = purInWfObjBase.getWriteOffObject();
		Long orgId = purInWfObj.getLong("entrysettleorg");
		Long supId = purInWfObj.getLong("supplier");
		Long orderEntryId = purInWfObj.getLong("mainbillentryid");
		Map<Long, PurOmOrderSubListInfo> matListInfoMap = supplierListInfoMap.get(orderEntryId);
		for (Map.Entry<Long, PurOmOrderSubListInfo> entry : matListInfoMap.entrySet()) {
			Long matId = entry.getKey();
			String key = buildBillKey(orgId, supId, matId);
			PurOmOrderSubListInfo info = entry.getValue();
			BigDecimal reqOutSumWfNum = supMatSumWfNumMap.get(key);
			// Every sub-material of the order entry must have requisitions under the same org and
			// supplier.
			if (reqOutSumWfNum == null) {
				logger.info("PurOmWriteOffStrategy-未获取订单发料信息下的物料对应的领料单，物料id:" + matId);
				return false;

			}
			BigDecimal baseQtyDown = info.getBaseQtyDown();
			BigDecimal qtyRatio = info.getQtyRatio();
			BigDecimal needWfNum = purInWfNum.multiply(qtyRatio).setScale(info.getBaseUnitPrecision().intValue(),
					RoundingMode.HALF_UP);
			// A shortage fails at once for a manual write-off; a flow-triggered one passes if the
			// total still reaches the lower issue limit.
			if (reqOutSumWfNum.compareTo(needWfNum) < 0 && isSupplierWF) {
				boolean manualWf = !getExecuteContext().isFlowWriteOff();
				if (manualWf) {
					return false;
				}
				if (reqOutSumWfNum.compareTo(baseQtyDown) < 0) {
					return false;
				}
			}
		}
		return true;
	}
	/**
	 * 全部核销该物料的领料单
	 * @param matId 物料id
	 */
	private void doWholeWf (Long matId) {
		// Splits one snapshot of the pending requisitions: objects of the material go to the
		// selection, and the rest are put back after pollAll empties reqOutQueue, so no object
		// stays in both.
		List<WriteOffObjectBase> otherMatWfObjs = new ArrayList<>(16);
		for (WriteOffObjectBase reqWfObjBase : reqOutQueue.peekAll()) {
			DynamicObject reqOutWfObj = reqWfObjBase.getWriteOffObject();
			Long reqMatId = reqOutWfObj.getLong("material.masterid");
			if (reqMatId.compareTo(matId) == 0) {
				crtSelectReqOutQue.add(reqWfObjBase);
				continue;
			}
			otherMatWfObjs.add(reqWfObjBase);
		}
		reqOutQueue.pollAll();
		if (!otherMatWfObjs.isEmpty()) {
			reqOutQueue.addAll(otherMatWfObjs);
		}
	}
	/**
	 * 供应商维度核销，全部核销key对应的领料单
	 * @param key 组织#供应商#物料
	 */
	private void doWholeSupWf(String key) {
		// Same split as doWholeWf, but matching on the org#supplier#material key rebuilt from each
		// requisition's settleorg, supplier and material master.
		List<WriteOffObjectBase> otherMatWfObjs = new ArrayList<>(16);
		for (WriteOffObjectBase reqWfObjBase : reqOutQueue.peekAll()) {
			DynamicObject reqOutWfObj = reqWfObjBase.getWriteOffObject();
			Long reqMatId = reqOutWfObj.getLong("material.masterid");
			Long orgId = reqOutWfObj.getLong("settleorg");
			Long supId = reqOutWfObj.getLong("supplier");
			String billKey = buildBillKey(orgId, supId, reqMatId);
			if (billKey.equals(key)) {
				crtSelectReqOutQue.add(reqWfObjBase);
				continue;
			}
			otherMatWfObjs.add(reqWfObjBase);
		}
		reqOutQueue.pollAll();
		if (!otherMatWfObjs.isEmpty()) {
			reqOutQueue.addAll(otherMatWfObjs);
		}
	}
	/**
	 * 部分核销该物料的领料单
	 * @param matId 物料id
	 * @param needWfNum 可核销的数量
	 */
	private void doPartWf (Long matId, BigDecimal needWfNum) {

		List<WriteOffObjectBase> leftWfObjs = new ArrayList<>(16);
		// accruedWfNum counts what has been taken for the material so far; once it equals
		// needWfNum, later lines of that material go back to the queue untouched.
		BigDecimal accruedWfNum = BigDecimal.ZERO;
		for (WriteOffObjectBase reqWfObjBase : reqOutQueue.peekAll()) {
			BigDecimal reqWfNum = reqWfObjBase.getWriteOffNumber();
			DynamicObject reqOutWfObj = reqWfObjBase.getWriteOffObject();
			Long reqMatId = reqOutWfObj.getLong("material.masterid");
			if (reqMatId.compareTo(matId) == 0 && accruedWfNum.compareTo(needWfNum) != 0) {
				if (needWfNum.compareTo(accruedWfNum.add(reqWfNum)) >= 0) {
					crtSelectReqOutQue.add(reqWfObjBase);
					accruedWfNum = accruedWfNum.add(reqWfNum);
				} else {
					BigDecimal crtWfNum = needWfNum.subtract(accruedWfNum);
					reqWfObjBase.setActualLogicWriteOffNumber(crtWfNum);
					reqWfObjBase.setCurWriteOffNumber(crtWfNum);
					crtSelectReqOutQue.add(reqWfObjBase);
					// The clone carries the remainder, so the selected part and the returned part
					// together still equal the line's quantity.
					WriteOffObjectBase reqWfObjBaseCopy = reqWfObjBase.clone();
					reqWfObjBaseCopy.setActualLogicWriteOffNumber(reqWfNum.subtract(crtWfNum));
					reqWfObjBaseCopy.setCurWriteOffNumber(reqWfNum.subtract(crtWfNum));
					leftWfObjs.add(reqWfObjBaseCopy);
					accruedWfNum = needWfNum;
				}
				continue;
			}
			leftWfObjs.add(reqWfObjBase);
		}
		reqOutQueue.pollAll();
		if (!leftWfObjs.isEmpty()) {
			reqOutQueue.addAll(leftWfObjs);
		}
	}
	
	/**
	 * 供应商维度核销，部分核销key对应的领料单
	 * @param key 组织#供应商#物料
	 * @param needWfNum 可核销的数量
	 */
	private void doPartSupWf (String key, BigDecimal needWfNum) {

		// Same take-and-split rule as doPartWf, matching on the org#supplier#material key instead
		// of the material alone.
		List<WriteOffObjectBase> leftWfObjs = new ArrayList<>(16);
		BigDecimal accruedWfNum = BigDecimal.ZERO;
		for (WriteOffObjectBase reqWfObjBase : reqOutQueue.peekAll()) {
			BigDecimal reqWfNum = reqWfObjBase.getWriteOffNumber();
			DynamicObject reqOutWfObj = reqWfObjBase.getWriteOffObject();
			Long reqMatId = reqOutWfObj.getLong("material.masterid");
			Long orgId = reqOutWfObj.getLong("settleorg");
			Long supId = reqOutWfObj.getLong("supplier");
			String billKey = buildBillKey(orgId, supId, reqMatId);
			if (billKey.equals(key) && accruedWfNum.compareTo(needWfNum) != 0) {
				if (needWfNum.compareTo(accruedWfNum.add(reqWfNum)) >= 0) {
					crtSelectReqOutQue.add(reqWfObjBase);
					accruedWfNum = accruedWfNum.add(reqWfNum);
				} else {
					BigDecimal crtWfNum = needWfNum.subtract(accruedWfNum);
					reqWfObjBase.setActualLogicWriteOffNumber(crtWfNum);
					reqWfObjBase.setCurWriteOffNumber(crtWfNum);
					crtSelectReqOutQue.add(reqWfObjBase);
					WriteOffObjectBase reqWfObjBaseCopy = reqWfObjBase.clone();
					reqWfObjBaseCopy.setActualLogicWriteOffNumber(reqWfNum.subtract(crtWfNum));
					reqWfObjBaseCopy.setCurWriteOffNumber(reqWfNum.subtract(crtWfNum));
					leftWfObjs.add(reqWfObjBaseCopy);
					accruedWfNum = needWfNum;
				}
				continue;
			}
			leftWfObjs.add(reqWfObjBase);
		}
		reqOutQueue.pollAll();
		if (!leftWfObjs.isEmpty()) {
			reqOutQueue.addAll(leftWfObjs);
		}
	}
	
	/**
	 * 核销场景提供该场景需要涉及到的实体字段
	 *
	 * @return key是实体，value是字段集合
	 */
	@Override
	public Map<String, Set<String>> preparePropKey() {
		// Lists the extra fields to load for each entity; isoverreceive, mainbillid and
		// mainbillentryid are the in-bill fields this class reads.
		Map<String, Set<String>> map = new HashMap<>(8);
		Set<String> osPurinBillFields = new HashSet<>(16);
		osPurinBillFields.add("billentry.isoverreceive");
		osPurinBillFields.add("billentry.mainbillid");
		osPurinBillFields.add("billentry.mainbillentryid");
		osPurinBillFields.add("billentry.srcbillentryseq");
		map.put("im_ospurinbill", osPurinBillFields);
		Set<String> osReqoutBillFields = new HashSet<>(16);
		osReqoutBillFields.add("billentry.srcbillentryseq");
		map.put("im_osmaterialreqoutbill", osReqoutBillFields);
		return map;
	}
	
	/**
	 * 该策略支持的核销类型
	 */
	@Override
	public Set<Long> getWriteOffTypeIds() {
		// The strategy applies only to this single write-off type.
		return CommonUtils.getIdSet(WriteOffTypeIdConst.HXLB_OS_PURIN);
	}
	/**
	 * 融合核销链判断是否核销完成，依据是否只有一种单据类型，
	 * 只有一种融合核销完成的判断依据是队列已经空了，
	 * 多种则入库、领料任一队列为空即完成
	 */
	@Override
	public boolean isCompleted(List<IWriteOffQueue> candidateQueues) {
		//只配置一种单据类型，都是一次性核销的
		if (candidateQueues.size() == 1) {
			// A single queue is finished only once it is fully empty.
			if (candidateQueues.get(0).isEmpty()) {
				return true;
			}
			return false;
		}
		// With two or more queues only the first two are inspected; the chain ends as soon as
		// either is empty, since nothing remains to pair.
		if (candidateQueues.get(0).isEmpty() || candidateQueues.get(1).isEmpty()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Example: org 100, supplier 200 and material 300 give "100#200#300"; the # separators keep
	 * different id triples from joining into the same string.
	 */
	private String buildBillKey(Long orgId, Long supId, Long matId) {
		StringBuilder keyBuilder = new StringBuilder();
		keyBuilder.append(String.valueOf(orgId));
		keyBuilder.append('#');
		keyBuilder.append(String.valueOf(supId));
		keyBuilder.append('#');
		keyBuilder.append(String.valueOf(matId));
		return keyBuilder.toString();
	}

}
