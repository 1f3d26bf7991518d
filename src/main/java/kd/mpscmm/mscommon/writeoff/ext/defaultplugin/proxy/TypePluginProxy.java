/*
 * Lets write-off type plugins widen a type's bill filter condition. The condition expression is
 * parsed, and every IN row gets the extra values that the plugins return for its field, each as a
 * new FilterValue with a generated ID. The condition is re-serialized only if some row changed;
 * otherwise the input string is returned as given.
 */
package kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.mpscmm.mscommon.writeoff.business.config.manager.WriteOffParamManager;
import kd.mpscmm.mscommon.writeoff.common.helper.ConditionHelper;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffTypePlugin;

public class TypePluginProxy extends AbstractWFPluginProxy<IWriteOffTypePlugin>
{

	
	public TypePluginProxy(WriteOffParamManager paramManager) 
	{
		super(paramManager);
	}

	public String modifyWfTypeFilter(Long wfTypeBillConfigId, String entity, String condtionExpr)
	{
		List<IWriteOffTypePlugin> allPlugins = getAllPlugins();
		if (allPlugins.isEmpty())
		{
			// With no plugins the expression is returned without being parsed.
			return condtionExpr;
		}
		boolean changed = false;
		CRCondition condtion = ConditionHelper.parseCondtion(condtionExpr);
		FilterCondition filterCondition = condtion.getFilterCondition();
		List<SimpleFilterRow> filterRow = filterCondition.getFilterRow();
		for (SimpleFilterRow row : filterRow)
		{
			String fieldName = row.getFieldName();
			// Only IN rows take extra values; rows with other compare types are left alone.
			if (!CompareTypeEnum.IN.getId().equals(row.getCompareType()))
			{
				continue;
			}
			// The set removes duplicates across plugins: for example, [A, B] and [B, C] add the
			// three values A, B and C. It does not check values the row already holds, and the
			// order of the added values is not fixed.
			Set<String> allValues = new HashSet<>();
			for (IWriteOffTypePlugin plugin : allPlugins)
			{
	            
				List<String> pluginResult = plugin.addWfTypeFilterValue(wfTypeBillConfigId, entity, fieldName);
				if (pluginResult == null || pluginResult.isEmpty())
				{
					continue;
				}
				allValues.addAll(pluginResult);
			}
			if (allValues.isEmpty())
			{
				continue;
			}
			changed = true;
			List<FilterValue> value = row.getValue();
			for (String allValue : allValues)
			{
				FilterValue filterValue = new FilterValue();
				// Each added value gets a fresh string ID from DB.genStringId for
				// msmod_writeofftype.
				filterValue.setId(DB.genStringId("msmod_writeofftype"));
				filterValue.setValue(allValue);
				value.add(filterValue);
			}

		}
		if (changed)
		{
			String jsonString = SerializationUtils.toJsonString(condtion);
			// Logs the expression before and after the change.
			log.info("修改前条件：" + condtionExpr);
			log.info("修改后条件：" + jsonString);
			return jsonString;
		}

		// An unchanged condition returns the original string, not a re-serialized copy.
		return condtionExpr;
	}
}
