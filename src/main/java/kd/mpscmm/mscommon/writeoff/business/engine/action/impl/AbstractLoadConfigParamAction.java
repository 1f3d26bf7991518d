/*
 * Base for the action that loads write-off configuration into the config manager. Subclasses
 * implement loadConfig and read the request through getReqParam. That method casts the context's
 * request to the declared parameter type, so a request of another type fails with
 * ClassCastException when accessed.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.action.impl;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.vo.RecordMappingConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.action.AbstractWriteOffAction;
import kd.mpscmm.mscommon.writeoff.business.engine.param.AbstractWriteOffReqParam;

/**
 * 加载核销配置的动作
 */
public abstract class AbstractLoadConfigParamAction<P extends AbstractWriteOffReqParam> extends AbstractWriteOffAction {

	@Override
	protected void doAction() {
		loadConfig();
	}

	protected abstract void loadConfig();

	@SuppressWarnings("unchecked")
	protected P getReqParam() {
		return (P) getExecuteContext().getReqParam();
	}

	/**
	 * 加载核销记录字段映射
	 */
	protected void loadRecordMappings(Set<Long> recordMappingIds) {
		// Each field-mapping row loaded from sbs_billfieldmapping is converted and registered with
		// the config manager. Ids with no cached row simply add nothing.
		Map<Object, DynamicObject> mappings = BusinessDataServiceHelper.loadFromCache("sbs_billfieldmapping",
				new QFilter("id", "in", recordMappingIds).toArray());
		for (DynamicObject mapping : mappings.values()) {
			getConfigManager().addRecordMappingConfig(RecordMappingConfig.build(mapping));
		}
	}
}
