/*
 * Static helpers that gather write-off plugins for one type. Each list starts with
 * DefaultStandardPluginFactory's built-in plugins, appends those from the matching plugin proxy,
 * and keeps only plugins whose getWriteOffTypeIds contains the type id. It also wraps a write-off
 * object's base into plugin arguments.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.factory;

import java.util.ArrayList;
import java.util.List;

import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffObject;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.DefaultStandardPluginFactory;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.IWriteOffBasePlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IKdtxWfPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffStrategyPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.params.WriteOffObjectArgs;

/**
 * 核销插件扫描：按核销类别取内置插件和扩展插件（内置在前），并把核销对象转换成插件参数
 */
public class WfPluginExtFactory {

    /**
     * 核销类别的核销策略插件
     */
    public static List<IWriteOffStrategyPlugin> execute(WriteOffTypeConfig typeConfig) {
        // Built-in plugins come before extensions, and ofType keeps that order.
        List<IWriteOffStrategyPlugin> plugins = new ArrayList<>(DefaultStandardPluginFactory.getWriteOffStrategyPlugin());
        plugins.addAll(DefaultStandardPluginFactory.getWriteOffStrategyPluginProxy().getPlugins());
        return ofType(plugins, typeConfig.getId());
    }

    /**
     * 核销类别的最终一致性核销插件
     */
    public static List<IKdtxWfPlugin> kdtxWfPlugins(Long wfTypeId) {
        List<IKdtxWfPlugin> plugins = new ArrayList<>(DefaultStandardPluginFactory.getKDTXWfPlugin());
        plugins.addAll(DefaultStandardPluginFactory.getKDTXWfPluginProxy().getPlugins());
        return ofType(plugins, wfTypeId);
    }

    public static WriteOffObjectArgs writeObjectChangeArgs(WriteOffObject writeOffObject) {
        return new WriteOffObjectArgs(writeOffObject.getWriteOffObjectBase());
    }

    /**
     * Package-private so UnWfPluginExtFactory can reuse the same filter. Input order is kept, and
     * a plugin whose type ids do not include wfTypeId is dropped.
     */
    static <T extends IWriteOffBasePlugin> List<T> ofType(List<T> plugins, Long wfTypeId) {
        List<T> result = new ArrayList<>(plugins.size());
        for (T plugin : plugins) {
            if (CommonUtils.isContain(plugin.getWriteOffTypeIds(), wfTypeId)) {
                result.add(plugin);
            }
        }
        return result;
    }
}
