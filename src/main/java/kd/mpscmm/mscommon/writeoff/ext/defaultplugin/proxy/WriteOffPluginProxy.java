/*
 * Proxy for the IWriteOffPlugin extension point. Each public method gets the plugin list for its
 * own method name from the base proxy, then calls each plugin in order inside a trace span named
 * after that method. buildBackSql also merges every plugin's SQL into one map. viewWfLog uses
 * getAllPlugins and opens no span.
 */
package kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.mscommon.writeoff.business.config.manager.WriteOffParamManager;
import kd.mpscmm.mscommon.writeoff.business.engine.core.WriteOffQueueGroup;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;

/**
 * 单据核销插件代理：按插件顺序执行，熔断的方法跳过对应插件
 */
public class WriteOffPluginProxy extends AbstractWFPluginProxy<IWriteOffPlugin>
{

	public WriteOffPluginProxy(WriteOffParamManager paramManager)
	{
		super(paramManager);
	}

	public void beforeWriteOff(List<WriteOffQueueGroup> queueGroups)
	{
		// The list is fetched again on every call, keyed by the method name.
		List<IWriteOffPlugin> plugins = getAllPluginsWithLog("beforeWriteOff");
		try (TraceSpan trace = Tracer.create("WriteOffPlugin-IWriteOffPlugin-beforeWriteOff", "beforeWriteOff"))
		{
			for (IWriteOffPlugin plugin : plugins)
			{
				// An exception from a plugin propagates, and the plugins after it are not called.
				plugin.beforeWriteOff(queueGroups);
			}
		}
	}

	public void beforeAllWfRecordGenerate(List<DynamicObject> recordBills)
	{
		List<IWriteOffPlugin> plugins = getAllPluginsWithLog("beforeAllWfRecordGenerate");
		try (TraceSpan trace = Tracer.create("WriteOffPlugin-IWriteOffPlugin-beforeAllWfRecordGenerate", "beforeAllWfRecordGenerate"))
		{
			for (IWriteOffPlugin plugin : plugins)
			{
				plugin.beforeAllWfRecordGenerate(recordBills);
			}
		}
	}

	public void afterWfRecordStrategy(List<DynamicObject> records)
	{
		List<IWriteOffPlugin> plugins = getAllPluginsWithLog("afterWfRecordStrategy");
		try (TraceSpan trace = Tracer.create("WriteOffPlugin-IWriteOffPlugin-afterWfRecordStrategy", "afterWfRecordStrategy"))
		{
			for (IWriteOffPlugin plugin : plugins)
			{
				plugin.afterWfRecordStrategy(records);
			}
		}
	}

	/**
	 * 合并所有插件的回写sql，插件返回null则跳过
	 */
	public Map<String, Map<String, List<Object[]>>> buildBackSql(List<DynamicObject> records)
	{
		// The result is never null. With no plugins, or when every plugin returns null, it is an
		// empty map.
		Map<String, Map<String, List<Object[]>>> sqlMap = new HashMap<>(16);
		List<IWriteOffPlugin> plugins = getAllPluginsWithLog("buildBackSql");
		try (TraceSpan trace = Tracer.create("WriteOffPlugin-IWriteOffPlugin-buildBackSql", "buildBackSql"))
		{
			for (IWriteOffPlugin plugin : plugins)
			{
				Map<String, Map<String, List<Object[]>>> pluginSql = plugin.buildBackSql(records);
				if (pluginSql != null)
				{
					// Example: {scm:{sql1:[p1]}} and then {scm:{sql1:[p2]}} merge into
					// {scm:{sql1:[p1, p2]}}.
					CommonUtils.buildSqlMap(sqlMap, pluginSql);
				}
			}
		}
		return sqlMap;
	}

	public void viewWfLog(List<DynamicObject> wfLogs)
	{
		// Unlike the other methods, this one uses getAllPlugins rather than getAllPluginsWithLog
		// and opens no trace span.
		for (IWriteOffPlugin plugin : getAllPlugins("viewWfLog"))
		{
			plugin.viewWfLog(wfLogs);
		}
	}
}
