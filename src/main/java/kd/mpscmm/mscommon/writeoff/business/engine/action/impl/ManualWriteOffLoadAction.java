/*
 * Loads configuration for a manual write-off request. The requested write-off type and scheme are
 * read from cache only if enabled. The type config gets its plugin proxy, both configs are
 * registered with the config manager, and the type's record field mappings are loaded. A disabled
 * or missing type or scheme throws a business exception before anything is registered.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.action.impl;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.vo.SchemeConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.param.impl.AbstractManualReqParam;
import kd.mpscmm.mscommon.writeoff.lang.EngineLang;

/**
 * 手工核销加载配置：请求的核销类别、核销方案及记录映射，未启用时报错
 */
public class ManualWriteOffLoadAction extends AbstractLoadConfigParamAction<AbstractManualReqParam> {

	@Override
	protected void loadConfig() {
		AbstractManualReqParam reqParam = getReqParam();
		DynamicObject typeObj = loadEnabled("msmod_writeofftype", reqParam.getWfTypeId());
		if (typeObj == null) {
			throw new KDBizException(EngineLang.writeOffTypeNoEnable());
		}
		DynamicObject schemeObj = loadEnabled("msmod_scheme", reqParam.getSchemeContextConfig().getSchemeId());
		if (schemeObj == null) {
			throw new KDBizException(EngineLang.writeOffSchemeNoEnable());
		}
		WriteOffTypeConfig typeConfig = WriteOffTypeConfig.build(typeObj);
		// The proxy is attached before registration, so the config stored in the manager already
		// carries it.
		typeConfig.setTypePlugin(getExecuteContext().getPluginFactory().createTypePluginProxy(typeConfig));
		getConfigManager().addWriteOffTypeConfig(typeConfig);
		getConfigManager().addSchemeContextConfig(SchemeConfig.build(schemeObj));
		loadRecordMappings(typeConfig.getRecordMappingIdByWfType());
	}

	private static DynamicObject loadEnabled(String entity, Long id) {
		QFilter filter = new QFilter("id", "=", id).and("enable", "=", Boolean.TRUE);
		Map<Object, DynamicObject> objs = BusinessDataServiceHelper.loadFromCache(entity, filter.toArray());
		// Returns the first object from the cache result, or null when the filter matched nothing.
		return objs.isEmpty() ? null : objs.values().iterator().next();
	}
}
