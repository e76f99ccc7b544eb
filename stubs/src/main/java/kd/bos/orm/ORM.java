// Stand-in for the host platform: the ORM: queries over host.Store, new records and primary keys.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import host.Store;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return QueryServiceHelper.queryDataSet(algoKey, entity, selectFields, filters, orderBy);
    }

    public DynamicObject newDynamicObject(String entity) {
        return BusinessDataServiceHelper.newDynamicObject(entity);
    }

    /** Gives a new record its id. */
    public void setPrimaryKey(DynamicObject obj) {
        obj.setPkValue(Store.newId());
    }
}
