// Stand-in for the host platform: a column of a list's filter container; its default values filter the list.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilterColumn {
    private final String fieldName;
    private List<Object> defaultValues = new ArrayList<>();

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setDefaultValue(String value) {
        defaultValues = new ArrayList<>();
        defaultValues.add(value);
    }

    public void setDefaultValues(List<Object> values) {
        defaultValues = new ArrayList<>(values);
    }

    public void setDefaultValues(Object... values) {
        defaultValues = new ArrayList<>(Arrays.asList(values));
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }
}
