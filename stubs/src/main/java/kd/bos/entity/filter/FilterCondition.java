// Stand-in for the host platform: a filter a user built in a filter grid: rows of field, compare type and value.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FilterCondition {
    private List<Map<String, Object>> filterRow = new ArrayList<>();

    public List<Map<String, Object>> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<Map<String, Object>> filterRow) {
        this.filterRow = filterRow;
    }
}
