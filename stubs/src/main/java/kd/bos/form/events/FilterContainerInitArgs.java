// Stand-in for the host platform: a list's filter container is being built; plug-ins set default values or remove columns.
package kd.bos.form.events;

import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs {
    private final List<FilterColumn> commonFilterColumns;
    private final List<FilterColumn> schemeFilterColumns;

    public FilterContainerInitArgs(List<FilterColumn> common, List<FilterColumn> scheme) {
        this.commonFilterColumns = common;
        this.schemeFilterColumns = scheme;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    public List<FilterColumn> getSchemeFilterColumns() {
        return schemeFilterColumns;
    }
}
