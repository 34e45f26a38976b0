package zenmeren;

import java.util.Vector;

public class ZenmeRenNotifyPDU extends MarbenXPDU {

	private Vector notifyVarBind;

	/**
	 * Type 12 with an empty varbind list and a payload length of 0.
	 */
	public ZenmeRenNotifyPDU() {
		super();
		setHeaderType(12);
		setHeaderPayloadLength(0); // default
		notifyVarBind = new Vector();
	}

	private byte[] getNotifyBytes() {
		// An empty list yields zero payload bytes, matching the default length.
		if (!notifyVarBind.isEmpty()) {
			return toVarbindBytes(notifyVarBind);
		}
		return new byte[0];
	}

	private String toNotifyString() {
		return "Notify-PDU-------------------------------------------------\n"
				+ notifyVarBind
				+ "\n"
				+ "-------------------------------------------------Notify-PDU\n";
	}

	public byte[] getBytes() {
		return joinBytes(getHeaderBytes(), getNotifyBytes());
	}

	/**
	 * Gets the varbind list attribute of this PDU.
	 * 
	 * The returned Vector contains instances of ZenmeRenVarBind objects which can be
	 * added and removed with the Vector methods.
	 * 
	 * Example:<br>
	 * Vector mylist=myPDU.getVarBindList();
	 * 
	 * // add a varbind to the list mylist.add(new ZenmeRenVarBind(..));
	 * 
	 * @return The varbind list value as Vector
	 */
	public Vector getVarBindList() {
		// Vector edits reach getBytes, but the header length is only changed through
		// setVarBindList.
		return notifyVarBind;
	}

	/**
	 * Sets all varbinds of the varbind list at once.
	 * 
	 * @param vbs
	 *            List of varbinds as vector
	 */
	public void setVarBindList(Vector vbs) {
		// The header length is adjusted by the size difference before the list is replaced, and
		// only when updatePayloadLength is set.
		if (updatePayloadLength)
			setHeaderPayloadLength(getHeaderPayloadLength()
					+ toVarbindBytes(vbs).length - toVarbindBytes(notifyVarBind).length);
		this.notifyVarBind = vbs;

	}

	/**
	 * Returns the String representation of this object.
	 * 
	 * @return This object as String
	 */
	public String toString() {
		return (toHeaderString() + toNotifyString());
	}
}
