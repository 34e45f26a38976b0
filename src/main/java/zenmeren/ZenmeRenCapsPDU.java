/*
 * Builds a PDU with no payload whose header type is 16 (shown as CapsAdd) or 17 (shown as
 * CapsRemove). getBytes sends only the header, and toString appends a banner that matches the
 * type.
 */
package zenmeren;

public class ZenmeRenCapsPDU extends MarbenXPDU {
	private int pduType = 0;

	public ZenmeRenCapsPDU(int pduType) {
		super();
		this.pduType = pduType;
		if (pduType == 16)
			setHeaderType(16);
		else if (pduType == 17)
			setHeaderType(17);
		// Payload length stays 0 because getCapsBytes adds no bytes after the header.
		setHeaderPayloadLength(0); // default
	}

	private byte[] getCapsBytes() {
		// CAPS has no payload
		return new byte[0];
	}

	private String toCapsString() {
		if (pduType == 16)
			return "CapsAdd-PDU-------------------------------------------\n-------------------------------------------CapsAdd-PDU\n";
		else if (pduType == 17)
			return "CapsRemove-PDU----------------------------------------\n----------------------------------------CapsRemove-PDU\n";
		else
			return null;
	}

	public byte[] getBytes() {
		return joinBytes(getHeaderBytes(), getCapsBytes());
	}

	public String toString() {
		return toHeaderString() + toCapsString();
	}
}
