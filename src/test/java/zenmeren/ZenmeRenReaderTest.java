/*
 * Encodes each PDU kind with the library's own getBytes, hands the bytes to
 * ZenmeRenReader.parsePDU and compares the fields that come back. roundTrip is the shared path: it
 * fixes the three IDs and checks that the length the setters kept equals the bytes after the
 * 20-byte header. It also checks that the reader chose the same class and header type as the
 * sender. Two tests skip the encoder and parse hand-built byte arrays, so the reader is also
 * checked against encodings that the library itself does not write.
 */
package zenmeren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import org.junit.Test;

/**
 * Job J11: every PDU class encodes to AgentX bytes that ZenmeRenReader.parsePDU reads back.
 */
public class ZenmeRenReaderTest {

	/**
	 * Builds an OID from its sub-identifiers; the tests expect its toString to end in "[]", the
	 * marker of include being off.
	 */
	private static MarbenXOID oid(long... subids) {
		return new MarbenXOID(subids);
	}

	/** Encodes pdu with IDs set, checks the header length and type, parses it back. */
	private static MarbenXPDU roundTrip(MarbenXPDU pdu) throws Exception {
		// Distinct values 7, 8 and 9 make a swapped or shifted ID field show up as a wrong number
		// instead of passing unnoticed.
		pdu.setHeaderSessionID(7);
		pdu.setHeaderTransactionID(8);
		pdu.setHeaderPacketID(9);
		byte[] bytes = pdu.getBytes();
		// The setters keep the payload length as they go; this checks their total against what
		// getBytes produced. A bare header, for example, gives 20 bytes and a length of 0.
		assertEquals("payload length", bytes.length - 20, pdu.getHeaderPayloadLength());
		MarbenXPDU parsed = ZenmeRenReader.parsePDU(bytes);
		// The reader must pick the class from the header type, so a Get must come back as
		// ZenmeRenGet and a type-9 header as a plain MarbenXPDU, not a subclass.
		assertEquals(pdu.getClass(), parsed.getClass());
		assertEquals(pdu.getHeaderType(), parsed.getHeaderType());
		assertEquals(7, parsed.getHeaderSessionID());
		assertEquals(8, parsed.getHeaderTransactionID());
		assertEquals(9, parsed.getHeaderPacketID());
		assertEquals(pdu.getHeaderPayloadLength(), parsed.getHeaderPayloadLength());
		assertEquals(pdu.isHeaderNetworkByteOrder(), parsed.isHeaderNetworkByteOrder());
		return parsed;
	}

	/**
	 * Builds a new Vector on each call, so the expected list and the encoded list are separate
	 * objects. The values reach the edges of each encoding: -5 is a negative Integer, 4000000000 a
	 * Counter32 above the int range, "abcde" five octets padded to eight. The Counter64 is split
	 * into two 32-bit halves, and two types carry no data at all.
	 */
	private static Vector varBindsOfEveryType() {
		Vector v = new Vector();
		v.addElement(new ZenmeRenVarBind(oid(1, 3, 6, 1, 2, 1, 1, 3, 0), ZenmeRenVarBind.VARBIND_TIMETICKS, 123456L));
		v.addElement(new ZenmeRenVarBind(oid(1, 3, 6, 1, 4, 1, 1), ZenmeRenVarBind.VARBIND_INTEGER, -5));
		v.addElement(new ZenmeRenVarBind(oid(1, 3, 6, 1, 4, 1, 2), ZenmeRenVarBind.VARBIND_OCTETSTRING, "abcde"));
		v.addElement(new ZenmeRenVarBind(oid(1, 3, 6, 1, 4, 1, 3), ZenmeRenVarBind.VARBIND_OBJECTIDENTIFIER, oid(1, 3, 6, 1, 4, 1, 8072, 9999, 0, 1)));
		v.addElement(new ZenmeRenVarBind(oid(1, 3, 6, 1, 4, 1, 4), ZenmeRenVarBind.VARBIND_COUNTER64, 77L));
		v.addElement(new ZenmeRenVarBind(oid(1, 3, 6, 1, 4, 1, 5), ZenmeRenVarBind.VARBIND_GAUGE32, 3000000L));
		v.addElement(new ZenmeRenVarBind(oid(1, 3, 6, 1, 4, 1, 8), ZenmeRenVarBind.VARBIND_COUNTER32, 4000000000L));
		v.addElement(new ZenmeRenVarBind(oid(1, 3, 6, 1, 4, 1, 6), ZenmeRenVarBind.VARBIND_NOSUCHINSTANCE));
		v.addElement(new ZenmeRenVarBind(oid(1, 3, 6, 1, 4, 1, 7), ZenmeRenVarBind.VARBIND_ENDOFMIBVIEW));
		return v;
	}

	/**
	 * Compares through toString, which shows each varbind's OID, value and type name, so the check
	 * is only as exact as that text.
	 */
	private static void assertSameVarBinds(Vector expected, Vector actual) {
		assertEquals(expected.toString(), actual.toString());
	}

	@Test
	public void openCarriesTimeoutOidAndDescription() throws Exception {
		ZenmeRenOpenPDU pdu = new ZenmeRenOpenPDU();
		pdu.setOpenPduTimeout(12);
		pdu.setOpenPduOID(oid(1, 3, 6, 1, 4, 1, 8072, 9999));
		pdu.setOpenPduDescription("a subagent");
		ZenmeRenOpenPDU parsed = (ZenmeRenOpenPDU) roundTrip(pdu);
		assertEquals(12, parsed.getOpenPduTimeout());
		// toString ends an OID with its include marker: "[]" when include is off, "[I]" when it is
		// on.
		assertEquals("1.3.6.1.4.1.8072.9999[]", parsed.getOpenPduOID().toString());
		assertEquals("a subagent", parsed.getOpenPduDescription());
	}

	@Test
	public void closeCarriesReason() throws Exception {
		ZenmeRenClosePDU pdu = new ZenmeRenClosePDU();
		pdu.setReason(ZenmeRenClosePDU.CLOSEPDU_SHUTDOWN);
		assertEquals(ZenmeRenClosePDU.CLOSEPDU_SHUTDOWN, ((ZenmeRenClosePDU) roundTrip(pdu)).getReason());
	}

	@Test
	public void registerCarriesSubtreeRangeAndUpperBound() throws Exception {
		ZenmeRenRegisterPDU pdu = new ZenmeRenRegisterPDU();
		pdu.setRegPduTimeout(5);
		pdu.setRegPduPriority(100);
		pdu.setRegPduSubtree(oid(1, 3, 6, 1, 4, 1, 8072, 9999, 2, 1, 1));
		pdu.setRegPduRangeSubID(11);
		pdu.setRegPduUpperBound(3);
		ZenmeRenRegisterPDU parsed = (ZenmeRenRegisterPDU) roundTrip(pdu);
		assertEquals(5, parsed.getRegPduTimeout());
		assertEquals(100, parsed.getRegPduPriority());
		assertEquals("1.3.6.1.4.1.8072.9999.2.1.1[]", parsed.getRegPduSubtree().toString());
		assertEquals(11, parsed.getRegPduRangeSubid());
		assertEquals(3, parsed.getRegPduUpperBound());

		pdu.setRegPduRangeSubID(0); // no upper bound is sent, and none is read
		// This second round trip also makes roundTrip check that the payload length still matches
		// the bytes once no upper bound is sent.
		assertEquals(0, ((ZenmeRenRegisterPDU) roundTrip(pdu)).getRegPduRangeSubid());
	}

	@Test
	public void unregisterCarriesSubtreeRangeAndUpperBound() throws Exception {
		ZenmeRenUnregisterPDU pdu = new ZenmeRenUnregisterPDU();
		pdu.setUnregisterPduPriority(100);
		pdu.setUnregisterPduSubtree(oid(1, 3, 6, 1, 4, 1, 8072, 9999));
		pdu.setUnregisterPduRangeSubID(8);
		pdu.setUnregisterPduUpperBound(20);
		ZenmeRenUnregisterPDU parsed = (ZenmeRenUnregisterPDU) roundTrip(pdu);
		assertEquals(100, parsed.getUnregisterPduPriority());
		assertEquals("1.3.6.1.4.1.8072.9999[]", parsed.getUnregisterPduSubtree().toString());
		assertEquals(8, parsed.getUnregisterPduRangeSubid());
		assertEquals(20, parsed.getUnregisterPduUpperBound());

		// As for Register: with range 0 the round trip must again keep the recorded payload length
		// and the encoded bytes in step.
		pdu.setUnregisterPduRangeSubID(0);
		assertEquals(0, ((ZenmeRenUnregisterPDU) roundTrip(pdu)).getUnregisterPduRangeSubid());
	}

	/**
	 * Lists the OIDs that the PDU enumerates, each followed by a space. For a GetNext these are
	 * start and end in turn, and a null end OID prints as a bare "[]".
	 */
	private static String searchRange(ZenmeRenGet pdu) {
		StringBuilder b = new StringBuilder();
		for (Enumeration e = pdu.elements(); e.hasMoreElements();)
			b.append(e.nextElement()).append(' ');
		return b.toString();
	}

	@Test
	public void getCarriesEveryOid() throws Exception {
		ZenmeRenGet pdu = new ZenmeRenGet(5);
		pdu.addOID(oid(1, 3, 6, 1, 4, 1, 8072, 9999, 1, 1, 0));
		pdu.addOID(oid(1, 3, 6, 1, 4, 1, 8072, 9999, 1, 2, 0));
		pdu.addOID(oid(1, 3));
		// For type 5 only the requested OIDs come back, one for each addOID, in the order they
		// were added, the short OID 1.3 included.
		assertEquals("1.3.6.1.4.1.8072.9999.1.1.0[] 1.3.6.1.4.1.8072.9999.1.2.0[] 1.3[] ",
				searchRange((ZenmeRenGet) roundTrip(pdu)));
	}

	@Test
	public void getNextCarriesStartWithIncludeAndEnd() throws Exception {
		ZenmeRenGet pdu = new ZenmeRenGet(6);
		MarbenXOID start = oid(1, 3, 6, 1, 4, 1, 8072, 9999);
		start.setInclude(true);
		pdu.addOID(start); // the end of this range is the null OID
		pdu.addOID(oid(1, 3, 6, 1, 4, 1, 8072, 9999, 2));
		// Start and end alternate: the first start keeps its include flag as "[I]", and each end
		// is the null OID.
		assertEquals("1.3.6.1.4.1.8072.9999[I] [] 1.3.6.1.4.1.8072.9999.2[] [] ",
				searchRange((ZenmeRenGet) roundTrip(pdu)));
	}

	@Test
	public void pdusWithoutSearchRangeOrVarBindsKeepTheirType() throws Exception {
		// With nothing added, the round trip checks that the reader maps each type to the sender's
		// class and keeps its payload length.
		roundTrip(new ZenmeRenGet(7));
		// Types 9 to 11 have no class of their own here, so plain MarbenXPDUs are sent and must
		// come back as MarbenXPDU.
		for (int type = 9; type <= 11; type++) {
			MarbenXPDU pdu = new MarbenXPDU();
			pdu.setHeaderType(type);
			roundTrip(pdu);
		}
		roundTrip(new ZenmeRenPingPDU());
		roundTrip(new ZenmeRenCapsPDU(16));
		roundTrip(new ZenmeRenCapsPDU(17));
	}

	@Test
	public void testSetNotifyAndIndexPdusCarryVarBindsOfEveryType() throws Exception {
		ZenmeRenTestSetPDU testSet = new ZenmeRenTestSetPDU();
		testSet.setVarBindList(varBindsOfEveryType());
		assertSameVarBinds(varBindsOfEveryType(), ((ZenmeRenTestSetPDU) roundTrip(testSet)).getVarBindList());

		ZenmeRenNotifyPDU notify = new ZenmeRenNotifyPDU();
		notify.setVarBindList(varBindsOfEveryType());
		assertSameVarBinds(varBindsOfEveryType(), ((ZenmeRenNotifyPDU) roundTrip(notify)).getVarBindList());

		// Both index types, 14 and 15, share ZenmeRenIndexPDU and must keep their own type through
		// the round trip.
		for (int type = 14; type <= 15; type++) {
			ZenmeRenIndexPDU index = new ZenmeRenIndexPDU(type);
			index.setVarBindList(varBindsOfEveryType());
			assertSameVarBinds(varBindsOfEveryType(), ((ZenmeRenIndexPDU) roundTrip(index)).getVarBindList());
		}
	}

	@Test
	public void responseCarriesUpTimeErrorIndexAndVarBinds() throws Exception {
		ZenmeRenResponsePDU pdu = new ZenmeRenResponsePDU();
		pdu.setRespPduSysUpTime(4242);
		// Error and index are set to nonzero values, so reading either back as zero would fail.
		pdu.setRespPduError(ZenmeRenResponsePDU.RESPPDU_NOTWRITABLE);
		pdu.setRespPduIndex(2);
		pdu.setRespPduVarBindList(varBindsOfEveryType());
		ZenmeRenResponsePDU parsed = (ZenmeRenResponsePDU) roundTrip(pdu);
		assertEquals(4242, parsed.getRespPduSysUpTime());
		assertEquals(ZenmeRenResponsePDU.RESPPDU_NOTWRITABLE, parsed.getRespPduError());
		assertEquals(2, parsed.getRespPduIndex());
		assertSameVarBinds(varBindsOfEveryType(), parsed.getRespPduVarBindList());
	}

	@Test
	public void littleEndianPduIsWrittenAndReadInItsOwnOrder() throws Exception {
		ZenmeRenResponsePDU pdu = new ZenmeRenResponsePDU();
		pdu.setHeaderNetworkByteOrder(false);
		// 0x01020304 has four different bytes, so any reversal on writing or reading yields a
		// different number.
		pdu.setRespPduSysUpTime(0x01020304);
		pdu.setRespPduVarBindList(varBindsOfEveryType());
		ZenmeRenResponsePDU parsed = (ZenmeRenResponsePDU) roundTrip(pdu);
		byte[] bytes = pdu.getBytes();
		// Bit 0x10 is FLAG_NETWORK_BYTE_ORDER, clear here. Byte 4 starts the session ID, whose
		// value 7 is written low byte first, so it reads 7 and not 0.
		assertEquals(0, bytes[2] & 0x10);
		assertEquals(7, bytes[4]); // the session ID's low byte comes first
		assertEquals(0x01020304, parsed.getRespPduSysUpTime());
		assertSameVarBinds(varBindsOfEveryType(), parsed.getRespPduVarBindList());
	}

	@Test
	public void shortPayloadsAreParsedToTheirLastEntry() throws Exception {
		// A Get as snmpd sends it: 1.3.6.1.4.1.8072.9999 with prefix 4, then the null end OID.
		byte[] get = { 1, 5, 0x10, 0, 0, 0, 0, 1, 0, 0, 0, 2, 0, 0, 0, 3, 0, 0, 0, 20,
				3, 4, 0, 0, 0, 0, 0, 1, 0, 0, 0x1f, (byte) 0x88, 0, 0, 0x27, 0x0f, 0, 0, 0, 0 };
		// The bytes go straight to parsePDU. This exercises an OID with a nonzero prefix, which
		// getOIDBytes never writes because it always sends prefix 0.
		assertEquals("1.3.6.1.4.1.8072.9999[] ", searchRange((ZenmeRenGet) ZenmeRenReader.parsePDU(get)));

		ZenmeRenTestSetPDU testSet = new ZenmeRenTestSetPDU();
		Vector v = new Vector();
		// A Null varbind carries no data, so the payload ends right after its name, and the reader
		// must still return this last entry.
		v.addElement(new ZenmeRenVarBind(oid(1, 3, 6), ZenmeRenVarBind.VARBIND_NULL));
		testSet.setVarBindList(v);
		assertSameVarBinds(v, ((ZenmeRenTestSetPDU) roundTrip(testSet)).getVarBindList());
	}

	@Test
	public void contextFollowsTheHeaderPaddedToFourBytes() throws Exception {
		// A Get in the context "abc": its length at offset 20, three octets and a zero byte.
		byte[] get = { 1, 5, 0x18, 0, 0, 0, 0, 1, 0, 0, 0, 2, 0, 0, 0, 3, 0, 0, 0, 28,
				0, 0, 0, 3, 'a', 'b', 'c', 0,
				3, 4, 0, 0, 0, 0, 0, 1, 0, 0, 0x1f, (byte) 0x88, 0, 0, 0x27, 0x0f, 0, 0, 0, 0 };
		// Flags 0x18 are FLAG_NON_DEFAULT_CONTEXT together with FLAG_NETWORK_BYTE_ORDER. The
		// reader must therefore take the context first, skip its padding byte and start the OID at
		// offset 20 + 4 + 4 = 28.
		ZenmeRenGet parsed = (ZenmeRenGet) ZenmeRenReader.parsePDU(get);
		assertEquals("abc", parsed.getHeaderContext());
		assertEquals("1.3.6.1.4.1.8072.9999[] ", searchRange(parsed));
	}

	@Test
	public void octetStringsAndIpAddressesKeepEveryByte() throws Exception {
		// Holds bytes outside plain ASCII, including 0xFF and a zero byte, so any conversion
		// through a character set would alter them.
		byte[] octets = { (byte) 0xC3, (byte) 0xA9, (byte) 0xFF, 0, 0x41 };
		byte[] address = { (byte) 0xC0, 0, 2, 1 };
		Vector v = new Vector();
		v.addElement(new ZenmeRenVarBind(oid(1, 3, 6, 1, 4, 1, 8072, 9999, 1, 2, 0), ZenmeRenVarBind.VARBIND_OCTETSTRING, octets));
		v.addElement(new ZenmeRenVarBind(oid(1, 3, 6, 1, 4, 1, 8072, 9999, 1, 3, 0), ZenmeRenVarBind.VARBIND_IPADDRESS, address));
		ZenmeRenTestSetPDU pdu = new ZenmeRenTestSetPDU();
		pdu.setVarBindList(v);
		Vector parsed = ((ZenmeRenTestSetPDU) roundTrip(pdu)).getVarBindList();
		// Compared byte by byte rather than through toString, so an altered byte cannot hide
		// behind its printed form.
		assertArrayEquals(octets, ((ZenmeRenVarBind) parsed.elementAt(0)).bytesValue());
		assertArrayEquals(address, ((ZenmeRenVarBind) parsed.elementAt(1)).bytesValue());
	}

	@Test
	public void responseErrorIsReadInEitherByteOrder() throws Exception {
		for (boolean network : new boolean[] { true, false }) {
			ZenmeRenResponsePDU pdu = new ZenmeRenResponsePDU();
			pdu.setHeaderNetworkByteOrder(network);
			pdu.setRespPduError(ZenmeRenResponsePDU.RESPPDU_DUPLICATEREGISTRATION);
			// 300 needs two bytes, 0x01 and 0x2C; reading only the low byte would give 44, in
			// either byte order.
			pdu.setRespPduIndex(300);
			ZenmeRenResponsePDU parsed = (ZenmeRenResponsePDU) roundTrip(pdu);
			// The error code is turned into its name, so the code must survive both byte orders to
			// give this string.
			assertEquals("ZenmeRen-duplicateRegistration", parsed.getErrorString());
			assertEquals(300, parsed.getRespPduIndex());
		}
	}
}
