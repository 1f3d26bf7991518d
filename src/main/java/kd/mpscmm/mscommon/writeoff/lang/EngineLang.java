/*
 * Supplies the engine's localized messages. Each one is looked up through ResManager by a fixed
 * key under one shared project name. Only kdtxCallFail takes an argument, which fills a
 * placeholder.
 */
package kd.mpscmm.mscommon.writeoff.lang;

import kd.bos.dataentity.resource.ResManager;

/**
 * 核销引擎提示信息
 */
public class EngineLang {

    private static final String PROJECT = "mpscmm-mscommon-writeoff";

    public static String noMatchedWriteOffScheme() {
        return ResManager.loadKDString("当前单据操作未匹配到核销方案。", "EngineLang_0", PROJECT);
    }

    public static String writeOffSchemeNoEnable() {
        return ResManager.loadKDString("核销方案未启用。", "EngineLang_1", PROJECT);
    }

    public static String writeOffTypeNoEnable() {
        return ResManager.loadKDString("核销类别未启用。", "EngineLang_2", PROJECT);
    }

    public static String noneRecordGenerate() {
        return ResManager.loadKDString("未生成核销记录。", "EngineLang_3", PROJECT);
    }

    public static String writeOffValidateFail() {
        return ResManager.loadKDString("核销校验不通过。", "EngineLang_4", PROJECT);
    }

    public static String unWriteOffFail() {
        return ResManager.loadKDString("反核销校验不通过，不能反核销。", "EngineLang_5", PROJECT);
    }

    /**
     * The exception's message fills placeholder {0}. Because getMessage is called on e, e must not
     * be null.
     */
    public static String kdtxCallFail(Exception e) {
        return ResManager.loadKDString("调用最终一致性服务失败：{0}", "EngineLang_6", PROJECT, e.getMessage());
    }
}
