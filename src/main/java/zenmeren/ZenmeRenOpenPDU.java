package zenmeren;

public class ZenmeRenOpenPDU extends MarbenXPDU {
	private MarbenXOID openPduOID;

	private int openPduTimeout;

	private String openPduDescr;

	/**
	 * Constructor for the ZenmeRenOpenPDU object
	 */
	public ZenmeRenOpenPDU() {
		super();
		openPduOID = new MarbenXOID(new long[0]);
		openPduDescr = "";
		setHeaderType(1);
		// The OID and description setters adjust this value by the difference from the current
		// fields. The base must therefore match the empty defaults set above.
		setHeaderPayloadLength(4 + 8); // 4 byte timeout, 8 byte for empty OID and description
	}

	/**
	 * Gets the openBytes attribute of the ZenmeRenOpenPDU object
	 * 
	 * @return The openBytes value
	 */
	byte[] getOpenBytes() {

		byte[] timeoutBytes;
		byte[] oidBytes;
		byte[] descrBytes;

		// add timeout
		timeoutBytes = new byte[4];
		// Only the low eight bits of the timeout go out, followed by three zero bytes.
		timeoutBytes[0] = (byte) openPduTimeout;
		timeoutBytes[1] = 0x00;
		timeoutBytes[2] = 0x00;
		timeoutBytes[3] = 0x00;

		// get oid as byteArray
		oidBytes = getOIDBytes(openPduOID);

		// String.getBytes() uses the platform default charset, so the encoded length of non-ASCII
		// text depends on it.
		descrBytes = getStringBytes(openPduDescr.getBytes());

		return joinBytes(joinBytes(timeoutBytes, oidBytes), descrBytes);
	}

	/**
	 * Returns the string representation of this object.
	 * 
	 * @return This object as String
	 */
	private String toOpenString() {
		return ("OpenPDU---------------------------------------------------\n"
				+ "Timeout: "
				+ openPduTimeout
				+ "\n"
				+ "OID: "
				+ openPduOID
				+ "\n"
				+ "Descr: "
				+ openPduDescr
				+ "\n" + "---------------------------------------------------OpenPDU\n");
	}

	/**
	 * Gets the bytes (the raw data) of this object.
	 * 
	 * @return This object as byte[]
	 */
	public byte[] getBytes() {
		return joinBytes(getHeaderBytes(), getOpenBytes());
	}

	/**
	 * Returns the String representation of this object.
	 * 
	 * @return This object as String
	 */
	public String toString() {
		return (toHeaderString() + toOpenString());
	}

	/**
	 * Sets the MarbenXOID for the Open-PDU.
	 * 
	 * @param oid
	 *            MarbenXOID which should be part of the Open-PDU
	 */
	public void setOpenPduOID(MarbenXOID oid) {
		System.out.println("OID :: "+oid.getLength());
		// This must run before openPduOID is reassigned, because the old length is subtracted.
		// Example: replacing an empty OID with one of 9 sub-ids adds 36.
		if (updatePayloadLength)
			setHeaderPayloadLength(getHeaderPayloadLength() + oid.getLength()
					* 4 - openPduOID.getLength() * 4);
		openPduOID = oid;
	}

	/**
	 * Gets the MarbenXOID attribute of the ZenmeRenOpenPDU object
	 * 
	 * @return The MarbenXOID value
	 */
	public MarbenXOID getOpenPduOID() {
		return openPduOID;
	}

	/**
	 * Sets the timeout value for a Open-PDU.
	 * 
	 * @param timeout
	 *            Timeout value
	 */
	public void setOpenPduTimeout(int timeout) throws ClassCastException {
		if (timeout > 255) // which can be stored in (byte)openPduTimeout;
			throw new ClassCastException();
		openPduTimeout = timeout;
	}

	/**
	 * Gets the timeout value for a Open-PDU.
	 * 
	 * @return The openPduTimeout value as int
	 */
	public int getOpenPduTimeout() {
		return openPduTimeout;
	}

	/**
	 * Sets the description for a Open-PDU.
	 * 
	 * @param descr
	 *            as String of the Open-PDU
	 * 
	 */
	public void setOpenPduDescription(String descr) {
		// Runs before the assignment, so the old description is still available for the length
		// difference.
		if (updatePayloadLength)
			updateStringPayload(this.openPduDescr, descr);
		openPduDescr = descr;
	}

	/**
	 * Gets the description value for a Open-PDU.
	 * 
	 * @return The openPduDescription value as String
	 */
	public String getOpenPduDescription() {
		return openPduDescr;
	}

}
