// Stand-in for the host platform: an operation of a form.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public class FormOperate extends AbstractOperate {
    public FormOperate(String operateKey, IFormView view, OperateOption option) {
        super(operateKey, view, option);
    }
}
