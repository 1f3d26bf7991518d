/*
 * Helpers for the receive-match plugins. Three message builders put a localized prefix before a
 * response message, and use a localized fallback when the response or its message is missing. The
 * rest are a varargs null check, a random positive long, and a SHA-256 hex digest of an object's
 * fastjson text.
 */
package kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.helper;

import com.alibaba.fastjson.JSON;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ThreadLocalRandom;

import kd.bos.dataentity.resource.ResManager;
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.pojo.WriteOffArResponse;
import kd.mpscmm.mscommon.writeoff.ext.scmc.receivematch.pojo.WriteOffResponse;

/**
 * 收款匹配插件公共方法
 */
public class CommonHelper {

    /**
     * 收款单匹配（校验）失败提示
     */
    public static String showMatchFailMsg(WriteOffResponse response) {
        // A null response is handled here, so getMessage receives null and returns the fallback
        // text.
        return ResManager.loadKDString("收款单匹配未通过：", "CommonHelper_1", "mpscmm-mscommon-writeoff")
                + getMessage(response == null ? null : response.getMessage());
    }

    /**
     * 收款单取消匹配（校验）失败提示
     */
    public static String showCalMatchFailMsg(WriteOffResponse response) {
        return ResManager.loadKDString("收款单取消匹配未通过：", "CommonHelper_3", "mpscmm-mscommon-writeoff")
                + getMessage(response == null ? null : response.getMessage());
    }

    /**
     * 期初预收接口失败提示
     */
    public static String getErrorMsg(WriteOffArResponse response) {
        return ResManager.loadKDString("期初预收单匹配未通过：", "CommonHelper_4", "mpscmm-mscommon-writeoff")
                + getMessage(response == null ? null : response.getMessage());
    }

    private static String getMessage(String message) {
        // Text that is only whitespace also counts as missing. Any other message is returned as
        // is, without trimming.
        if (message == null || message.trim().isEmpty()) {
            return ResManager.loadKDString("接口未返回结果。", "CommonHelper_5", "mpscmm-mscommon-writeoff");
        }
        return message;
    }

    /**
     * 全部参数均不为null时返回true
     */
    public static boolean notNull(Object... values) {
        // With no arguments the loop does not run, so the result is true.
        for (Object value : values) {
            if (value == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * 随机正长整数，用作抵销明细ID
     */
    public static Long getRandomLong() {
        // The lower bound is inclusive and the upper bound exclusive, so the value is always
        // between 1 and Long.MAX_VALUE - 1.
        return ThreadLocalRandom.current().nextLong(1L, Long.MAX_VALUE);
    }

    /**
     * 对象JSON串的SHA-256摘要（十六进制）
     */
    public static String calculateObjectSHA(Object obj) {
        try {
            // The object is serialized to JSON, encoded as UTF-8 and hashed, giving a 32-byte
            // digest.
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(JSON.toJSONString(obj).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Each byte becomes two lowercase hex digits, for example 10 gives "0a" and -1
                // gives "ff", so the result is 64 characters long.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must support SHA-256, so this exception is not expected. It is
            // wrapped so callers need not handle a checked exception.
            throw new IllegalStateException(e);
        }
    }
}
