// Stand-in for the host platform: an operation invoked on a form or list.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public abstract class AbstractOperate {
    private final String operateKey;
    private final IFormView view;
    private OperateOption option;

    protected AbstractOperate(String operateKey, IFormView view, OperateOption option) {
        this.operateKey = operateKey;
        this.view = view;
        this.option = option == null ? OperateOption.create() : option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    /** The operation's parameters as its metadata declares them (none here). */
    public java.util.Map<String, Object> getParameter() {
        return new java.util.HashMap<>();
    }

    public IFormView getView() {
        return view;
    }
}
