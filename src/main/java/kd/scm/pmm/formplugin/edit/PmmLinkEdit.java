/*
 * Cancels saving the link form with a message when its entry holds more than 12 rows.
 */
package kd.scm.pmm.formplugin.edit;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;

/**
 * 链接编辑插件
 */
public class PmmLinkEdit extends AbstractBasePlugIn {
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		AbstractOperate op = (AbstractOperate) e.getSource();
		if ("save".equals(op.getOperateKey())){
			DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
			// Only save is checked; 12 rows pass, 13 cancel.
			if (entryentity.size() > 12){
				this.getView().showMessage(ResManager.loadKDString("链接新增不能超过12条","PmmLinkEdit_0","scm-pmm-formplugin"));
				e.setCancel(true);
			}
		}
	}
}
