package zenmeren;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Get (5), GetNext (6) and GetBulk (7) request PDUs.
 */
public class ZenmeRenGet extends MarbenXPDU {
	private Vector searchRange;

	private int pduType = 0;

	public int getPduType() {
		return pduType;
	}

	public void setPduType(int pduType) {
		this.pduType = pduType;
	}

	public ZenmeRenGet(int pduType) {
		super();
		this.pduType = pduType;
		// Type 7 carries no search range, so searchRange stays null. addOID, elements and isEmpty
		// must not be called on a type-7 PDU.
		if (pduType == 7) {
			setHeaderType(7);
			setHeaderPayloadLength(4); // non_repeaters and max_repetitions, both 0
		} else {
			if (pduType == 5)
				setHeaderType(5);
			else if (pduType == 6)
				setHeaderType(6);
			searchRange = new Vector();
		}
	}

	private byte[] getGetNextBulkPDUBytes() {
		byte[] byteArray = null;
		if (pduType == 7)
			byteArray = getIntBytes(0);
		else {
			// Each OID is followed by four zero bytes. addOID counts this as part of the extra 8
			// bytes per entry.
			byte[] buffer = { 0x00, 0x00, 0x00, 0x00 };
			for (Enumeration e = searchRange.elements(); e.hasMoreElements();) {
				MarbenXOID xoid = (MarbenXOID) e.nextElement();
				byte[] entry = joinBytes(getOIDBytes(xoid), buffer);
				// With an empty range, byteArray stays null.
				byteArray = (byteArray == null) ? entry : joinBytes(byteArray, entry);
			}
		}
		return byteArray;
	}

	private String toGetBulkPduString() {
		return "Get-Bulk-PDU------------------------------------------------\n------------------------------------------------Get-Bulk-PDU\n";
	}

	private String toGetNextPduString() {
		int i = 0;

		String buffer = "Get-Next-PDU------------------------------------------------\n";
		for (Enumeration e = searchRange.elements(); e.hasMoreElements();) {
			i++;
			MarbenXOID oid = (MarbenXOID) e.nextElement();
			// Odd positions print as range start and even positions as end. Entries are therefore
			// read in pairs, as addOIDs adds them.
			if ((i % 2) == 0) {
				buffer += "end:   " + oid + "\n";
			} else {
				buffer += "start: " + oid + "\n";
			}
		}
		buffer += "-----------------------------------------------Get-Next-PDU\n";
		return buffer;
	}

	private String toGetPduString() {
		String buffer = "Get-PDU---------------------------------------------------\n";
		for (Enumeration e = searchRange.elements(); e.hasMoreElements();) {
			MarbenXOID oid = (MarbenXOID) e.nextElement();
			buffer += "OID: " + oid + "\n";
		}
		buffer += "---------------------------------------------------Get-PDU\n";
		return buffer;
	}

	public byte[] getBytes() {
		byte[] buffer;
		switch (pduType) {
		case 7:
		case 5:
		case 6:
			buffer = joinBytes(getHeaderBytes(), getGetNextBulkPDUBytes());
			break;
		// Any other type is logged and yields null bytes.
		default:
			ZenmeRenLogger.logMessage("Unwanted PDU type for Get Operation");
			buffer = null;
		}
		return buffer;
	}

	public String toString() {
		String buffer = toHeaderString();
		switch (pduType) {
		case 5:
			buffer += toGetPduString();
			break;
		case 6:
			buffer += toGetNextPduString();
			break;
		case 7:
			buffer += toGetBulkPduString();
			break;
		default:
			ZenmeRenLogger.logMessage("Unwanted PDU type for Get Operation");
			break;
		}
		return buffer;
	}

	/**
	 * Adds a MarbenXOID to the SearchRange of this PDU.
	 * 
	 * @param xoid
	 *            as MarbenXOID
	 */
	public void addOID(MarbenXOID xoid) {
		searchRange.addElement(xoid);
		// The length is adjusted only while updatePayloadLength is set. Example: an OID of 9
		// sub-ids adds 9*4 + 8 = 44 bytes.
		if (updatePayloadLength)
			setHeaderPayloadLength(getHeaderPayloadLength()
					+ xoid.getLength() * 4 + 8);
	}

	/**
	 * Adds 2 MarbenXOIDs to the SearchRange of this PDU. The first MarbenXOID is
	 * the start of the range, the second is the end.
	 * 
	 * @param start
	 *            as MarbenXOID
	 * @param end
	 *            as MarbenXOID
	 */
	public void addOIDs(MarbenXOID start, MarbenXOID end) {
		this.addOID(start);
		this.addOID(end);
	}

	/**
	 * Returns the SearchRange as enumeration of MarbenXOIDs.
	 * 
	 * @return the list of MarbenXOIDs for this PDU.
	 */
	public Enumeration elements() {
		return (searchRange.elements());
	}

	/**
	 * Returns true if the SearchRange is empty.
	 * 
	 * @return true if the SearchRange is empty
	 */
	public boolean isEmpty() {
		return (searchRange.isEmpty());
	}

}
