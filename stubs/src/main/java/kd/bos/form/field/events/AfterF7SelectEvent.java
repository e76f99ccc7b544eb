// Stand-in for the host platform: rows were picked in an F7 picker.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class AfterF7SelectEvent extends EventObject {
    private final ListSelectedRowCollection rows;
    private final int currentRowIndex;

    public AfterF7SelectEvent(Object source, ListSelectedRowCollection rows, int currentRowIndex) {
        super(source);
        this.rows = rows;
        this.currentRowIndex = currentRowIndex;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return rows;
    }

    public int getCurrentRowIndex() {
        return currentRowIndex;
    }
}
