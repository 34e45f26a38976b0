package zenmeren;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The AgentX header that every PDU starts with, and the encoders the PDU classes build their
 * payload with. A PDU of this class itself has no payload: CommitSet, UndoSet and CleanupSet are
 * created as plain MarbenXPDUs.
 *
 * <p>The header is 20 bytes: version, type, flags, a reserved byte, then sessionID,
 * transactionID, packetID and payload length. Every multi-byte integer is written in the byte
 * order that the NETWORK_BYTE_ORDER flag says when the bytes are built (big-endian when set,
 * little-endian otherwise); network byte order is the default.</p>
 */
public class MarbenXPDU {
	private static final int FLAG_INSTANCE_REGISTRATION = 0x01;
	private static final int FLAG_NEW_INDEX = 0x02;
	private static final int FLAG_ANY_INDEX = 0x04;
	private static final int FLAG_NON_DEFAULT_CONTEXT = 0x08;
	private static final int FLAG_NETWORK_BYTE_ORDER = 0x10;

	private int version = 1;
	private int headerType;
	private boolean headerInstReg;
	private boolean headerNewIndex;
	private boolean headerAnyIndex;
	private boolean headerNonDefaultContext;
	private boolean headerNetworkByteOrder = true;
	private long headerSessionID;
	private long headerTransactionID;
	private long headerPacketID;
	private long headerPayloadLength;
	private String headerContext = "";

	/**
	 * While true, the payload setters of the subclasses add the size of what they change to the
	 * header payload length. The reader turns it off, since it takes the length from the header.
	 */
	protected boolean updatePayloadLength = true;

	/**
	 * Creates a header of type 0 with an empty payload, in network byte order.
	 */
	public MarbenXPDU() {
	}

	/**
	 * Turns the payload length bookkeeping of the setters on or off.
	 * 
	 * @param update
	 *            true if setters should change the payload length
	 */
	public void payloadAutoUpdate(boolean update) {
		updatePayloadLength = update;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public int getHeaderType() {
		return headerType;
	}

	public void setHeaderType(int type) {
		headerType = type;
	}

	public void setHeaderInstReg(boolean b) {
		headerInstReg = b;
	}

	public void setHeaderNewIndex(boolean b) {
		headerNewIndex = b;
	}

	public void setHeaderAnyIndex(boolean b) {
		headerAnyIndex = b;
	}

	public boolean isHeaderNonDefaultContext() {
		return headerNonDefaultContext;
	}

	public void setHeaderNonDefaultContext(boolean b) {
		headerNonDefaultContext = b;
	}

	public boolean isHeaderNetworkByteOrder() {
		return headerNetworkByteOrder;
	}

	public void setHeaderNetworkByteOrder(boolean b) {
		headerNetworkByteOrder = b;
	}

	public long getHeaderSessionID() {
		return headerSessionID;
	}

	public void setHeaderSessionID(long id) {
		headerSessionID = id;
	}

	public long getHeaderTransactionID() {
		return headerTransactionID;
	}

	public void setHeaderTransactionID(long id) {
		headerTransactionID = id;
	}

	public long getHeaderPacketID() {
		return headerPacketID;
	}

	public void setHeaderPacketID(long id) {
		headerPacketID = id;
	}

	/**
	 * Gets the number of bytes that follow the 20-byte header.
	 * 
	 * @return the payload length
	 */
	public long getHeaderPayloadLength() {
		return headerPayloadLength;
	}

	public void setHeaderPayloadLength(long length) {
		headerPayloadLength = length;
	}

	public String getHeaderContext() {
		return headerContext;
	}

	public void setHeaderContext(String context) {
		headerContext = context;
	}

	/**
	 * Gets the 20 bytes of the header.
	 * 
	 * @return the header as byte[]
	 */
	public byte[] getHeaderBytes() {
		int flags = (headerInstReg ? FLAG_INSTANCE_REGISTRATION : 0)
				| (headerNewIndex ? FLAG_NEW_INDEX : 0)
				| (headerAnyIndex ? FLAG_ANY_INDEX : 0)
				| (headerNonDefaultContext ? FLAG_NON_DEFAULT_CONTEXT : 0)
				| (headerNetworkByteOrder ? FLAG_NETWORK_BYTE_ORDER : 0);
		byte[] start = { (byte) version, (byte) headerType, (byte) flags, 0 };
		byte[] ids = joinBytes(getIntBytes(headerSessionID), getIntBytes(headerTransactionID));
		return joinBytes(joinBytes(start, ids),
				joinBytes(getIntBytes(headerPacketID), getIntBytes(headerPayloadLength)));
	}

	/**
	 * Returns the header in a readable form.
	 * 
	 * @return the header as String
	 */
	public String toHeaderString() {
		return "Header----------------------------------------------------\n"
				+ "Version: " + version + " Type: " + headerType
				+ " Flags: " + (headerInstReg ? "instance-registration " : "")
				+ (headerNewIndex ? "new-index " : "")
				+ (headerAnyIndex ? "any-index " : "")
				+ (headerNonDefaultContext ? "non-default-context " : "")
				+ (headerNetworkByteOrder ? "network-byte-order" : "little-endian") + "\n"
				+ "SessionID: " + headerSessionID + " TransactionID: " + headerTransactionID
				+ " PacketID: " + headerPacketID + " PayloadLength: " + headerPayloadLength + "\n"
				+ (headerNonDefaultContext ? "Context: " + headerContext + "\n" : "")
				+ "----------------------------------------------------Header\n";
	}

	/**
	 * Gets the bytes of this PDU: the header alone, as this class has no payload.
	 * 
	 * @return This object as byte[]
	 */
	public byte[] getBytes() {
		return getHeaderBytes();
	}

	public String toString() {
		return toHeaderString();
	}

	/**
	 * Joins two byte arrays; a null array counts as empty.
	 * 
	 * @return the bytes of a followed by the bytes of b
	 */
	protected byte[] joinBytes(byte[] a, byte[] b) {
		if (a == null)
			a = new byte[0];
		if (b == null)
			b = new byte[0];
		byte[] r = new byte[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	/**
	 * Encodes the low 32 bits of a value in this PDU's byte order.
	 * 
	 * @return 4 bytes
	 */
	protected byte[] getIntBytes(long value) {
		byte[] r = new byte[4];
		for (int i = 0; i < 4; i++)
			r[headerNetworkByteOrder ? 3 - i : i] = (byte) (value >> (8 * i));
		return r;
	}

	/**
	 * Encodes the low 16 bits of a value in this PDU's byte order.
	 * 
	 * @return 2 bytes
	 */
	protected byte[] get16Bit(int value) {
		byte[] r = new byte[2];
		r[headerNetworkByteOrder ? 1 : 0] = (byte) value;
		r[headerNetworkByteOrder ? 0 : 1] = (byte) (value >> 8);
		return r;
	}

	/**
	 * Encodes an OID without prefix compression: n_subid, prefix 0, include, a reserved byte,
	 * then 4 bytes a sub-identifier.
	 * 
	 * @return 4 + 4 * oid.getLength() bytes
	 */
	protected byte[] getOIDBytes(MarbenXOID oid) {
		byte[] r = { (byte) oid.getLength(), 0, (byte) (oid.getInclude() ? 1 : 0), 0 };
		for (int i = 0; i < oid.getLength(); i++)
			r = joinBytes(r, getIntBytes(oid.getArray()[i]));
		return r;
	}

	/**
	 * Encodes an octet string: its length, the octets, then zero bytes up to a multiple of 4.
	 * 
	 * @return 4 + paddedLength(octets.length) bytes
	 */
	protected byte[] getStringBytes(byte[] octets) {
		byte[] padded = new byte[paddedLength(octets.length)];
		System.arraycopy(octets, 0, padded, 0, octets.length);
		return joinBytes(getIntBytes(octets.length), padded);
	}

	/**
	 * Changes the payload length by the encoded size of newString less that of oldString.
	 */
	protected void updateStringPayload(String oldString, String newString) {
		setHeaderPayloadLength(getHeaderPayloadLength()
				+ paddedLength(newString.getBytes().length)
				- paddedLength(oldString.getBytes().length));
	}

	private static int paddedLength(int length) {
		return (length + 3) / 4 * 4;
	}

	/**
	 * Encodes a list of varbinds: for each, type (2), reserved (2), name, then the data its type
	 * carries.
	 * 
	 * @param varBinds
	 *            a Vector of ZenmeRenVarBind
	 * @return the encoded list, empty for an empty list
	 */
	protected byte[] toVarbindBytes(Vector varBinds) {
		byte[] r = new byte[0];
		for (Enumeration e = varBinds.elements(); e.hasMoreElements();) {
			ZenmeRenVarBind vb = (ZenmeRenVarBind) e.nextElement();
			byte[] data;
			switch (vb.getVarBindType()) {
			case ZenmeRenVarBind.VARBIND_INTEGER:
			case ZenmeRenVarBind.VARBIND_COUNTER32:
			case ZenmeRenVarBind.VARBIND_GAUGE32:
			case ZenmeRenVarBind.VARBIND_TIMETICKS:
				data = getIntBytes(vb.longValue());
				break;
			case ZenmeRenVarBind.VARBIND_COUNTER64:
				byte[] high = getIntBytes(vb.longValue() >>> 32);
				byte[] low = getIntBytes(vb.longValue());
				data = headerNetworkByteOrder ? joinBytes(high, low) : joinBytes(low, high);
				break;
			case ZenmeRenVarBind.VARBIND_OCTETSTRING:
			case ZenmeRenVarBind.VARBIND_IPADDRESS:
			case ZenmeRenVarBind.VARBIND_OPAQUE:
				data = getStringBytes(vb.bytesValue());
				break;
			case ZenmeRenVarBind.VARBIND_OBJECTIDENTIFIER:
				data = getOIDBytes(vb.MarbenXOIDValue());
				break;
			default: // Null, noSuchObject, noSuchInstance and endOfMibView carry no data
				data = new byte[0];
			}
			byte[] start = joinBytes(get16Bit(vb.getVarBindType()), new byte[2]);
			r = joinBytes(r, joinBytes(joinBytes(start, getOIDBytes(vb.getVarBindOID())), data));
		}
		return r;
	}
}
