// Stand-in for the host platform: calls a service of another application through host.Services, where a replacement is registered.
package kd.bos.servicehelper;

import host.Services;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        return Services.invoke(app + "." + service + "." + method, args);
    }
}
