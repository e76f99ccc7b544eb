// Stand-in for the host platform: a text in several languages.
package kd.bos.dataentity.entity;

public interface ILocaleString {
    String getLocaleValue();

    default String getDefaultItem() {
        return getLocaleValue();
    }
}
