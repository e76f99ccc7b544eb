/*
 * When the obtain operation finishes, the operation result's message text is shown in a modal
 * ide_largertextedit form, passed as the largeTextValue custom parameter.
 */
package kd.scm.pmm.formplugin.list;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;

/*
 *物料信息接入列表
 */
public class PmmProdObtainList extends AbstractBasePlugIn {
    private static final String IDE_LARGERTEXTEDIT = "ide_largertextedit";
    private static final String LARGE_TEXT_VALUE = "largeTextValue";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("obtain".equals(operateKey)) {
            OperationResult operationResult = args.getOperationResult();
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId(IDE_LARGERTEXTEDIT);
            // The operation's success flag is not checked, so the message is shown whether the
            // operation succeeded or failed.
            fsp.setCustomParam(LARGE_TEXT_VALUE, operationResult.getMessage());
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            getView().showForm(fsp);
        }
    }
}
