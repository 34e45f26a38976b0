package zenmeren;

import java.util.Vector;

public abstract class ZenmeRenNotification {
	/**
	 * trapOID wraps this array without copying it, so a change to the array changes trapOID.
	 */
	private static final long[] notifyOID = { 1, 3, 6, 1, 6, 3, 1, 1, 4, 1, 0 };

	protected static final MarbenXOID trapOID = new MarbenXOID(notifyOID);

	// 1.3.6.1.6.3.1.1.4 is the OID of the trap OID (1.3.6.1.6.3.1.1.4.1.0) in a
	// list of variable bindings

	protected Vector listOfVarBind;

	public ZenmeRenNotification() {
		listOfVarBind = new Vector();
	}

	public Vector getListOfVarBind() {
		return listOfVarBind;
	}
}
