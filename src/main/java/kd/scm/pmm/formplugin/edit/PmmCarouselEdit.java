/*
 * Blocks saving when the carousel entry has more than six rows: the save is cancelled and a tip is
 * shown. Other operations pass through unchecked.
 */
package kd.scm.pmm.formplugin.edit;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;

public class PmmCarouselEdit  extends AbstractBasePlugIn {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        AbstractOperate op = (AbstractOperate)e.getSource();
        if("save".equals(op.getOperateKey())) {
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            // Six rows still save; a seventh row blocks the save.
            if(entryentity.size() > 6) {
                this.getView().showTipNotification(ResManager.loadKDString("轮播图新增不能超过六张", "PmmCarouselEdit_0", "scm-pmm-formplugin", new Object[0]));
                e.setCancel(true);
            }
        }
    }
}
