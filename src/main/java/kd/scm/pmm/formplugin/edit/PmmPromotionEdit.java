/*
 * Blocks saving a promotion when its entry grid holds more than 12 goods, showing a localized
 * message and cancelling the operation.
 */
package kd.scm.pmm.formplugin.edit;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;

public class PmmPromotionEdit extends AbstractBasePlugIn {

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate op = (AbstractOperate)args.getSource();
		if ("save".equals(op.getOperateKey())) {
			DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
			// Exactly 12 rows is still allowed, and the check applies only to save.
			if (entryentity.size() > 12) {
				this.getView().showMessage(ResManager.loadKDString("自选商品不能超过12件。", "PmmPromotionEdit_0", "scm-pmm-formplugin", new Object[0]));
				args.setCancel(true);
			}
		}
	}

}
