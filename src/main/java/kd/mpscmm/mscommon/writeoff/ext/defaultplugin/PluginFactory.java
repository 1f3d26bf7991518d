/*
 * Builds and caches per-execution proxies that bundle write-off extension plugins with a write-off
 * type configuration, the parameter manager and the execution context. Each create method looks up
 * its own HashMap by a key derived from the type id, plus the match rule id for match proxies. On
 * a miss, it loads that kind's plugin list and PluginProxy from DefaultStandardPluginFactory once,
 * configures a new proxy, caches it and logs which plugins apply. Write-off, match, filter and
 * check proxies share one custom-parameter map held by the factory. Type proxies each get a fresh
 * map, write-back proxies take the caller's, and the static buildTypePluginProxy bypasses all
 * caching.
 */
package kd.mpscmm.mscommon.writeoff.ext.defaultplugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.mscommon.writeoff.business.config.manager.WriteOffParamManager;
import kd.mpscmm.mscommon.writeoff.business.config.vo.MatchRuleConfig;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy.CheckPluginProxy;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy.FilterPluginProxy;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy.MatchPluginProxy;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy.TypePluginProxy;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy.WfEndWriteBackPluginProxy;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy.WriteOffPluginProxy;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IFilterPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IMatchPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWfEndWriteBackPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffCheckPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffTypePlugin;

/**
 * 代理插件创建工厂
 *
 */
public class PluginFactory {
    private static final Log logger = LogFactory.getLog(PluginFactory.class);
    /**
     * 核销执行上下文
     */
    private WriteOffExecuteContext executeContext;

    /**
     * 核销参数管理
     */
    private WriteOffParamManager paramManager = null;

    /**
     * IWriteOffPlugin对象
     */
    private List<IWriteOffPlugin> wofPlugins = null;

    /**
     * IWriteOffPlugin的代理
     */
    private PluginProxy<IWriteOffPlugin> wofPluginProxy = null;

    /**
     * IWriteOffPlugin的代理对象实例
     */
    private Map<String, WriteOffPluginProxy> wofProxyInstance = new HashMap<>(16);

    /**
     * IMatchPlugin对象
     */
    private List<IMatchPlugin> mtPlugins = null;

    /**
     * IMatchPlugin的代理
     */
    private PluginProxy<IMatchPlugin> mtPluginProxy = null;

    /**
     * IMatchPlugin的代理对象实例
     */
    private Map<String, MatchPluginProxy> mtProxyInstance = new HashMap<>(16);

    /**
     * IFilterPlugin对象
     */
    private List<IFilterPlugin> fPlugins = null;

    /**
     * IFilterPlugin的代理
     */
    private PluginProxy<IFilterPlugin> fPluginProxy = null;

    /**
     * IFilterPlugin的代理对象实例
     */
    private Map<String, FilterPluginProxy> fProxyInstance = new HashMap<>(16);

    /**
     * IWriteOffCheckPlugin对象
     */
    private List<IWriteOffCheckPlugin> ckPlugins = null;

    /**
     * IWriteOffCheckPlugin的代理
     */
    private PluginProxy<IWriteOffCheckPlugin> ckPluginProxy = null;

    /**
     * IWriteOffCheckPlugin的代理对象实例
     */
    private Map<String, CheckPluginProxy> ckProxyInstance = new HashMap<>(16);


    /**
     * IWfEndWriteBackPlugin 对象
     */
    private List<IWfEndWriteBackPlugin> wfEPlugins = null;

    /**
     * IWfEndWriteBackPlugin 的代理
     */
    private PluginProxy<IWfEndWriteBackPlugin> wfEPluginProxy = null;

    /**
     * IWfEndWriteBackPlugin的代理对象实例
     */
    private Map<String, WfEndWriteBackPluginProxy> wfEProxyInstance = new HashMap<>(16);


    /**
     * IWriteOffTypePlugin 对象
     */
    private List<IWriteOffTypePlugin> typePlugins = null;

    /**
     * IWriteOffTypePlugin 的代理
     */
    private PluginProxy<IWriteOffTypePlugin> typePluginProxy = null;

    /**
     * IWriteOffTypePlugin的代理对象实例
     */
    private Map<String, TypePluginProxy> typeProxyInstance = new HashMap<>(16);


    /**
     * 自定义传递参数
     */
    private Map<String, Object> map = new HashMap<>(16);

    /**
     * With a context, its parameter manager is reused so proxies see the execution's parameters. A
     * null context falls back to WriteOffParamManager.create(); every proxy then receives a null
     * execution context.
     */
    public PluginFactory(WriteOffExecuteContext executeContext) {
        this.executeContext = executeContext;
        if (executeContext != null) {
            this.paramManager = executeContext.getWfParam();
        } else {
            this.paramManager = WriteOffParamManager.create();
        }
    }



    /**
     * 获取app的指定核销配置的插件
     * <br>
     *
     * @param typeConfig
     * @return
     */
    public WriteOffPluginProxy createWriteOffPluginProxy(WriteOffTypeConfig typeConfig ) {
        // wfMode stays null when there is no execution context.
        String wfMode = null;
        if (this.executeContext != null) {
            wfMode = this.executeContext.getWfMode();
        }
        return this.createWriteOffPluginProxy(typeConfig, wfMode);
    }

    /**
     * 获取指定核销配置的插件
     * <br>
     *
     * @param typeConfig
     * @param wfMode
     * @return
     */
    public WriteOffPluginProxy createWriteOffPluginProxy(WriteOffTypeConfig typeConfig, String wfMode) {
        // The cache key is only the type config's object id as a string, so wfMode is not part of
        // it; a second call for the same type with another mode returns the first proxy.
        String key = String.valueOf(typeConfig.getObjId());
        WriteOffPluginProxy proxy = this.wofProxyInstance.get(key);
        if (proxy == null) {
            // The plugin list and PluginProxy are reloaded together when either is null, which in
            // practice means once per factory. The mode therefore affects only this first load,
            // and later proxies for any type reuse the plugins chosen for the first mode.
            if (this.wofPlugins == null || this.wofPluginProxy == null) {
                this.wofPlugins = DefaultStandardPluginFactory.getWriteOffPlugin(wfMode);
                this.wofPluginProxy = DefaultStandardPluginFactory.getWriteOffPluginProxy(null);
            }
            proxy = new WriteOffPluginProxy(this.paramManager);
            // The factory-wide map handed over here is the same instance given to the match,
            // filter and check proxies, so custom values can pass between these proxies.
            proxy.setCustMap(this.map);
            proxy.setExecContext(this.executeContext);
            proxy.setTypeConfig(typeConfig);
            proxy.addPlugins(this.wofPlugins, this.wofPluginProxy);
            // The proxy is cached before logging, so the load message appears only on the first
            // creation for a key.
            this.wofProxyInstance.put(key, proxy);
            logger.info(String.format("核销扩展插件IWriteOffPlugin加载：核销类别【%s】，适用插件%s", typeConfig.getObj().get("name"), proxy.getAllPlugins()));
        }
        return proxy;
    }

    /**
     * 获取指定核销匹配规则的插件
     * <br>
     *
     * @param typeConfig
     * @param matchRuleConfig
     * @return
     */
    public MatchPluginProxy createMatchPluginProxy(WriteOffTypeConfig typeConfig, MatchRuleConfig matchRuleConfig) {
        // 缓存key由核销类别和匹配规则共同组成
        String key = typeConfig.getObjId() + "@@" + matchRuleConfig.getObjId();
        // The key joins type id and rule id; type 10 with rule 20 gives "10@@20". Each rule of a
        // type thus gets its own proxy while all of them share the loaded plugin list.
        MatchPluginProxy proxy = this.mtProxyInstance.get(key);
        if (proxy == null) {
            if (this.mtPlugins == null || this.mtPluginProxy == null) {
                this.mtPlugins = DefaultStandardPluginFactory.getMatchPlugin();
                this.mtPluginProxy = DefaultStandardPluginFactory.getMatchPluginProxy(null);
            }
            proxy = new MatchPluginProxy(this.paramManager);
            proxy.setCustMap(this.map);
            proxy.setExecContext(this.executeContext);
            proxy.setTypeConfig(typeConfig);
            // Unlike the other proxies, a match proxy also carries the match rule config.
            proxy.setMatchRuleConfig(matchRuleConfig);
            proxy.addPlugins(this.mtPlugins, this.mtPluginProxy);
            this.mtProxyInstance.put(key, proxy);
            logger.info(String.format("核销扩展插件IMatchPlugin加载：核销类别【%s】，匹配规则【%s】，适用插件%s", typeConfig.getObj().get("name"), matchRuleConfig.getObj().get("name"), proxy.getAllPlugins()));
        }

        return proxy;
    }

    /**
     * 获取指定核销配置的插件
     * <br>
     *
     * @param typeConfig
     * @return
     */
    public FilterPluginProxy createFilterPluginProxy(WriteOffTypeConfig typeConfig) {
        String key = String.valueOf(typeConfig.getObjId());
        FilterPluginProxy proxy = this.fProxyInstance.get(key);
        if (proxy == null) {
            // Same lazy-load and per-type cache pattern as the write-off proxy, but the filter
            // plugin list takes no mode argument.
            if (this.fPlugins == null || this.fPluginProxy == null) {
                this.fPlugins = DefaultStandardPluginFactory.getFilterPlugin();
                this.fPluginProxy = DefaultStandardPluginFactory.getFilterPluginProxy(null);
            }
            proxy = new FilterPluginProxy(this.paramManager);
            proxy.setCustMap(this.map);
            proxy.setExecContext(this.executeContext);
            proxy.setTypeConfig(typeConfig);
            proxy.addPlugins(this.fPlugins, this.fPluginProxy);
            this.fProxyInstance.put(key, proxy);
            logger.info(String.format("核销扩展插件IFilterPlugin加载：核销类别【%s】，适用插件%s", typeConfig.getObj().get("name"), proxy.getAllPlugins()));
        }
        return proxy;
    }

    public CheckPluginProxy createCheckPluginProxy(WriteOffTypeConfig typeConfig) {
        String key = String.valueOf(typeConfig.getObjId());
        CheckPluginProxy proxy = this.ckProxyInstance.get(key);
        if (proxy == null) {
            // Check plugins are loaded once and then shared by every type's check proxy.
            if (this.ckPlugins == null || this.ckPluginProxy == null) {
                this.ckPlugins = DefaultStandardPluginFactory.getWriteOffCheckPlugin();
                this.ckPluginProxy = DefaultStandardPluginFactory.getWriteOffCheckPluginProxy(null);
            }
            proxy = new CheckPluginProxy(this.paramManager);
            proxy.setCustMap(this.map);
            proxy.setExecContext(this.executeContext);
            proxy.setTypeConfig(typeConfig);
            proxy.addPlugins(this.ckPlugins, this.ckPluginProxy);
            this.ckProxyInstance.put(key, proxy);
            logger.info(String.format("核销扩展插件IWriteOffCheckPlugin加载：核销类别【%s】，适用插件%s", typeConfig.getObj().get("name"), proxy.getAllPlugins()));
        }
        return proxy;
    }


    /**
     * 获取指定插件代理
     * <br>
     *
     * @param wfTypeId
     *
     * @return
     */
    public WfEndWriteBackPluginProxy createWfEndWriteBackPluginProxy(Long wfTypeId, Map<String, Object> wfExtParams) {
        // The key is the raw type id rather than a config id; a null id gives the key "null".
        String key = String.valueOf(wfTypeId);
        WfEndWriteBackPluginProxy proxy = this.wfEProxyInstance.get(key);
        if (proxy == null) {
            if (this.wfEPlugins == null || this.wfEPluginProxy == null) {
                this.wfEPlugins = DefaultStandardPluginFactory.getWfEndWriteBackPlugin();
                this.wfEPluginProxy = DefaultStandardPluginFactory.getWfEndWriteBackPluginProxy(null);
            }
            proxy = new WfEndWriteBackPluginProxy(this.paramManager);
            // The caller's parameters replace the shared map, but only on creation: later calls
            // with the same type id return the cached proxy still holding the first call's map.
            proxy.setCustMap(wfExtParams);
            proxy.setExecContext(this.executeContext);
            // This proxy is configured from the type id alone, with no type config, which is why
            // the log below prints the id instead of a name.
            proxy.setWfTypeId(wfTypeId);
            proxy.addPlugins(this.wfEPlugins, this.wfEPluginProxy);
            this.wfEProxyInstance.put(key, proxy);
            logger.info(String.format("核销扩展插件IWfEndWriteBackPlugin加载：核销类别【%s】，适用插件%s", wfTypeId, proxy.getAllPlugins()));
        }
        return proxy;
    }


    /**
     * 获取指定核销配置的插件
     * <br>
     *
     * @param typeConfig
     * @return
     */
    public TypePluginProxy createTypePluginProxy(WriteOffTypeConfig typeConfig) {
        String key = String.valueOf(typeConfig.getObjId());
        TypePluginProxy proxy = this.typeProxyInstance.get(key);
        if (proxy == null) {
            if (this.typePlugins == null || this.typePluginProxy == null) {
                // Type plugins come from getTypeWriteBackPlugin, the same source
                // buildTypePluginProxy uses.
                this.typePlugins = DefaultStandardPluginFactory.getTypeWriteBackPlugin();
                this.typePluginProxy = DefaultStandardPluginFactory.getTypePluginProxy(null);
            }
            proxy = new TypePluginProxy(this.paramManager);
            proxy.setTypeConfig(typeConfig);
            // Each type proxy gets its own empty map, so custom values set through it are not seen
            // by other proxies.
            proxy.setCustMap(new HashMap<>(16));
            proxy.setExecContext(this.executeContext);
            proxy.addPlugins(this.typePlugins, this.typePluginProxy);
            this.typeProxyInstance.put(key, proxy);
            logger.info(String.format("核销扩展插件IWriteOffTypePlugin加载：核销类别【%s】，适用插件%s", typeConfig.getObj().get("name"), proxy.getAllPlugins()));
        }
        return proxy;
    }

    /**
     * 获取指定核销配置的插件（不缓存）
     * <br>
     *
     * @param typeConfig
     * @param manager
     * @return
     */
    public static TypePluginProxy buildTypePluginProxy(WriteOffTypeConfig typeConfig, Map<String, Object> wfExtParams, WriteOffParamManager manager) {
        // The plugin list and PluginProxy are loaded on every call and nothing is cached, so each
        // call yields a new proxy.
        List<IWriteOffTypePlugin> typePlugins = DefaultStandardPluginFactory.getTypeWriteBackPlugin();
        PluginProxy<IWriteOffTypePlugin> typePluginProxy = DefaultStandardPluginFactory.getTypePluginProxy(null);
        // No execution context is set here, unlike in createTypePluginProxy; custom values come
        // only from the caller's map.
        TypePluginProxy proxy = new TypePluginProxy(manager);
        proxy.setTypeConfig(typeConfig);
        proxy.setCustMap(wfExtParams);
        proxy.addPlugins(typePlugins, typePluginProxy);
        logger.info(String.format("核销扩展插件IWriteOffTypePlugin加载：核销类别【%s】，适用插件%s", typeConfig.getObj().get("name"), proxy.getAllPlugins()));
        return proxy;
    }
}
