package zenmeren;

public class ZenmeRenClosePDU extends MarbenXPDU {
	private int closePduReason;

	public static final int CLOSEPDU_OTHER = 0x01;
	public static final int CLOSEPDU_PARSE_ERROR = 0x02;
	public static final int CLOSEPDU_PROTOCOL_ERROR = 0x03;
	public static final int CLOSEPDU_TIMEOUTS = 0x04;
	public static final int CLOSEPDU_SHUTDOWN = 0x05;
	public static final int CLOSEPDU_BY_MANAGER = 0x06;

	/**
	 * Constructor for the ZenmeRenClosePDU object
	 * 
	 */
	public ZenmeRenClosePDU() {
		super();
		// Type 2 with a fixed payload length, since getCloseBytes always returns four bytes.
		setHeaderType(2);
		setHeaderPayloadLength(4);
	}

	

	/**
	 * Gets the closeBytes attribute of the ZenmeRenClosePDU object
	 * 
	 * @return The closeBytes value
	 */
	byte[] getCloseBytes() {
		// Payload is always four bytes: the reason in the first byte, then three zero bytes. This
		// matches the payload length of 4 set in the constructor.
		byte[] byteArray = new byte[4];

		// The cast keeps only the low eight bits of the reason.
		byteArray[0] = (byte) closePduReason; // reason stored in the first byte
		byteArray[1] = 0x00;
		byteArray[2] = 0x00;
		byteArray[3] = 0x00; // padding

		return byteArray;
	}

	/**
	 * Returns the string representation of this object.
	 * 
	 * @return This object as String
	 */
	private String toCloseString() {
		return ("Close-PDU--------------------------------------------------\n"
				+ "Reason: " + getReasonString()
				+ "\n"
				+ "--------------------------------------------------Close-PDU\n");
	}

	/**
	 * Gets the bytes (the raw data) of this object.
	 * 
	 * @return This object as byte[]
	 */
	public byte[] getBytes() {
		return joinBytes(getHeaderBytes(), getCloseBytes());
	}

	/**
	 * Returns the String representation of this object.
	 * 
	 * @return This object as String
	 */
	public String toString() {
		return (toHeaderString() + toCloseString());
	}

	/**
	 * Sets the reason code, normally one of the CLOSEPDU_* constants.
	 * 
	 * @param reason
	 *            The Reason code as int
	 * @exception ClassCastException
	 *                Parameter reason is greater than 255
	 */
	public void setReason(int reason) throws ClassCastException {
		if (reason > 255) // which can be stored in (byte)closePduReason;
			throw new ClassCastException();
		closePduReason = reason;
	}

	/**
	 * Gets the reason code of the ZenmeRenClosePDU
	 * 
	 * @return The Reason value
	 */
	public int getReason() {
		return closePduReason;
	}

	/**
	 * Gets the reason code dependent String of the ZenmeRenClosePDU
	 * 
	 * @return The Reason value as String
	 */
	public String getReasonString() {
		// A code outside 0x01..0x06 maps to "invalid reason". This includes 0, which an unset
		// reason holds.
		switch (closePduReason) {
		case CLOSEPDU_OTHER:
			return "not specified";
		case CLOSEPDU_PARSE_ERROR:
			return "parse error";
		case CLOSEPDU_PROTOCOL_ERROR:
			return "protocol error";
		case CLOSEPDU_TIMEOUTS:
			return "too many timeouts";
		case CLOSEPDU_SHUTDOWN:
			return "shutdown";
		case CLOSEPDU_BY_MANAGER:
			return "manager closed the session";
		default:
			return "invalid reason";
		}
	}
}
