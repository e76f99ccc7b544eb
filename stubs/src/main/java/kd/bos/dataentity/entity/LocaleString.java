// Stand-in for the host platform: a text in several languages; the stand-in keeps one.
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> implements ILocaleString {
    private String value;

    public LocaleString() {
    }

    public LocaleString(String value) {
        this.value = value;
    }

    /**
     * Entries put by language never change this value, unlike the platform, which reads the
     * current language's entry.
     */
    public String getLocaleValue() {
        return value;
    }

    public void setLocaleValue(String value) {
        this.value = value;
    }

    public String get(Object lang) {
        String v = super.get(lang);
        return v == null ? value : v;
    }

    public String toString() {
        return value == null ? "" : value;
    }
}
