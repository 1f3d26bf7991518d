/*
 * Loads configuration for a write-off triggered by a workflow operation on a bill. It first finds
 * enabled scheme sets whose bill entries name the requesting entity and list the operation key,
 * then registers them. It then loads into the config manager the enabled schemes those sets
 * reference and the enabled type-A write-off types, each with a priority from the sort table and a
 * type plugin. Finally it loads the record mappings those types reference. Each stage that finds
 * nothing adds an info message for the request bill ids; only an empty scheme set list stops
 * loading early.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.action.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.vo.RecordMappingConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WorkflowBillOperateConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WorkflowSchemeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.param.impl.FlowWriteOffReqParam;
import kd.mpscmm.mscommon.writeoff.common.util.DynamicObjectUtil;
import kd.mpscmm.mscommon.writeoff.lang.EngineLang;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;

public class FlowWriteOffLoadAction extends AbstractLoadConfigParamAction<FlowWriteOffReqParam> {

	@Override
	protected void loadConfig() {
		String operationKey = getReqParam().getOperationKey();
		String reqBillEntity = getReqParam().getReqbillEntity();
		// 校验方案数据，过滤出匹配此次调用的方案
		List<DynamicObject> schemeSetObjList = getSchemeSetList(operationKey, reqBillEntity);
		// Returning here avoids querying schemes and types with empty id sets.
		if (schemeSetObjList.isEmpty()) {
			// 没有匹配到方案，记录提示信息
			getExecuteContext().getExecuteInfo().addInfos(getReqParam().getReqbillIds(), EngineLang.noMatchedWriteOffScheme());
			return;
		}
		// Sets remove duplicate ids when several scheme sets share a scheme or type.
		Set<Long> schemeIds = new HashSet<>(16);
		Set<Long> writeOffTypeIds = new HashSet<>(16);
		for(DynamicObject schemeSets : schemeSetObjList){
			//方案集配置解析
			WorkflowSchemeConfig workFlowConfigs = WorkflowSchemeConfig.build(schemeSets,getReqParam().getOperationKey(),getReqParam().getReqbillEntity());
			getConfigManager().addWorkflowSchemeConfig(workFlowConfigs);
			
			writeOffTypeIds.add(workFlowConfigs.getWriteOffTypeId());
			
			for(WorkflowBillOperateConfig wfBillOperConfig :workFlowConfigs.getOperateConfigs()){
				for(SchemeContextConfig schemeContext : wfBillOperConfig.getSchemeContextConfigs()){
					schemeIds.add(schemeContext.getSchemeId());
				}
			}
		}

		// 加载核销方案相关数据
		QFilter schemeFilter = new QFilter("id", "in", schemeIds).and("enable", "=", Boolean.TRUE);
		// Disabled or missing schemes are silently left out; a message is added only when none
		// load.
		Map<Object, DynamicObject> schemeEntities = BusinessDataServiceHelper.loadFromCache("msmod_scheme",
				schemeFilter.toArray());
		for (DynamicObject schemeEntity : schemeEntities.values()) {
			SchemeConfig schemeConfig = SchemeConfig.build(schemeEntity);
			getConfigManager().addSchemeContextConfig(schemeConfig);
		}
		if (schemeEntities.isEmpty()) {
			getExecuteContext().getExecuteInfo().addInfos(getReqParam().getReqbillIds(),
					EngineLang.writeOffSchemeNoEnable());
		}
		
		// 加载核销类型相关数据
		QFilter typeFilter = new QFilter("id", "in", writeOffTypeIds).and("enable", "=", Boolean.TRUE)
					.and("writeofftype", "=", "A");
		// The type filter repeats the enabled and type-A conditions, so a type disabled after its
		// scheme set matched is dropped here.
		Map<Object, DynamicObject> writeOffObjs = BusinessDataServiceHelper.loadFromCache("msmod_writeofftype", typeFilter.toArray());
		// Types with no row in the sort table get a null priority from this map.
		Map<Long,Integer> wfTypeSortMap = getWfTypeSortMap();
		Set<Long> recordMappingIds = new HashSet<>(16);
		for(DynamicObject writeOffObj : writeOffObjs.values()){
			Long writeOffId = DynamicObjectUtil.getPkValue(writeOffObj);
			WriteOffTypeConfig wftypeConfig = WriteOffTypeConfig.build(writeOffObj);
			// Mapping ids are collected across all loaded types so one query loads them together.
			recordMappingIds.addAll(wftypeConfig.getRecordMappingIdByWfType());
			wftypeConfig.setPriority(wfTypeSortMap.get(writeOffId));
			wftypeConfig.setTypePlugin(getExecuteContext().getPluginFactory().createTypePluginProxy(wftypeConfig));
			getConfigManager().addWriteOffTypeConfig(wftypeConfig);
		}
				
		QFilter mappingFilter = new QFilter("id", "in", recordMappingIds);
		// This query runs even when no types loaded, since the empty-type message is added only
		// afterwards.
		Map<Object, DynamicObject> allRecordMappingObjs = BusinessDataServiceHelper.loadFromCache("sbs_billfieldmapping", mappingFilter.toArray());
		
		for (DynamicObject mapping : allRecordMappingObjs.values()) {
			RecordMappingConfig rmConfig = RecordMappingConfig.build(mapping);
			getConfigManager().addRecordMappingConfig(rmConfig);
		}
		
		//未加载到核销类型则返回信息
		if (writeOffObjs.isEmpty()) {
				getExecuteContext().getExecuteInfo().addInfos(getReqParam().getReqbillIds(), EngineLang.writeOffTypeNoEnable());
		}
	}
	
	
	/**
	 * 
	 * 校验并获取匹配的工作流方案配置集合
	 *
	 * @param operationKey
	 * @param reqbillEntity
	 * @return 匹配的方案配置集合
	 */
	private List<DynamicObject> getSchemeSetList(String operationKey, String reqbillEntity) {
		//加载工作流方案配置
		QFilter billFilter = new QFilter("msmod_scheme_bill.writeoffbill.wfbill", "=", reqbillEntity)
				.and("enable", "=", Boolean.TRUE)
				.and("writeofftype.writeofftype", "=", "A");
		// The query filters only by entity, enabled and type A; each bill entry is then checked
		// again for both entity and operation.
		Map<Object, DynamicObject> schemeSetObjs = BusinessDataServiceHelper.loadFromCache("msmod_schemeset", billFilter.toArray());
		List<DynamicObject> schemeSetObjList = new ArrayList<>(8);
		for (DynamicObject schemeObj : schemeSetObjs.values()) {
			DynamicObjectCollection schemeBills = schemeObj.getDynamicObjectCollection("msmod_scheme_bill");
			for (DynamicObject schemeBill : schemeBills) {
				String op = schemeBill.getString("writeoffop");
				DynamicObject writeOffBill = schemeBill.getDynamicObject("writeoffbill");
				String billEntity = writeOffBill.getDynamicObject("wfbill").getString("number");
				// Operations are split on commas and compared as written, so an entry " submit"
				// does not match the key "submit".
				String[] ops = op.split(",");
				Set<String> opSet = new HashSet<>(Arrays.asList(ops));
				if (reqbillEntity.equals(billEntity) && opSet.contains(operationKey)) {
					// 匹配到方案配置
					schemeSetObjList.add(schemeObj);
					// Stopping at the first matching entry adds each scheme set once.
					break;
				}
			}
		}
		return schemeSetObjList;
	}
	
	/**
	 * Maps each write-off type to its sequence for this operation and bill entity; if a type
	 * appears in several rows, the last row read wins.
	 */
	private Map<Long,Integer> getWfTypeSortMap(){
		FlowWriteOffReqParam param = getReqParam();
		Map<Long,Integer> wfTypeSortMap = new HashMap<>(16);
		QFilter qFilter = new QFilter("writeoffop", "=", param.getOperationKey());
		qFilter.and("writeoffbill", "=", param.getReqbillEntity());
		qFilter.and("enable", "=", Boolean.TRUE);
		DynamicObjectCollection query = QueryServiceHelper.query(
				"msmod_writeofftype_sort", 
				"entryentity.writeofftype,entryentity.seq", qFilter.toArray());
		for(DynamicObject ob :query) {
			wfTypeSortMap.put(ob.getLong("entryentity.writeofftype"), ob.getInt("entryentity.seq"));
		}
		return wfTypeSortMap;
	}
	
}
