// Stand-in for the host platform: applications by number; the id is the number itself.
package kd.bos.entity;

public class AppMetadataCache {
    /**
     * On the platform an application's id differs from its number.
     */
    public static AppInfo getAppInfo(String number) {
        return new AppInfo(number, number);
    }
}
