// Stand-in for the host platform: the state a bill opens in.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW, SUBMIT, AUDIT;

    public OperationStatus toOperationStatus() {
        return this == ADDNEW ? OperationStatus.ADDNEW : this == EDIT ? OperationStatus.EDIT : OperationStatus.VIEW;
    }
}
