// Stand-in for the host platform: the editor of a combo field; the items a plug-in sets at run time.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> items = new ArrayList<>();

    public void setComboItems(List<ComboItem> items) {
        this.items = items;
    }

    public List<ComboItem> getComboItems() {
        return items;
    }
}
