package zenmeren;

import java.util.Vector;

public class ZenmeRenIndexPDU extends MarbenXPDU {

	private int pduType = 0;

	private Vector indexVarBind;

	/**
	 * Header type follows pduType only for 14 (allocate) and 15 (deallocate). The payload starts
	 * at 0 for an empty varbind list.
	 */
	public ZenmeRenIndexPDU(int pduType) {
		super();
		this.pduType = pduType;
		if (pduType == 14)
			setHeaderType(14);
		else if (pduType == 15)
			setHeaderType(15);
		setHeaderPayloadLength(0); // default
		indexVarBind = new Vector();
	}

	private byte[] getPduIndexBytes() {
		// An empty list yields zero payload bytes, matching the default length of 0.
		if (!indexVarBind.isEmpty()) {
			return toVarbindBytes(indexVarBind);
		}
		return new byte[0];
	}

	private String toPduIndexString() {
		if (pduType == 14)
			return "Index-Allocate-PDU------------------------------------------\n"
					+ indexVarBind
					+ "\n"
					+ "------------------------------------------Index-Allocate-PDU\n";
		else if (pduType == 15)
			return "Index-Deallocate-PDU----------------------------------------\n"
					+ indexVarBind
					+ "\n"
					+ "----------------------------------------Index-Deallocate-PDU\n";
		else
			return null;
	}

	public byte[] getBytes() {
		return joinBytes(getHeaderBytes(), getPduIndexBytes());
	}

	/**
	 * 
	 * Gets the varbind list attribute of this PDU.
	 * @return The varbind list value as Vector
	 */
	public Vector getVarBindList() {
		// Returns the live vector, so edits change this PDU's payload. Such edits do not update
		// the header length.
		return indexVarBind;
	}

	/**
	 * Sets all varbinds of the varbind list at once.
	 * 
	 * @param vbs
	 *            List of varbinds as vector
	 */
	public void setVarBindList(Vector vbs) {
		// The header length is adjusted by the size difference before the list is replaced. Only
		// this setter touches it.
		if (updatePayloadLength)
			setHeaderPayloadLength(getHeaderPayloadLength()
					+ toVarbindBytes(vbs).length - toVarbindBytes(indexVarBind).length);
		this.indexVarBind = vbs;
	}

	/**
	 * Returns the String representation of this object.
	 * 
	 * @return This object as String
	 */
	public String toString() {
		return (toHeaderString() + toPduIndexString());
	}
}
