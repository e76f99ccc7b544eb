// Stand-in for the host platform's service dispatcher: services of other applications, by name, registered by their replacements.
package host;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public final class Services {
    private static final Map<String, Function<Object[], Object>> SERVICES = new HashMap<>();

    private Services() {
    }

    public static synchronized void register(String name, Function<Object[], Object> service) {
        SERVICES.put(name, service);
    }

    public static synchronized Object invoke(String name, Object[] args) {
        Function<Object[], Object> s = SERVICES.get(name);
        if (s == null) {
            throw new IllegalStateException("service " + name + " is not available here");
        }
        return s.apply(args);
    }
}
