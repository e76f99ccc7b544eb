// Stand-in for the host platform: localized texts; returns the given text with {0}, {1}... filled in.
package kd.bos.dataentity.resource;

public class ResManager {
    /**
     * key and project are ignored here; the platform looks the text up by them.
     */
    public static String loadKDString(String text, String key, String project, Object... args) {
        if (text == null || args == null) {
            return text;
        }
        String out = text;
        for (int i = 0; i < args.length; i++) {
            out = out.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return out;
    }
}
