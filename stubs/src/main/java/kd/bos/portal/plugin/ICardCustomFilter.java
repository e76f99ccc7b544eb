// Stand-in for the host platform: a list that a home-page card shows with the list's own filters.
package kd.bos.portal.plugin;

import java.util.List;

import kd.bos.orm.query.QFilter;

public interface ICardCustomFilter {
    default QFilter getCustomFilter() {
        return null;
    }

    default List<QFilter> getCustomFilterList() {
        return null;
    }

    default String getEntryType() {
        return null;
    }
}
