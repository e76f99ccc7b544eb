// Stand-in for the host platform: the data model of a bill form.
package kd.bos.mvc.bill;

import kd.bos.entity.datamodel.AbstractFormDataModel;

public class BillModel extends AbstractFormDataModel {
    public BillModel(String entity) {
        super(entity);
    }
}
