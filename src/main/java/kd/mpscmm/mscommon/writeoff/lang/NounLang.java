/*
 * Builds the localized label for a filter added by an extension plugin, inserting the plugin's
 * fully qualified class name.
 */
package kd.mpscmm.mscommon.writeoff.lang;

import kd.bos.dataentity.resource.ResManager;

/**
 * 核销名词
 */
public class NounLang {

    /**
     * 扩展插件追加的过滤条件名称
     */
    public static String extFilter(Class<?> pluginClass) {
        return ResManager.loadKDString("扩展插件过滤条件：{0}", "NounLang_0", "mpscmm-mscommon-writeoff", pluginClass.getName());
    }
}
