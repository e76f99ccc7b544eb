// Stand-in for the host platform: the data model of a base-data form.
package kd.bos.mvc.base;

import kd.bos.mvc.bill.BillModel;

public class BaseModel extends BillModel {
    public BaseModel(String entity) {
        super(entity);
    }
}
