/*
 * For each reverse write-off extension point, builds a new list of built-in plugin instances. For
 * the check and end-write-back points it also appends plugins registered under the named keys
 * through PluginProxy. Every list is a new modifiable ArrayList, and every call creates fresh
 * plugin instances, so no plugin state carries over between runs.
 */
package kd.mpscmm.mscommon.writeoff.ext.defaultplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.extplugin.PluginProxy;
import kd.mpscmm.mscommon.writeoff.common.util.CommonUtils;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.SaleUnWriteOffInvokeCalCheckPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.SaleUnWriteOffInvokeCalPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.SctmUnWriteBackBillByPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.cal.plugin.WriteBackVerifyStatusPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.plugin.SalContractBackWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.plugin.SalOrderArBackWriteOffPlugin;
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.plugin.SalOrderBackWriteOffPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IKdtxUnWfPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWfEndWriteBackPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffCheckPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffPlugin;

/**
 * 反核销标准插件：每个扩展点方法的内置插件列表，每次调用创建新实例。
 * 冲销（isCa）与反核销使用同样的内置插件。
 */
public class UnWfPluginFactory {

    /**
     * 反核销校验插件
     */
    public static List<IUnWriteOffCheckPlugin> getCheckPlugin(boolean isCa) {
        // Built-in plugins come first in the list, and registered extension plugins follow them.
        List<IUnWriteOffCheckPlugin> plugins = CommonUtils.getPlugins(
                new SalContractBackWriteOffPlugin(),
                new SalOrderBackWriteOffPlugin(),
                new SalOrderArBackWriteOffPlugin(),
                new SaleUnWriteOffInvokeCalCheckPlugin()
        );
        // 注册在扩展点下的反核销校验扩展插件
        plugins.addAll(PluginProxy.create(IUnWriteOffCheckPlugin.class, "SCMC_UNWRITEOFF_CHECK").getPlugins());
        return plugins;
    }

    /**
     * 反核销反写后置插件
     */
    public static List<IUnWfEndWriteBackPlugin> getEndWriteBackPlugin() {
        // Only the built-in plugin. getAllEndWriteBackPlugins starts from this list.
        return CommonUtils.getPlugins(new WriteBackVerifyStatusPlugin());
    }

    /**
     * 反核销反写后置插件：内置插件及注册在扩展点下的扩展插件
     */
    public static List<IUnWfEndWriteBackPlugin> getAllEndWriteBackPlugins(IUnWfEndWriteBackPlugin defaultPlugin) {
        // A fresh list of built-in plugins is copied first. The plugins PluginProxy creates for
        // the end-back key are then appended after them.
        List<IUnWfEndWriteBackPlugin> plugins = new ArrayList<>(getEndWriteBackPlugin());
        plugins.addAll(PluginProxy.create(defaultPlugin, IUnWfEndWriteBackPlugin.class, "SCMC_UNWRITEOFF_END_BACK").getPlugins());
        return plugins;
    }

    /**
     * 删除自动生成单据插件
     */
    public static List<IUnWriteOffPlugin> getAutoBillDeletePlugin() {
        // An empty array yields an empty but still modifiable list.
        return CommonUtils.getPlugins(new IUnWriteOffPlugin[0]);
    }

    /**
     * 删除核销记录前插件
     */
    public static List<IUnWriteOffPlugin> getBeforeWfRecordDeletePlugin(boolean isCa) {
        // Uses the same three receive-match plugins as the check list, but with
        // SaleUnWriteOffInvokeCalPlugin in place of the check variant. No registered extension
        // plugins are added here.
        return CommonUtils.getPlugins(
                new SalContractBackWriteOffPlugin(),
                new SalOrderBackWriteOffPlugin(),
                new SalOrderArBackWriteOffPlugin(),
                new SaleUnWriteOffInvokeCalPlugin()
        );
    }

    /**
     * 反写sql插件
     */
    public static List<IUnWriteOffPlugin> getBuildBackSqlPlugin() {
        // Only the two sales-order plugins add reverse write-back SQL.
        return CommonUtils.getPlugins(
                new SalOrderBackWriteOffPlugin(),
                new SalOrderArBackWriteOffPlugin()
        );
    }

    /**
     * 反核销最终一致性插件
     */
    public static List<IKdtxUnWfPlugin> getKdtxUnWfPlugin() {
        // A single built-in plugin. No registered extension plugins are added.
        return CommonUtils.getPlugins(new SctmUnWriteBackBillByPlugin());
    }
}
