// Stand-in for the host platform: base of operation service plug-ins, called by host.Operations.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;

public abstract class AbstractOperationServicePlugIn {
    private OperateOption option = OperateOption.create();
    protected OperationResult operationResult;

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }

    /** The result of the operation running: a plug-in may set its message. */
    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void setOperationResult(OperationResult operationResult) {
        this.operationResult = operationResult;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }
}
