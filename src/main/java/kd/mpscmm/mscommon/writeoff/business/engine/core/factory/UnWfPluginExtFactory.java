/*
 * Assembles reversal plugins for one write-off type. Built-in plugins come first and extension
 * plugins from PluginProxy follow, both filtered by WfPluginExtFactory.ofType on the type id.
 * buildBackSql starts from DefaultUnWfPlugin's SQL and merges each matching extension's SQL into
 * that same map through CommonUtils.buildSqlMap.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.factory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.extplugin.PluginProxy;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.DefaultUnWfPlugin;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.UnWfPluginFactory;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IKdtxUnWfPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffPlugin;

/**
 * 反核销插件扫描：按核销类别取内置插件和扩展插件
 */
public class UnWfPluginExtFactory {

    /**
     * 核销类别的反核销最终一致性插件，内置插件在前
     */
    public List<IKdtxUnWfPlugin> kdtxBackWfPlugin(Long wfTypeId) {
        // A new list is built so that addAll does not modify the built-in list.
        List<IKdtxUnWfPlugin> plugins = new ArrayList<>(UnWfPluginFactory.getKdtxUnWfPlugin());
        plugins.addAll(PluginProxy.create(IKdtxUnWfPlugin.class, "SCMC_UNWRITEOFF_KDTX").getPlugins());
        return WfPluginExtFactory.ofType(plugins, wfTypeId);
    }

    /**
     * 核销类别的反写sql：内置插件（DefaultUnWfPlugin汇总）与扩展插件合并
     */
    public Map<String, Map<String, List<Object[]>>> buildBackSql(List<DynamicObject> records, WriteOffTypeConfig typeConfig) {
        Long wfTypeId = typeConfig.getId();
        // The map is shaped route -> SQL text -> parameter rows, matching how the write-back
        // services run one batch per SQL on a route.
        Map<String, Map<String, List<Object[]>>> sqlMap = new DefaultUnWfPlugin(wfTypeId).buildBackSql(records);
        List<IUnWriteOffPlugin> extPlugins = PluginProxy.create(IUnWriteOffPlugin.class, "SCMC_UNWRITEOFF_PLUGIN").getPlugins();
        for (IUnWriteOffPlugin plugin : WfPluginExtFactory.ofType(extPlugins, wfTypeId)) {
            Map<String, Map<String, List<Object[]>>> pluginSql = plugin.buildBackSql(records);
            // A plugin that returns null contributes nothing to the merge.
            if (pluginSql != null) {
                CommonUtils.buildSqlMap(sqlMap, pluginSql);
            }
        }
        return sqlMap;
    }
}
