// Stand-in for the host platform: the data model of a dynamic form (no stored entity of its own).
package kd.bos.mvc;

import kd.bos.entity.datamodel.AbstractFormDataModel;

public class FormDataModel extends AbstractFormDataModel {
    public FormDataModel(String entity) {
        super(entity);
    }
}
