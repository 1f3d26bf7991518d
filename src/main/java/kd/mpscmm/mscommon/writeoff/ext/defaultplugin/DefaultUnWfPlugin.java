/*
 * Dispatches each unwrite-off hook for one write-off type id to extension plugins fetched from
 * UnWfPluginFactory (or CommonUtils for beforeBackWriteOff), wrapping each dispatch in a Tracer
 * span. The check hooks and buildBackSql skip plugins that CommonUtils.isJump flags for the stored
 * type id. The write-back, delete and before-write-off hooks call only plugins whose type ids
 * CommonUtils.isContain matches. The isCa flag, fixed at construction, selects which check and
 * before-delete plugin lists the factory returns.
 */
package kd.mpscmm.mscommon.writeoff.ext.defaultplugin;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.lang.EngineLang;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWfEndWriteBackPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffCheckPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffPlugin;

/**
 * default反核销插件
 *
 */
public class DefaultUnWfPlugin implements IUnWriteOffPlugin, IUnWfEndWriteBackPlugin, IUnWriteOffCheckPlugin {

    private static final Log logger = LogFactory.getLog(DefaultUnWfPlugin.class);
    /**
     * Write-off type id this instance serves; getWriteOffTypeIds exposes it as a one-element set,
     * and every dispatch filters plugins against it.
     */
    private Long typeId;
    /**
     * Passed to UnWfPluginFactory when fetching check and before-delete plugins; stays false when
     * the one-argument constructor is used.
     */
    private boolean isCa;

    public DefaultUnWfPlugin(Long typeId) {
        this.typeId = typeId;
    }


    public DefaultUnWfPlugin(Long typeId, Boolean isCa) {
        this.typeId = typeId;
        // isCa is unboxed on assignment, so a null Boolean throws NullPointerException here.
        this.isCa = isCa;
    }

    /**
     * 指定类别插件.
     * <br/>
     *
     * @return 返回指定类别id
     */
    @Override
    public Set<Long> getWriteOffTypeIds() {
        return Collections.singleton(typeId);
    }

    @Override
    public boolean check(DynamicObject record) {
        List<IUnWriteOffCheckPlugin> plugins = UnWfPluginFactory.getCheckPlugin(isCa);
        // try-with-resources closes the span even when a plugin throws.
        try (TraceSpan span = Tracer.create("UnWriteOffPlugin-IUnWriteOffCheckPlugin-check", "check")) {
            for (IUnWriteOffCheckPlugin plugin : plugins) {
                if (CommonUtils.isJump(plugin.getWriteOffTypeIds(), typeId)) {
                    continue;
                }
                // The first applied plugin that returns false stops the loop and raises
                // KDBizException with the unWriteOffFail message, so true is returned only when
                // every applied plugin passes.
                if (!plugin.check(record)) {
                    throw new KDBizException(EngineLang.unWriteOffFail());
                }
            }
        }
        return true;
    }

    @Override
    public void check(List<DynamicObject> wfRecordList) {
        List<IUnWriteOffCheckPlugin> plugins = UnWfPluginFactory.getCheckPlugin(isCa);
        try (TraceSpan span = Tracer.create("UnWriteOffPlugin-IUnWriteOffCheckPlugin-batchCheck", "batchCheck")) {
            for (IUnWriteOffCheckPlugin plugin : plugins) {
                if (CommonUtils.isJump(plugin.getWriteOffTypeIds(), typeId)) {
                    continue;
                }
                // Each applied batch check is timed separately; a plugin that throws ends the loop
                // before its time is logged, and later plugins do not run.
                long start = System.currentTimeMillis();
                plugin.check(wfRecordList);
                long end = System.currentTimeMillis();
                logger.info("反核销校验插件" + plugin.getClass().getName() + "执行时间:" + (end - start) + "ms");
            }
        }

    }

    @Override
    public void endWriteBack(String DBRouteKey, List<DynamicObject> records) {
        List<IUnWfEndWriteBackPlugin> plugins = UnWfPluginFactory.getEndWriteBackPlugin();
        try (TraceSpan span = Tracer.create("UnWriteOffPlugin-IUnWfEndWriteBackPlugin-endWriteBack", "endWriteBack")) {
            for (IUnWfEndWriteBackPlugin plugin : plugins) {
                // Only plugins whose declared type ids isContain matches against this type id are
                // invoked, in list order, each with the same route key and record list.
                if (CommonUtils.isContain(plugin.getWriteOffTypeIds(), typeId)) {
                    plugin.endWriteBack(DBRouteKey, records);
                }
            }
        }
    }


    @Override
    public void autoBillDelete(String billType, List<Long> idList) {
        // This plugin list is fetched without the isCa flag, unlike the lists for check and
        // beforeWfRecordDelete.
        List<IUnWriteOffPlugin> plugins = UnWfPluginFactory.getAutoBillDeletePlugin();
        try (TraceSpan span = Tracer.create("UnWriteOffPlugin-IUnWriteOffPlugin-autoBillDelete", "autoBillDelete")) {
            for (IUnWriteOffPlugin plugin : plugins) {
                if (CommonUtils.isContain(plugin.getWriteOffTypeIds(), typeId)) {
                    plugin.autoBillDelete(billType, idList);
                }
            }
        }
    }

    @Override
    public void beforeWfRecordDelete(List<DynamicObject> records) {
        List<IUnWriteOffPlugin> plugins = UnWfPluginFactory.getBeforeWfRecordDeletePlugin(isCa);
        try (TraceSpan span = Tracer.create("UnWriteOffPlugin-IUnWriteOffPlugin-beforeWfRecordDelete", "beforeWfRecordDelete")) {
            for (IUnWriteOffPlugin plugin : plugins) {
                if (CommonUtils.isContain(plugin.getWriteOffTypeIds(), typeId)) {
                    plugin.beforeWfRecordDelete(records);
                }
            }
        }
    }


    @Override
    public void beforeBackWriteOff(DynamicObject record) {
        // Plugins here come from CommonUtils.getPlugins, given an empty array for the element
        // type, rather than from UnWfPluginFactory.
        List<IUnWriteOffPlugin> plugins = CommonUtils.getPlugins(new IUnWriteOffPlugin[0]);
        try (TraceSpan span = Tracer.create("UnWriteOffPlugin-IUnWriteOffPlugin-beforeBackWriteOff", "beforeBackWriteOff")) {
            for (IUnWriteOffPlugin plugin : plugins) {
                if (CommonUtils.isContain(plugin.getWriteOffTypeIds(), typeId)) {
                    plugin.beforeBackWriteOff(record);
                }
            }
        }
    }

    @Override
    public Map<String, Map<String, List<Object[]>>> buildBackSql(List<DynamicObject> records) {
        // 获取插件
        List<IUnWriteOffPlugin> plugins = UnWfPluginFactory.getBuildBackSqlPlugin();
        // Accumulates every plugin's result; it is returned empty when no plugin applies or all
        // return null.
        Map<String, Map<String, List<Object[]>>> map = new HashMap<>(16);
        try (TraceSpan span = Tracer.create("UnWriteOffPlugin-IUnWriteOffPlugin-buildBackSql", "buildBackSql")) {
            for (IUnWriteOffPlugin plugin : plugins) {
                if (CommonUtils.isJump(plugin.getWriteOffTypeIds(), typeId)) {
                    continue;
                }
                Map<String, Map<String, List<Object[]>>> sqlMap = plugin.buildBackSql(records);
                if (sqlMap == null) {
                    continue;
                }
                // Non-null results are merged into the accumulator by CommonUtils.buildSqlMap in
                // plugin list order.
                CommonUtils.buildSqlMap(map, sqlMap);
            }
        }
        return map;
    }
}
