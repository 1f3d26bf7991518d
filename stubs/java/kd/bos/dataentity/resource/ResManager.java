// Stand-in for the host platform: multi-language resources. Gives back the given (Chinese) text,
// with {0}, {1}... replaced by the args.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        String result = text;
        for (int i = 0; result != null && args != null && i < args.length; i++) {
            result = result.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return result;
    }
}
