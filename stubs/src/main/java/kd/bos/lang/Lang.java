// Stand-in for the host platform: the user's language.
package kd.bos.lang;

public enum Lang {
    zh_CN, en_US, zh_TW;

    /**
     * This stub always gives zh_CN, whereas the platform's Lang.get gives the current user's
     * language.
     */
    public static Lang get() {
        return zh_CN;
    }
}
