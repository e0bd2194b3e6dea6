// Stand-in for the Cosmic host's OperationStatus: whether a page adds, edits or views its data.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
