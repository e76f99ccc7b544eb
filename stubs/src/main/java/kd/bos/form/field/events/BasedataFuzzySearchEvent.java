// Stand-in for the host platform: the rows a base-data field's type-ahead search found; plug-ins may change them.
package kd.bos.form.field.events;

import java.util.EventObject;
import java.util.List;

public class BasedataFuzzySearchEvent extends EventObject {
    private final List<Object> queryData;

    public BasedataFuzzySearchEvent(Object source, List<Object> queryData) {
        super(source);
        this.queryData = queryData;
    }

    public List<Object> getQueryData() {
        return queryData;
    }
}
