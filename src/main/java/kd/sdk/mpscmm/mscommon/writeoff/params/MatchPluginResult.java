package kd.sdk.mpscmm.mscommon.writeoff.params;

/**
 * 匹配插件给出的一个匹配条件：源字段值须等于目标单据的字段。
 */
public class MatchPluginResult {
}
