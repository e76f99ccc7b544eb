// Stand-in for the host platform: a filter grid: the columns a user may filter on, and the condition built.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {
    private String entityNumber;
    private List<Map<String, Object>> filterColumns = new ArrayList<>();
    private FilterCondition condition = new FilterCondition();

    /** The grid's state as the client keeps it. */
    public class FilterGridState {
        public FilterCondition getFilterCondition() {
            return condition;
        }
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setFilterColumns(List<Map<String, Object>> cols) {
        this.filterColumns = cols;
    }

    public List<Map<String, Object>> getFilterColumns() {
        return filterColumns;
    }

    public void SetValue(FilterCondition condition) {
        this.condition = condition == null ? new FilterCondition() : condition;
    }

    /**
     * The rows are ignored here, and the condition is reset to an empty one, unlike the platform,
     * which sets the grid's value from them.
     */
    public void SetValue(List<?> rows) {
        this.condition = new FilterCondition();
    }

    public FilterGridState getFilterGridState() {
        return new FilterGridState();
    }
}
