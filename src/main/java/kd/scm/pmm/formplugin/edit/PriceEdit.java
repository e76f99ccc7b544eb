/*
 * Keeps a price history when the form saves: as the save operation starts, it appends a row to the
 * entry entity whose old price carries over the previous row's new price, or the header tax price
 * for the first row, and whose new price is the current shop price.
 */
package kd.scm.pmm.formplugin.edit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

public class PriceEdit extends AbstractFormPlugin {


    private  static final  String ENTRY_ENTITY ="entryentity";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String key = ((AbstractOperate)args.getSource()).getOperateKey();
        if (key.isEmpty()) {
            return;
        }
        IDataModel model = this.getModel();

        switch (key){
            case "save":
                DynamicObject entry;
                // The new row's index also tells whether history exists. For example, with rows 0
                // and 1 present the new row is 2, so row 1's newprice becomes its oldprice. Index
                // 0 means this is the first row.
                int rowindex =   model.createNewEntryRow("entryentity");
                entry =  model.getEntryRowEntity("entryentity", rowindex);
                if(rowindex>0){
                    rowindex--;
                    DynamicObject prevRow =  model.getEntryRowEntity("entryentity", rowindex);
                    entry.set("oldprice",prevRow.get("newprice"));
                }else{
                    entry.set("oldprice",model.getValue("taxprice"));
                }

                // Runs in both branches, so each new row takes the shop price at save time.
                entry.set("newprice" ,model.getValue("shopprice"));
                break;
            default:
                break;
        }
    }

}
