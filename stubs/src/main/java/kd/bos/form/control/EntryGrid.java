// Stand-in for the host platform: the grid of an entry; its selection is the model's current row; the listeners hear console clicks.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<CellClickListener> cellClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();

    /** The grid's state as the client keeps it. */
    public class EntryState {
        public int[] getSelectedRows() {
            return selectRows;
        }
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    public EntryState getEntryState() {
        return new EntryState();
    }

    public void selectRows(int[] rows, int focusRow) {
        selectRows = rows == null ? new int[0] : rows.clone();
        if (selectRows.length > 0 && focusRow < view.getModel().getEntryRowCount(key)) {
            ((AbstractFormDataModel) view.getModel()).setEntryCurrentRowIndex(key, focusRow);
        }
    }

    public void selectRows(int row, boolean focus) {
        selectRows(new int[]{row}, row);
    }

    public void selectRows(int row) {
        selectRows(new int[]{row}, row);
    }

    public String getEntryKey() {
        return key;
    }

    public void addRowClickListener(RowClickEventListener l) {
        rowClickListeners.add(l);
    }

    public void addCellClickListener(CellClickListener l) {
        cellClickListeners.add(l);
    }

    public void addHyperClickListener(HyperLinkClickListener l) {
        hyperLinkListeners.add(l);
    }

    public List<RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }

    public List<CellClickListener> getCellClickListeners() {
        return cellClickListeners;
    }

    public List<HyperLinkClickListener> getHyperLinkListeners() {
        return hyperLinkListeners;
    }

    /**
     * Does nothing in this stub, unlike the platform, which sends the column property to the grid
     * on the client.
     */
    public void setColumnProperty(String key, String property, Object value) {
    }
}
