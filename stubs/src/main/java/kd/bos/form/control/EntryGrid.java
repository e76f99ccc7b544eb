// Stand-in for the host platform: the grid of an entry; its selection is the model's current rows.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.AbstractFormDataModel;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];
    protected final List<Object> listeners = new ArrayList<>();

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int... rows) {
        selectRows = rows == null ? new int[0] : rows.clone();
        if (selectRows.length > 0) {
            ((AbstractFormDataModel) view.getModel()).setEntryCurrentRowIndex(key, selectRows[0]);
        }
    }

    public void selectRows(int row) {
        selectRows(new int[]{row});
    }

    public String getEntryKey() {
        return key;
    }

    /** Every listener a plug-in registered on the grid (row clicks, cell clicks, hyperlinks). */
    public List<Object> getListeners() {
        return listeners;
    }
}
