package kd.sdk.mpscmm.mscommon.writeoff.params;

import kd.bos.orm.query.QFilter;

/**
 * 匹配插件为匹配组提供的扩展匹配条件。
 */
public class ExtMatchInfo {

    private final QFilter matchFilter;

    /** 提供条件的插件 */
    private String pluginName;

    public ExtMatchInfo(QFilter matchFilter) {
        this.matchFilter = matchFilter;
    }

    /**
     * 记录提供条件的插件。
     */
    public void initMatchFilter(Object plugin) {
        this.pluginName = plugin == null ? null : plugin.getClass().getName();
    }

    public QFilter getMatchFilter() {
        return matchFilter;
    }

    public String getPluginName() {
        return pluginName;
    }
}
