// Stand-in for the Cosmic host's BillOperationStatus: the status a bill opens in.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW
}
