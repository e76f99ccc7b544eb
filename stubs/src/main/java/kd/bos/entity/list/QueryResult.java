// Stand-in for the host platform: the rows a list query returned.
package kd.bos.entity.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QueryResult {
    private final DynamicObjectCollection collection;

    public QueryResult(DynamicObjectCollection collection) {
        this.collection = collection;
    }

    public DynamicObjectCollection getCollection() {
        return collection;
    }
}
