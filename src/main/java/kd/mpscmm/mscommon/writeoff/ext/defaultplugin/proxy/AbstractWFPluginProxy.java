/*
 * Holds the standard and extension plugins for one write-off extension point and gives callers the
 * list to run for a given method. addPlugins keeps only plugins whose type IDs include the current
 * write-off type, so setTypeConfig has to be called first. getAllPlugins builds the list once per
 * method name and passes the shared custom map, execution context, type config and scheme config
 * into each AbstractWriteOffExtPlugin. It then removes plugins that the param manager marks as
 * broken for that method and caches the result. Subclasses wrap that list in methods that call
 * each plugin and combine the answers.
 */
package kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.mpscmm.mscommon.writeoff.business.config.manager.WriteOffParamManager;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.common.util.MapUtils;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.AbstractWriteOffExtPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.SchemeContextConfig;

public abstract class AbstractWFPluginProxy<T extends IWriteOffBasePlugin> implements IWriteOffBasePlugin
{
	
	protected static final Log log = LogFactory.getLog(AbstractWFPluginProxy.class);
		
	/**
	 * 标准插件列表
	 */
	private List<T>						 standardPlugins = new ArrayList<>(16);
	
	/**
	 * 扩展插件列表
	 */
	private List<T>						 extPlugins		 = new ArrayList<>(16);
	
	private WriteOffExecuteContext		 execContext;
	
	private WriteOffTypeConfig			 wftConfig;
	private SchemeContextConfig			 schemeContextConfig;
	
	private Map<String, Object>			 custMap		 = new HashMap<>();
	
	/**
	 * Caches the plugin list per method name, and the null key holds the full list used by
	 * getAllPlugins(). Once a key is filled, initPlugin is not run for it again, so later setter
	 * calls (other than setSchemeContextConfig, which pushes directly) do not reach the plugins
	 * through this path.
	 */
	private Map<String, List<T>>		 methodPlugins	 = new HashMap<>(16);
	
	/**
	 * May be null, and then no plugin is ever removed as broken.
	 */
	private WriteOffParamManager		 paramManager	 = null;
	
	public AbstractWFPluginProxy(WriteOffParamManager paramManager)
	{
		this.paramManager = paramManager;
	}

	/**
	 * 判断是否存在可执行的扩展点插件。
	 * 
	 * @return 是否拥有可执行的扩展点插件，true：有，false：没有
	 */
	public boolean isOnPlugin()
	{
		// Uses the null key, so the breaker filter is skipped and every accepted plugin counts.
		List<T> plugins = getAllPlugins();
		return plugins != null && !plugins.isEmpty();
	}

	@Override
	public Map<String, Set<String>> preparePropKey()
	{
		Map<String, Set<String>> allKeys = new HashMap<>(16);
		List<T> allPlugins = getAllPlugins();
		for (T t : allPlugins)
		{
			// Each plugin's key sets are added into allKeys under the same map key, so the result
			// is the union over all plugins. A null or empty map from a plugin adds nothing.
			Map<String, Set<String>> pkeys = t.preparePropKey();
			// 多个插件之间的map进行合并
			mapMerge(allKeys, pkeys);
		}
		return allKeys;
	}

	/**
	 * 将map合并到tgtMap
	 * @param tgtMap
	 * @param map
	 */
	private void mapMerge(Map<String, Set<String>> tgtMap, Map<String, Set<String>> map)
	{
		if (tgtMap == null || map == null || map.isEmpty())
		{
			return;
		}
		for (Map.Entry<String, Set<String>> mapEntry : map.entrySet())
		{
			// Values are added to the set that MapUtils.mapGetSetValue returns for the key, on top
			// of what earlier plugins put there.
			MapUtils.mapGetSetValue(tgtMap, mapEntry.getKey()).addAll(mapEntry.getValue());
		}
	}

	/**
	 * 全局自定义变量记录器，可以把一些变量记录到这个map
	 * 
	 * @param custMap
	 */
	public void setCustMap(Map<String, Object> custMap)
	{
		this.custMap = custMap;
	}

	/**
	 * 设置执行阶段的上下文
	 * 
	 * @param execContext
	 */
	public void setExecContext(WriteOffExecuteContext execContext)
	{
		this.execContext = execContext;
	}

	/**
	 * 设置核销类别
	 * 
	 * @param typeConfig
	 */
	public void setTypeConfig(WriteOffTypeConfig typeConfig)
	{
		this.wftConfig = typeConfig;
	}

	/**
	 * 设置核销方案
	 * 
	 * @param schemeContextConfig
	 */
	public void setSchemeContextConfig(SchemeContextConfig schemeContextConfig)
	{
		this.schemeContextConfig = schemeContextConfig;
		// 注入方案上下文
		List<T> plugins = new ArrayList<>(16);
		// The scheme config is pushed straight into the plugins already held, because lists cached
		// by getAllPlugins are not re-initialised when this setter runs later.
		plugins.addAll(getStandardPlugins());
		plugins.addAll(getExtPlugins());
		for (T plugin : plugins)
		{
			if (plugin instanceof AbstractWriteOffExtPlugin)
			{
				AbstractWriteOffExtPlugin extPlugin = (AbstractWriteOffExtPlugin) plugin;
				extPlugin.setSchemeContextConfig(schemeContextConfig);
			}
		}
	}

	@Override
	public Set<Long> getWriteOffTypeIds()
	{
		// The proxy itself declares no write-off type; only the wrapped plugins' IDs are checked.
		return null;
	}

	protected final List<T> getStandardPlugins()
	{
		return this.standardPlugins;
	}

	public List<T> getExtPlugins()
	{
		return this.extPlugins;
	}

	/**
	 * 获取所有扩展点插件
	 * 
	 * @return
	 */
	public final List<T> getAllPlugins()
	{
		return getAllPlugins(null);
	}

	public final List<T> getAllPlugins(String methodName)
	{
		// HashMap allows a null key, so getAllPlugins() caches under null like any method name.
		List<T> plugins = this.methodPlugins.get(methodName);
		if (plugins == null)
		{
			plugins = new ArrayList<>(16);
			// Standard plugins always come before extension plugins, each group in the order
			// addPlugins accepted them.
			plugins.addAll(getStandardPlugins());
			plugins.addAll(getExtPlugins());
			for (T t : plugins)
			{
				// 初始化插件，附件一些扩展参数
				initPlugin(t);
			}
			//被标识熔断的，要删除。
			Long wfTypeId = wfTypeId();
			// Removal needs a non-empty method name, a param manager and at least one configured
			// breaker entry, so the null key from getAllPlugins() never filters.
			if (StringUtils.isNotEmpty(methodName) && this.paramManager != null && wfTypeId != null && !MapUtils.isEmpty(this.paramManager.getBreakPluginMethods()))
			{
				Iterator<T> pluginIterator = plugins.iterator();
				while (pluginIterator.hasNext())
				{
					T plugin = pluginIterator.next();
					String pluginName = plugin.getClass().getSimpleName();
    				// Plugins are matched by simple class name, so two classes with the same
    				// simple name in different packages are broken together.
    				if (this.paramManager.isBreakPlugin(wfTypeId, pluginName, methodName))
    				{
    					pluginIterator.remove();
    					String wfTypeName = null;
    					WriteOffTypeConfig typeConfig = getWriteOffTypeConfig();
    					if (typeConfig != null)
    					{
    						wfTypeName = typeConfig.getName();
    					}
    					else
    					{
    						wfTypeName = String.valueOf(wfTypeId);
    					}
    					log.info(String.format("核销类别【%s】插件【%s】方法【%s】进行熔断！", wfTypeName,pluginName, methodName));
    				}
				}
			}
			// The list is cached even when it ends up empty, so the breaker check runs once per
			// method name.
			this.methodPlugins.put(methodName, plugins);

		}

		return plugins;

	}

	public final List<T> getAllPluginsWithLog(String methodName)
	{
		List<T> plugins = getAllPlugins(methodName);
		// 打印日志
		printLog(plugins, methodName);
		return plugins;
	}

	public final void addPlugins(List<T> standardPlugins, PluginProxy<T> pluginProxy)
	{
		for (T standardPlugin : standardPlugins)
		{
			// Plugins that fail isPluginAct are dropped here. Calling addPlugins again appends the
			// accepted plugins without removing duplicates.
			if (isPluginAct(standardPlugin))
			{
				this.standardPlugins.add(standardPlugin);
			}
		}

		List<T> plugins = pluginProxy.getPlugins();
		for (T extPlugin : plugins)
		{
			if (isPluginAct(extPlugin))
			{
				this.extPlugins.add(extPlugin);
			}
		}

	}

	protected final WriteOffTypeConfig getWriteOffTypeConfig()
	{
		return this.wftConfig;
	}

	protected SchemeContextConfig getSchemeContextConfig()
	{
		return this.schemeContextConfig;
	}

	/**
	 * 判断当前插件是否可以执行的
	 * 
	 * @param p
	 * @return
	 */
	protected boolean isPluginAct(T p)
	{
		if (p == null)
		{
			return false;
		}
		Set<Long> pvalue = p.getWriteOffTypeIds();
		
		// The ID comes from wfTypeId, which gives 0L while no type config is set. setTypeConfig
		// must therefore run before addPlugins for a plugin declaring the real type to be kept.
		return CommonUtils.isContain(pvalue, this.wfTypeId());
	}

	protected Long wfTypeId()
	{
		WriteOffTypeConfig writeOffTypeConfig = getWriteOffTypeConfig();
		if (writeOffTypeConfig != null)
		{
			return writeOffTypeConfig.getId();
		}
		// Without a type config the ID is 0L, never null.
		return 0L;
	}

	/**
	 * 初始化插件，传入插件需要的公用信息。
	 * 
	 * @param plugin
	 */
	protected void initPlugin(IWriteOffBasePlugin plugin)
	{
		// Only AbstractWriteOffExtPlugin subclasses receive the shared state; other
		// implementations run without it.
		if (plugin instanceof AbstractWriteOffExtPlugin)
		{
			AbstractWriteOffExtPlugin extPlugin = (AbstractWriteOffExtPlugin) plugin;
			extPlugin.setCustMap(this.custMap);
			// 设置上下文信息
			extPlugin.setExecuteContext(this.execContext);
			// 传入类别
			extPlugin.setWftConfig(this.wftConfig);
			extPlugin.setSchemeContextConfig(this.schemeContextConfig);
		}
	}

	protected final void printLog(List<? extends IWriteOffBasePlugin> plugins, String methodName)
	{

		// A null or empty list is logged only at debug level, then the method returns.
		if (plugins == null || plugins.isEmpty())
		{
			if (log.isDebugEnabled())
				log.debug("执行扩展点【"+methodName+"】需要无可执行的插件。");
			return;
		}

		List<String> clazzNames = new ArrayList<>(16);
		for (IWriteOffBasePlugin plugin : plugins)
		{
			clazzNames.add(plugin.getClass().getName());
		}

		// The message names the type and, when set, the scheme ID. Without a type config only the
		// method name and class names are logged.
		if (this.wftConfig != null)
		{
			String wftName = wftConfig.getName();
			if (this.schemeContextConfig != null)
			{
				log.info("当前核销类别【" + wftName + "】核销方案【" + this.schemeContextConfig.getSchemeId() + "】 执行扩展点【" + methodName + "】需要执行以下插件：" + String.valueOf(clazzNames));
			}
			else
			{
				log.info("当前核销类别【" + wftName + "】 执行扩展点【" + methodName + "】需要执行以下插件：" + String.valueOf(clazzNames));
			}
		}
		else
		{
			log.info("执行扩展点【" + methodName + "】需要执行以下插件：" + String.valueOf(clazzNames));
		}

	}
}
