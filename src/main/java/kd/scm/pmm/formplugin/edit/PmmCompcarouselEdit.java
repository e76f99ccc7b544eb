/*
 * Cancels saving the carousel configuration, with an error notification, when its entry has
 * exactly one row or more than four rows. Other counts pass, including an empty entry.
 */
package kd.scm.pmm.formplugin.edit;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;

public class PmmCompcarouselEdit extends AbstractBasePlugIn{
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        AbstractOperate op = (AbstractOperate) e.getSource();
        if("save".equals(op.getOperateKey())){
            DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");
            // Passing counts: zero, two, three or four rows. Five rows or one row stop the save.
            if (entryentity.size() > 4 || entryentity.size() ==1 ){
                this.getView().showErrorNotification(ResManager.loadKDString("商城前端温馨提醒：品质店铺数量应为2个、3个或者4个，其他数量暂不支持，请修改品质店铺数量。",
                        "PmmCompcarouselEdit_0", "scm-pmm-formplugin", new Object[0]));
                e.setCancel(true);
            }
        }
    }
}
