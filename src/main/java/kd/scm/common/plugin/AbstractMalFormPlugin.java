package kd.scm.common.plugin;

import kd.bos.bill.AbstractBillPlugIn;

/**
 * Base of the mall's bill and base-data form plug-ins. It adds nothing to the host's bill plug-in
 * base; the mall forms extend it so that they share one parent.
 */
public abstract class AbstractMalFormPlugin extends AbstractBillPlugIn {
}
