// Stand-in engine for the host platform: makes plug-in objects from the class names in host.Metadata.
package host;

import java.util.ArrayList;
import java.util.List;

public final class Plugins {
    private Plugins() {
    }

    public static <T> List<T> create(List<String> classNames, Class<T> base) {
        List<T> out = new ArrayList<>();
        for (String name : classNames) {
            try {
                out.add(base.cast(Class.forName(name).getDeclaredConstructor().newInstance()));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + name, e);
            }
        }
        return out;
    }
}
