/*
 * Runs every end-write-back plugin with the route key and the records inside one trace span. It
 * overrides wfTypeId to return the id given to setWfTypeId.
 */
package kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.mscommon.writeoff.business.config.manager.WriteOffParamManager;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWfEndWriteBackPlugin;

/**
 * 核销结束回写插件代理。没有核销类别配置，插件按设置的核销类别id筛选。
 */
public class WfEndWriteBackPluginProxy extends AbstractWFPluginProxy<IWfEndWriteBackPlugin>
{

	/**
	 * Null until setWfTypeId is called.
	 */
	private Long wfTypeId;

	public WfEndWriteBackPluginProxy(WriteOffParamManager paramManager)
	{
		super(paramManager);
	}

	/**
	 * 须在addPlugins之前设置
	 */
	public void setWfTypeId(Long wfTypeId)
	{
		this.wfTypeId = wfTypeId;
	}

	@Override
	protected Long wfTypeId()
	{
		return this.wfTypeId;
	}

	public void endWriteBack(String DBRouteKey, List<DynamicObject> records)
	{
		// The plugin list is fetched before the trace span opens, so the lookup is not counted
		// inside the span.
		List<IWfEndWriteBackPlugin> plugins = getAllPluginsWithLog("endWriteBack");
		try (TraceSpan trace = Tracer.create("WriteOffPlugin-IWfEndWriteBackPlugin-endWriteBack", "endWriteBack"))
		{
			for (IWfEndWriteBackPlugin plugin : plugins)
			{
				// An exception from one plugin stops the loop, so later plugins do not run.
				// Try-with-resources still closes the span.
				plugin.endWriteBack(DBRouteKey, records);
			}
		}
	}
}
