/*
 * Adapts match plugins to the matching engine. It collects extra match conditions, QFilter-based
 * filters, per-group match infos and the BOTP track relation from plugins that apply to both the
 * current write-off type and the current match rule. setMatchRuleConfig must be called before
 * addPlugins, because acceptance reads the rule's object ID. The batch method turns engine groups
 * into plugin argument objects keyed by position, then copies each plugin's returned infos back
 * onto the matching group.
 */
package kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.mscommon.writeoff.business.config.manager.WriteOffParamManager;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchRuleConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.WfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.FilterFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.IWFFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.match.entity.filter.impl.QWFFilter;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchConditionInfo;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchGroup;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.lang.NounLang;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IMatchPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.ExtMatchInfo;
import kd.sdk.mpscmm.mscommon.writeoff.params.MatchPluginResult;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffGroupArgs;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectArgs;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectBase;

public class MatchPluginProxy extends AbstractWFPluginProxy<IMatchPlugin>
{
	
	/**
	 * Hides the inherited log, so this class's own code logs under MatchPluginProxy, while the
	 * inherited printLog still uses the base class logger.
	 */
	public static final Log log = LogFactory.getLog(MatchPluginProxy.class);
	
	public MatchPluginProxy(WriteOffParamManager paramManager) 
	{
		super(paramManager);
	}

	private MatchRuleConfig matchRuleConfig = null;

	public void setMatchRuleConfig(MatchRuleConfig matchRuleConfig)
	{
		this.matchRuleConfig = matchRuleConfig;
	}

	/**
	 * 配置了当前核销类别和匹配规则的插件才执行。
	 */
	@Override
	protected boolean isPluginAct(IMatchPlugin p)
	{
		// Both type and rule must match. matchRuleConfig is dereferenced here, so it has to be set
		// first, and its object ID is cast to Long.
		return super.isPluginAct(p) && CommonUtils.isContain(p.getMachRuleIds(), (Long) matchRuleConfig.getObjId());
	}



	public String botpTrackRelation(DynamicObject srcConfigObj, DynamicObject tgtConfigObj)
	{
		List<IMatchPlugin> allPlugins = getAllPlugins("botpTrackRelation");
		if (allPlugins.isEmpty())
		{
			// With no plugins the answer is "trackNone".
			return "trackNone";
		}
		// Only the last plugin answers and earlier ones are not called. Because extension plugins
		// are listed after standard ones, an extension plugin's answer takes precedence.
		IMatchPlugin lastPlugin = allPlugins.get(allPlugins.size() - 1);
		return lastPlugin.botpTrackRelation(srcConfigObj, tgtConfigObj);
	}

	public List<MatchPluginResult> matchCondition(WriteOffObject writeOffObject)
	{
		// Converts the engine object into the SDK argument type before any plugin sees it.
		return matchCondition(WfPluginExtFactory.writeObjectChangeArgs(writeOffObject));
	}

	private List<MatchPluginResult> matchCondition(WriteOffObjectArgs writeOffObject)
	{
		List<IMatchPlugin> allPlugins = getAllPlugins("matchCondition");
		if (allPlugins.isEmpty())
		{
			return Collections.emptyList();
		}
		List<MatchPluginResult> list = new ArrayList<>(4);
		for (IMatchPlugin plugin : allPlugins)
		{
			List<MatchPluginResult> matchCondition = plugin.matchCondition(writeOffObject);
			// 没考虑筛子的顺序
			if (matchCondition != null)
			{
				// Results are concatenated in plugin order, and a null answer is skipped.
				list.addAll(matchCondition);
			}
		}

		return list;
	}

	/**
	 * 调用匹配插件提供过滤条件
	 * 
	 * @param value
	 *            匹配值
	 * @param curEntity
	 *            当前配置的实体编码
	 * @param findEntity
	 *            要找的实体编码
	 * @return
	 */
	public List<IWFFilter> getMatchFilters(Object value, String curEntity, String findEntity)
	{

		// Fetched under "getMatchFilter", the name of the plugin method, so breakers must be
		// configured against that name.
		List<IMatchPlugin> plugins = getAllPlugins("getMatchFilter");
		if (plugins.isEmpty())
		{
			return Collections.emptyList();
		}
		List<IWFFilter> filters = new ArrayList<>();
		for (IMatchPlugin p : plugins)
		{
			QFilter qf = p.getMatchFilter(value, curEntity, findEntity);

			if (qf != null)
			{
				QWFFilter wfFilter = FilterFactory.createQFilter(qf);
				// The info labels the filter with the plugin class and the QFilter's text,
				// recording which plugin added the condition.
				wfFilter.setInfo(new WriteOffMatchConditionInfo(NounLang.extFilter(p.getClass()), null, String.valueOf(qf)));
				filters.add(wfFilter);
			}
		}
		return filters;
	}

	/**
	 * 执行批量调用方法
	 */
	public void batchSetGroupMatchFilter(String srcAlias, List<WriteOffMatchGroup> groups)
	{
		List<IMatchPlugin> plugins = getAllPluginsWithLog("batchSetMatchFilter");
		if (plugins.isEmpty())
		{
			return;
		}

		// Each group's position is its unique key; for example, three groups get keys 0, 1 and 2.
		// keyToGroup maps each key back to its group once plugins fill the args.
		Map<Integer, WriteOffMatchGroup> keyToGroup = new HashMap<>(groups.size());
		List<WriteOffGroupArgs> groupArgs = new ArrayList<>(groups.size());
		int i = 0;
		for (WriteOffMatchGroup writeOffMatchGroup : groups)
		{
			List<WriteOffObject> writeOffObjects = writeOffMatchGroup.getWriteOffObjects();
			List<WriteOffObjectBase> bases = new ArrayList<>(writeOffObjects.size());
			for (WriteOffObject writeOffObject : writeOffObjects)
			{
				// Plugins receive only each object's WriteOffObjectBase, not the engine object
				// itself.
				bases.add(writeOffObject.getWriteOffObjectBase());
			}
			WriteOffGroupArgs args = new WriteOffGroupArgs(i, bases, writeOffMatchGroup.getMatchKeys());
			groupArgs.add(args);
			keyToGroup.put(i, writeOffMatchGroup);
			i++;
		}
		try(TraceSpan trace = Tracer.create("WriteOffPlugin-IMatchPlugin-batchSetGroupMatchFilter", "batchSetGroupMatchFilter"))
		{
			
			// The same args objects go to every plugin in turn. Results are read back from them
			// after each call and then cleared, so each plugin's infos are taken once, as its own.
			for (IMatchPlugin plugin : plugins)
			{
				// 处理参数,该方法扩展参数后再运行。
				plugin.batchSetMatchFilter(srcAlias, groupArgs);
				// 处理结果
				// 注意，可能取不到对应的key和filter
				for (WriteOffGroupArgs args : groupArgs)
				{
					Map<String, ExtMatchInfo> filters = args.getExtMatchInfos();
					if (filters == null || filters.isEmpty())
					{
						continue;
					}
					// The unique key carried by the args leads back to the group it was built from
					// above.
					WriteOffMatchGroup writeOffMatchGroup = keyToGroup.get(args.getUniquekey());
					for (Map.Entry<String, ExtMatchInfo> entrySet : filters.entrySet())
					{
						// 注意这里设置了过滤条件
						ExtMatchInfo extMatchInfo = entrySet.getValue();
						// 初始化
						extMatchInfo.initMatchFilter(plugin);
						writeOffMatchGroup.addExtMatchInfo(entrySet.getKey(), extMatchInfo);
					}
					filters.clear();
				}
	
			}
		} 
	}
	
}
