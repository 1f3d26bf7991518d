/*
 * Identifies a match group by an integer key. For that group it holds, per target bill alias, the
 * extra match info that a plugin sets.
 */
package kd.sdk.mpscmm.mscommon.writeoff.params;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 匹配组参数：插件按组设置扩展匹配条件。
 */
public class WriteOffGroupArgs {

    private final int uniquekey;
    /**
     * The mutable map is returned directly, so plugins add entries through the getter.
     */
    private final Map<String, ExtMatchInfo> extMatchInfos = new HashMap<>(4);

    public WriteOffGroupArgs(int uniquekey, List<WriteOffObjectBase> writeOffObjects, Map<String, Object> matchKeys) {
        this.uniquekey = uniquekey;
    }

    public int getUniquekey() {
        return uniquekey;
    }

    /** 键为目标单据别名 */
    public Map<String, ExtMatchInfo> getExtMatchInfos() {
        return extMatchInfos;
    }
}
