// Stand-in for the host platform: the selected rows of a list.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    /** The distinct primary keys, in order. */
    public Object[] getPrimaryKeyValues() {
        Set<Object> out = new LinkedHashSet<>();
        for (ListSelectedRow r : this) {
            out.add(r.getPrimaryKeyValue());
        }
        return out.toArray();
    }

    public Object[] getEntryPrimaryKeyValues() {
        Object[] out = new Object[size()];
        for (int i = 0; i < size(); i++) {
            out[i] = get(i).getEntryPrimaryKeyValue();
        }
        return out;
    }
}
