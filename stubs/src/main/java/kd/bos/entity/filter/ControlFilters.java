// Stand-in for the host platform: the values chosen in a list's filter columns, by field ("createorg.id").
package kd.bos.entity.filter;

import java.util.HashMap;
import java.util.Map;

public class ControlFilters {
    private final Map<String, ControlFilter> filters = new HashMap<>();

    public Map<String, ControlFilter> getFilters() {
        return filters;
    }
}
