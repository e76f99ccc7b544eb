// Stand-in for the host platform: the address the platform is reached at: a setting (-Dhost.url), this machine by default.
package kd.bos.url;

public class UrlService {
    public static String getDomainContextUrl() {
        return System.getProperty("host.url", "http://localhost/ierp");
    }
}
