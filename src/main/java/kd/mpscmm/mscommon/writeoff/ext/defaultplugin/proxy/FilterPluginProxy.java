package kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy;

import kd.mpscmm.mscommon.writeoff.business.config.manager.WriteOffParamManager;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IFilterPlugin;

/**
 * Filter-plugin proxy that declares only a constructor, which passes the parameter manager to
 * AbstractWFPluginProxy.
 */
public class FilterPluginProxy extends AbstractWFPluginProxy<IFilterPlugin>
{

	public FilterPluginProxy(WriteOffParamManager paramManager)
	{
		super(paramManager);
	}
}
