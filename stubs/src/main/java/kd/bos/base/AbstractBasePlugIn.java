// Stand-in for the Cosmic host's AbstractBasePlugIn: the base of base data form plug-ins.
package kd.bos.base;

import kd.bos.bill.AbstractBillPlugIn;

public class AbstractBasePlugIn extends AbstractBillPlugIn {
}
