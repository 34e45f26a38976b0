package zenmeren;

/**
 * Ping (13): asks the master agent whether the session is still open. The master answers with a
 * Response; a Ping itself carries no payload.
 */
public class ZenmeRenPingPDU extends MarbenXPDU {

	public ZenmeRenPingPDU() {
		super();
		setHeaderType(13);
		setHeaderPayloadLength(0); // default
	}

	private String toPingString() {
		return "Ping-PDU----------------------------------------------------\n----------------------------------------------------Ping-PDU\n";
	}

	public String toString() {
		return toHeaderString() + toPingString();
	}
}
