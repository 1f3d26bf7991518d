/*
 * Records which plugin supplied a group's extra match conditions, keeping the plugin's class name.
 */
package kd.sdk.mpscmm.mscommon.writeoff.params;

/**
 * 匹配插件为匹配组提供的扩展匹配条件。
 */
public class ExtMatchInfo {

    /** 提供条件的插件 */
    private String pluginName;

    /**
     * 记录提供条件的插件。
     */
    public void initMatchFilter(Object plugin) {
        // A null plugin stores a null name instead of throwing.
        this.pluginName = plugin == null ? null : plugin.getClass().getName();
    }
}
