/*
 * Runs follow-up actions after operations on the mall goods list. del_download deletes downloaded
 * goods and then refreshes the list, update_ec_isc_schema upgrades a schema, and
 * clean_duplicate_items removes duplicate items. Each action is handed to PmmMallGoodsUtil,
 * together with a platform derived from the standard chosen in the cmbstandardlst field.
 */
package kd.scm.pmm.formplugin.list;

import java.util.ArrayList;
import java.util.Arrays;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.scm.common.helper.apiconnector.api.util.EcApiUtil;
import kd.scm.common.plugin.AbstractMalListPlugin;
import kd.scm.pmm.common.util.PmmMallGoodsUtil;

public class PmmMallGoodsList extends AbstractMalListPlugin {


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if ("del_download".equals(afterDoOperationEventArgs.getOperateKey())) {
            BillList billList=(BillList)this.getView().getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // An empty selection still calls delDownloadGoods, passing an empty list; otherwise
            // the primary keys of the selected rows are passed.
            if (selectedRows.isEmpty()) {
                PmmMallGoodsUtil.delDownloadGoods(new ArrayList<Object>(), getPlatform());
            } else {
                Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
                PmmMallGoodsUtil.delDownloadGoods(Arrays.asList(primaryKeyValues), getPlatform());
            }
            // The refresh reloads the list so that deleted goods disappear from view.
            this.getView().invokeOperation("refresh");

        }
        //升级
        if ("update_ec_isc_schema".equals(afterDoOperationEventArgs.getOperateKey())) {
            PmmMallGoodsUtil.updateEcIscSchema(getPlatform());
        }
        //清理重复品种
        if("clean_duplicate_items".equals(afterDoOperationEventArgs.getOperateKey())){
            PmmMallGoodsUtil.cleanDuplicateItems(getPlatform());
        }

    }

    /**
     * 获取平台
     */
    private String getPlatform() {
        // The standard id held by cmbstandardlst is turned by EcApiUtil.getSource into the source
        // string that every PmmMallGoodsUtil call receives as its platform.
        String standardId = (String) this.getModel().getValue("cmbstandardlst");
        return EcApiUtil.getSource(standardId);
    }


}
