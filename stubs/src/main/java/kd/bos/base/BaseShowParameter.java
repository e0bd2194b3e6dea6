// Stand-in for the Cosmic host's BaseShowParameter: opens a base data form, new or by its primary key.
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
}
