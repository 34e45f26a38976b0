/*
 * Reads AgentX PDUs from a connection's socket on its own thread, decodes each into a PDU object
 * and routes it. run reads a 20-byte header, takes the payload length from it, reads the payload
 * into a fresh buffer, and passes the buffer to parsePDU, which dispatches on the type byte to a
 * per-type parser. Each per-type parser calls parseHeader first, which returns where the body
 * starts. The parser then walks the body with the shared helpers parseInt, parseShort, parseOID,
 * parseDisplayString and parseVarBind, passing on the header's byte-order flag. Responses are
 * handed to the connection under its monitor with notify; other PDUs go to the session named by
 * their session ID.
 */
package zenmeren;

import java.io.DataInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Vector;

/** Reader thread that parses the AgentX PDUs arriving on a ZenmeRenConnection.
 *
 */
public class ZenmeRenReader extends Thread
{
	/**
	 * Shared with other code: run reads its socket and isConnectionAvailable flag, looks up
	 * sessions in it and, under its monitor, stores Response PDUs and notifies a waiting thread.
	 */
	ZenmeRenConnection zenmeRenConn;
	/**
	 * May be null; when set, run's finally block signals it with SIGNAL_ERROR or SIGNAL_CLOSED
	 * once the read loop ends.
	 */
	ZenmeRenSignal zenmeRenSignaller;

	public ZenmeRenReader(ZenmeRenConnection zenmeRenConn, ZenmeRenSignal zenmeRenSignaller)
	{
		this.zenmeRenConn = zenmeRenConn;
		this.zenmeRenSignaller = zenmeRenSignaller;
	}

	 ////////////////////////////////////////////////////////////////////////////
	/////////////////////      Parse helper routines       //////////////////////
   //////////////////////////////////////////////////////////////////////////////

	private static String parseDisplayString(int from, byte[] buf, boolean netByteOrder)
	{
		// Layout is a 4-byte length at from followed by that many bytes, decoded with the platform
		// default charset. No padding is skipped here; a caller that needs the next field rounds
		// the length up to a multiple of 4 itself, as parseHeader does.
		int displaystringlength = (int)parseInt(from, buf, netByteOrder);
		int displaystringstartindex = 4 + from;
		return new String(buf, displaystringstartindex, displaystringlength);
	}

	/**
	 * Parse int16_t value.
	 */
	private static int parseShort(int from, byte[] buf, boolean netByteOrder)
	{
		int[] input = {0, 0};

		// Java bytes are signed, so 256 is added to a negative byte to recover 0-255; e.g. 0xFF
		// reads as -1 and becomes 255.
		input[0] = ((buf[from]) >= 0 ? (buf[from]) : 256+(buf[from]));
		input[1] = ((buf[from + 1]) >= 0 ? (buf[from + 1]) : 256+(buf[from + 1]));

		// Network order puts the high byte first: bytes 0x01 0x02 give 258 in network order and
		// 513 otherwise.
		return netByteOrder ? (input[0] * 256 + input[1]) : (input[0] + input[1] * 256);

	}

	/**
	 * Parse uint32_t value.
	 */
	private static long parseInt(int from, byte[] buf, boolean netByteOrder)
	{
		long ret = 0;

		// Byte k (0-3) is made unsigned and weighted 256^(3-k) in network order or 256^k
		// otherwise; e.g. 00 00 01 02 in network order is 258. The sum is kept in a long so values
		// up to 4294967295 stay positive.
		for(int i = from; i < (from + 4); i++)
		{
			ret += (long)(netByteOrder ?  (1 << ((3 - (i - from)) * 8)) :  (1 << ((i - from) * 8)))* (((buf[i]) >= 0 ? (buf[i]) : 256+(buf[i])));
		}

		return ret;
	}

	/**
	 * Parse object identifier.
	 * @return the parsed MarbenXOID
	 */
	private static MarbenXOID parseOID(int from, byte[] buf, boolean netByteOrder)
	{
		// Wire layout: byte from is n_subid, from+1 the prefix, from+2 the include flag, then
		// n_subid 4-byte sub-ids starting at from+4.
		long[] subids = null;
		int nSubid = -1, prefixLength = 0; // n_subid, and the length of the 1.3.6.1.p prefix
		long prefix[] = {1, 3, 6, 1, 0};

		// An n_subid below 1 returns an empty MarbenXOID without reading the prefix or include
		// bytes.
		if((nSubid = buf[from]) < 1)
		{
			ZenmeRenLogger.logMessage("Could not Parse OID using 0");
			return new MarbenXOID();
		}

		// A zero prefix byte means every sub-id is stored in full on the wire.
		if(buf[from + 1] == 0)
		{
			subids = new long[nSubid];
		}
		else
		{
			// A nonzero prefix p is expanded into the five leading sub-ids 1.3.6.1.p, and the wire
			// sub-ids land after them; e.g. prefix 2 with sub-ids 1,1 gives 1.3.6.1.2.1.1.
			prefixLength = prefix.length;
			subids = new long[nSubid + prefixLength];
			prefix[prefix.length - 1] = buf[from + 1];
			System.arraycopy(prefix, 0, subids, 0, prefix.length);
		}

		for(int i=0; i < nSubid; i++)
		{
			// Sub-id i sits at from + (i+1)*4, right after the 4-byte OID header.
			subids[i + prefixLength] = parseInt(from + (i + 1) * 4, buf, netByteOrder);
		}

		MarbenXOID oid = new MarbenXOID(subids);
		// Include is set only when that byte is exactly 1.
		oid.setInclude((buf[from + 2] == 1));
		return oid;
	}

	/**
	 * Parse VarBind.
	 * @return a Vector of the parsed ZenmeRenVarBinds
	 */
	private static Vector parseVarBind(int from, long payloadLength, byte[] buf, boolean netByteOrder)
	{
		// Offsets are absolute within buf, and the loop stops at 20 + payloadLength, the payload's
		// end measured from the buffer start past the 20-byte header.
		int from_varbind = from;
		Vector v = new Vector();

		while (from_varbind < 20 + payloadLength)
		{
			// Remembered so that a varbind which fails to move the offset forward ends the loop
			// instead of spinning on the same bytes.
			int start_varbind = from_varbind;
			ZenmeRenVarBind marbenxvb = new ZenmeRenVarBind();
			// Each varbind starts with a 2-byte type and 2 reserved bytes, followed by the name
			// OID at +4.
			marbenxvb.setVarBindType(ZenmeRenReader.parseShort(from_varbind, buf, netByteOrder));
			marbenxvb.setVarBindOID(ZenmeRenReader.parseOID(from_varbind + 4, buf, netByteOrder));
			// Skips the 4-byte type word plus the OID, which takes (n_subid+1)*4 bytes; e.g.
			// n_subid 3 moves 4 + 16 = 20 bytes.
			from_varbind += 4 + (buf[from_varbind + 4] + 1) * 4;

			switch(marbenxvb.getVarBindType())
			{
				case ZenmeRenVarBind.VARBIND_INTEGER:
				case ZenmeRenVarBind.VARBIND_COUNTER32:
				case ZenmeRenVarBind.VARBIND_GAUGE32:
				case ZenmeRenVarBind.VARBIND_TIMETICKS:
					long value = ZenmeRenReader.parseInt(from_varbind, buf, netByteOrder);
					// INTEGER is narrowed to int, so a value above 2147483647 becomes negative;
					// the other three types stay unsigned in the long.
					marbenxvb.setInt(marbenxvb.getVarBindType() == ZenmeRenVarBind.VARBIND_INTEGER ? (int)value : value); // only Integer is signed
					from_varbind += 4;
					v.addElement(marbenxvb);
					break;
				// These types carry no value bytes, so the offset stays just past the name.
				case ZenmeRenVarBind.VARBIND_NULL:
				case ZenmeRenVarBind.VARBIND_NOSUCHOBJECT:
				case ZenmeRenVarBind.VARBIND_NOSUCHINSTANCE:
				case ZenmeRenVarBind.VARBIND_ENDOFMIBVIEW:
					v.addElement(marbenxvb);
					ZenmeRenLogger.logMessage("Invalid type for varbind:" + marbenxvb.getVarBindType());
					break;
				case ZenmeRenVarBind.VARBIND_OCTETSTRING:
				case ZenmeRenVarBind.VARBIND_IPADDRESS:
				case ZenmeRenVarBind.VARBIND_OPAQUE:
					// An octet string is a 4-byte length followed by the bytes, padded to a
					// multiple of 4.
					int octets = (int)ZenmeRenReader.parseInt(from_varbind, buf, netByteOrder);
					marbenxvb.setBytes(Arrays.copyOfRange(buf, from_varbind + 4, from_varbind + 4 + octets));
					// The offset moves past the octets, then by 4 for the length word plus padding
					// to the next multiple of 4. E.g. starting at 40 with 5 octets gives 45; 45 %
					// 4 = 1, so 7 more lands on 52 = 40 + 4 + 8. This needs from_varbind to be
					// 4-aligned before the length word.
					from_varbind = from_varbind + octets;
					if(from_varbind % 4 == 0)
						from_varbind +=  4;
					else
						from_varbind +=  (4 - (from_varbind % 4) + 4);
					v.addElement(marbenxvb);
					break;
				case ZenmeRenVarBind.VARBIND_OBJECTIDENTIFIER:
					marbenxvb.setMarbenXOID(ZenmeRenReader.parseOID(from_varbind, buf, netByteOrder));
					// The value OID occupies (n_subid+1)*4 bytes, the same size rule as the name.
					from_varbind += ((buf[from_varbind] + 1) * 4);
					v.addElement(marbenxvb);
					break;
				case ZenmeRenVarBind.VARBIND_COUNTER64: //only the lower 4 bytes of the 64 bit value are read
					// Counter64 takes 8 bytes. The low 4 bytes come second in network order and
					// first otherwise, so only they are read, and the offset still moves by 8.
					marbenxvb.setInt(ZenmeRenReader.parseInt(from_varbind + (netByteOrder ? 4 : 0), buf, netByteOrder));
					from_varbind += 8;
					v.addElement(marbenxvb);
					break;

				// Any other type is logged and not added, and the offset has moved only past the
				// name.
				default:
					ZenmeRenLogger.logMessage("Invalid type for varbind:" + marbenxvb.getVarBindType());
					break;
			}
			if(from_varbind <= start_varbind)
			{
				ZenmeRenLogger.logMessage("Malformed varbind at offset " + start_varbind);
				break;
			}
		}
		return v;
	}

	 ////////////////////////////////////////////////////////////////////////////
	/////////////////////              Parse PDUs           //////////////////////
   //////////////////////////////////////////////////////////////////////////////

	/**
	 * Parse AgentX Header
	 * @return the length of the parsed header
	 */
	private static int parseHeader(MarbenXPDU pdu, byte[] buf) throws ParseException
	{
		pdu.payloadAutoUpdate(false);

		// Bytes 0 and 1 hold the version and the PDU type. Byte 2 holds the flag bits; 0x10
		// selects network byte order for every multi-byte field after it.
		pdu.setVersion(buf[0]);
		pdu.setHeaderType(buf[1]);

		pdu.setHeaderInstReg((0x01 & buf[2]) > 0);
		pdu.setHeaderNewIndex((0x02 & buf[2]) > 0);
		pdu.setHeaderAnyIndex((0x04 & buf[2]) > 0);
		pdu.setHeaderNonDefaultContext((0x08 & buf[2]) > 0);
		pdu.setHeaderNetworkByteOrder((0x10 & buf[2]) > 0);

		// With a non-default context, a length-prefixed context string follows the fixed 20-byte
		// header at offset 20.
		if(pdu.isHeaderNonDefaultContext())
		{
			pdu.setHeaderContext(ZenmeRenReader.parseDisplayString(20, buf, pdu.isHeaderNetworkByteOrder()));
		}

		// Bytes 4-19 hold the session, transaction and packet IDs and the payload length, one
		// 4-byte field each.
		pdu.setHeaderSessionID(ZenmeRenReader.parseInt(4, buf, pdu.isHeaderNetworkByteOrder()));
		pdu.setHeaderTransactionID(ZenmeRenReader.parseInt(8, buf, pdu.isHeaderNetworkByteOrder()));
		pdu.setHeaderPacketID(ZenmeRenReader.parseInt(12, buf, pdu.isHeaderNetworkByteOrder()));
		// The payload length counts from offset 20, so it includes any context string. The value
		// returned is where the body starts: e.g. a 5-byte context gives 24 + 8 = 32, and no
		// context gives 20.
		pdu.setHeaderPayloadLength(ZenmeRenReader.parseInt(16, buf, pdu.isHeaderNetworkByteOrder()));

		//return parsed header length, the context padded to a multiple of 4:
		return pdu.isHeaderNonDefaultContext() ? (24 + ((int)parseInt(20, buf, pdu.isHeaderNetworkByteOrder()) + 3) / 4 * 4) : 20;
	}

	/**
	 * Parse Open PDU.
	 */
	private static MarbenXPDU parseOpenPDU(byte[] buf) throws ParseException
	{
		ZenmeRenOpenPDU pdu = new ZenmeRenOpenPDU();
		int from = parseHeader(pdu, buf);

		// The body starts with a 1-byte timeout and 3 reserved bytes.
		pdu.setOpenPduTimeout(buf[from]);
		from += 4;
		pdu.setOpenPduOID(parseOID(from, buf , pdu.isHeaderNetworkByteOrder()));
		// Steps past the OID's (n_subid+1)*4 bytes to reach the length-prefixed description.
		from += ((buf[from] + 1) * 4);
		pdu.setOpenPduDescription(parseDisplayString(from, buf, pdu.isHeaderNetworkByteOrder()));

		return pdu;
	}

	/**
	 * Parse Close PDU.
	 */
	private static MarbenXPDU parseClosePDU(byte[] buf) throws ParseException
	{
		ZenmeRenClosePDU pdu = new ZenmeRenClosePDU();
		int from = parseHeader(pdu, buf);
		// Only the first body byte, the reason, is read.
		pdu.setReason(buf[from]);

		return pdu;
	}

	/**
	 * Parse Register PDU.
	 */
	private static MarbenXPDU parseRegisterPDU(byte[] buf) throws ParseException
	{
		ZenmeRenRegisterPDU pdu = new ZenmeRenRegisterPDU();
		int from = parseHeader(pdu, buf);

		// The first body word holds timeout, priority, range_subid and a reserved byte. The
		// subtree OID follows at from+4, so from+5 is its prefix byte.
		pdu.setRegPduTimeout(buf[from]);
		pdu.setRegPduPriority(buf[from + 1]);
		int regPduRangeSubId = buf[from + 2];
		// When the OID has a nonzero prefix, parseOID prepends five sub-ids (1.3.6.1.p), so a
		// nonzero range_subid is shifted by 5 to point at the same sub-id; e.g. range_subid 2 with
		// prefix 2 becomes 7. A range_subid of 0 means no range and stays 0.
		if((buf[from + 5] == 0) || (regPduRangeSubId == 0))
		{
			pdu.setRegPduRangeSubID(regPduRangeSubId);
		}
		else
		{
			pdu.setRegPduRangeSubID(regPduRangeSubId + 5);
		}
		pdu.setRegPduSubtree(parseOID(from + 4, buf, pdu.isHeaderNetworkByteOrder()));
		// The upper bound follows the OID: from+4 plus (n_subid+1)*4 equals from + (n_subid+2)*4.
		if(regPduRangeSubId != 0)
			pdu.setRegPduUpperBound(parseInt(from + (2 + buf[from + 4]) * 4, buf, pdu.isHeaderNetworkByteOrder()));

		return pdu;
	}

	/**
	 * Parse Unregister PDU.
	 */
	private static MarbenXPDU parseUnregisterPDU(byte[] buf) throws ParseException
	{
		ZenmeRenUnregisterPDU pdu = new ZenmeRenUnregisterPDU();
		int from = parseHeader(pdu, buf);

		// Byte from is reserved here and not read; priority, range_subid and the OID sit as in a
		// Register PDU.
		pdu.setUnregisterPduPriority(buf[from + 1]);

		int unregPduRangeSubId = buf[from + 2];
		// Applies the same shift of 5 for a prefixed OID as parseRegisterPDU.
		if((buf[from + 5] == 0) || (unregPduRangeSubId == 0))
		{
			pdu.setUnregisterPduRangeSubID(unregPduRangeSubId);
		}
		else
		{
			pdu.setUnregisterPduRangeSubID(unregPduRangeSubId + 5);
		}
		pdu.setUnregisterPduSubtree(parseOID(from + 4, buf, pdu.isHeaderNetworkByteOrder()));
		if(unregPduRangeSubId != 0)
			pdu.setUnregisterPduUpperBound(parseInt(from + (2 + buf[from + 4]) * 4, buf, pdu.isHeaderNetworkByteOrder()));
		return pdu;
	}

	/**
	 * Parse TestSet PDU.
	 */
	private static MarbenXPDU parseTestSetPDU(byte[] buf) throws ParseException
	{
		ZenmeRenTestSetPDU pdu = new ZenmeRenTestSetPDU();
		int from = parseHeader(pdu, buf);

		// The varbind list starts right after the header, and its end comes from the payload
		// length.
		if(pdu.getHeaderPayloadLength() > 0)
			pdu.setVarBindList(parseVarBind(from, pdu.getHeaderPayloadLength(), buf, pdu.isHeaderNetworkByteOrder()));
		return pdu;
	}

	/**
	 * Parse Notify PDU.
	 */
	private static MarbenXPDU parseNotifyPDU(byte[] buf) throws ParseException
	{
		ZenmeRenNotifyPDU pdu = new ZenmeRenNotifyPDU();
		int from = parseHeader(pdu, buf);

		if(pdu.getHeaderPayloadLength() > (4 + pdu.getHeaderContext().length()))
		{
			pdu.setVarBindList(parseVarBind(from, pdu.getHeaderPayloadLength(), buf, pdu.isHeaderNetworkByteOrder()));
		}
		return pdu;
	}

	/**
	 * Parse Response PDU.
	 */
	private static MarbenXPDU parseResponsePDU(byte[] buf) throws ParseException
	{
		ZenmeRenResponsePDU pdu = new ZenmeRenResponsePDU();
		int from = parseHeader(pdu, buf);

		// Body layout: a 4-byte sysUpTime, a 2-byte error and a 2-byte index, then varbinds from
		// from+8.
		pdu.setRespPduSysUpTime(ZenmeRenReader.parseInt(from, buf, pdu.isHeaderNetworkByteOrder()));
		pdu.setRespPduError(ZenmeRenReader.parseShort(from + 4, buf, pdu.isHeaderNetworkByteOrder()));
		pdu.setRespPduIndex(ZenmeRenReader.parseShort(from + 6, buf, pdu.isHeaderNetworkByteOrder()));

		if(pdu.getHeaderPayloadLength() > 8)
		{
			pdu.setRespPduVarBindList(parseVarBind(from + 8, pdu.getHeaderPayloadLength(), buf, pdu.isHeaderNetworkByteOrder()));
		}
		return pdu;
	}

	/**
	 * @return the parsed PDU.
	 */
	public static MarbenXPDU parsePDU(byte[] buf) throws ParseException
	{

		// Byte 1 is the PDU type. An unknown type throws ParseException at offset 1, which run
		// logs before moving on to the next PDU.
		switch(buf[1])
		{
		case 1:			return parseOpenPDU(buf);		// open

		case 2:			return parseClosePDU(buf);		// close

		case 3:			return parseRegisterPDU(buf);	// register

		case 4:			return parseUnregisterPDU(buf);	// unregister

		case 5:		// get
		case 6:		// getnext
		case 7:			return parseGetGNBPDUs(buf,buf[1]);	// getbulk

		case 12:		return parseNotifyPDU(buf);		// notify

		case 8:			return parseTestSetPDU(buf);	// testset

		case 9:		// commit
		case 10:	// undo
		case 11:		return parseMultiplePDUs(buf, buf[1]);	// cleanup

		case 18:		return parseResponsePDU(buf);	// response

		case 13: 		return parseMultiplePDUs(buf, buf[1]);	// ping

		case 14:	// index allocate
		case 15:
															return parseIndexPDU(buf, buf[1]);	// index deallocate

		case 16:	// add agent caps
		case 17: 		return parseMultiplePDUs(buf, buf[1]);	// remove agent caps

		default: throw new ParseException("Unknown PDU-Type", 1);
		}
	}

	/**
	  * Parse IndexAllocate- or IndexDeallocate-PDUs.
	  * @return the parsed IndexPDU
	  */
	private static MarbenXPDU parseIndexPDU(byte[] buf, int type) throws ParseException
	{
		ZenmeRenIndexPDU pdu = new ZenmeRenIndexPDU(type);
		int from = parseHeader(pdu, buf);

		if(pdu.getHeaderPayloadLength() > (4 + pdu.getHeaderContext().length()))
		{
			pdu.setVarBindList(parseVarBind(from, pdu.getHeaderPayloadLength(), buf, pdu.isHeaderNetworkByteOrder()));
		}

		return pdu;
	}

	/**
	 * Parse Ping, Commit, Undo, Cleanup, AddAgentCaps and RemoveAgentCaps Pdus.
	 */
	private static MarbenXPDU parseMultiplePDUs(byte[] buf, int type) throws ParseException
	{
		MarbenXPDU pdu = null;

		// Commit, Undo and Cleanup have no subclass here, so a plain MarbenXPDU is built;
		// parseHeader then overwrites its type and payload length with the wire values.
		if(type==9||type==10||type==11)
		{
			pdu = new MarbenXPDU();
			pdu.setHeaderType(type);
			pdu.setHeaderPayloadLength(0);
		}
		else if(type == 16 || type == 17)
		{
			pdu = new ZenmeRenCapsPDU(type);
		}
		else if(type == 13)
		{
			pdu = new ZenmeRenPingPDU();
		}

		// parsePDU passes only types 9, 10, 11, 13, 16 and 17, so pdu is set before this call; no
		// body bytes are read.
		parseHeader(pdu, buf);

		return pdu;
	}

	/**
	 * Builds a ZenmeRenGet for Get (5), GetNext (6) or GetBulk (7) and reads its OIDs; for type 7
	 * only the header is parsed.
	 */
	private static MarbenXPDU parseGetGNBPDUs(byte[] buf, int type) throws ParseException
	{
		ZenmeRenGet pdu = new ZenmeRenGet(type);
		int from = parseHeader(pdu, buf);

		if(type == 5)
		{
			// Each Get entry is an OID followed by 4 more bytes that are skipped unread, so the
			// offset moves (n_subid+2)*4; e.g. n_subid 4 moves 24.
			while(from < 20 + pdu.getHeaderPayloadLength())
			{
				int start = from;
				pdu.addOID(parseOID(from, buf, pdu.isHeaderNetworkByteOrder()));
				from += (2 + buf[from]) * 4;
				// A negative n_subid byte can make the step zero or negative, e.g. -2 gives
				// (2-2)*4 = 0. Throwing here stops a loop that would otherwise never end.
				if(from <= start)
					throw new ParseException("Malformed OID", start);
			}
		}
		else if(type == 6)
		{
			while(from < 20 + pdu.getHeaderPayloadLength())
			{
				int start = from;
				// GetNext entries are pairs of OIDs of (n_subid+1)*4 bytes each, added together as
				// one range.
				MarbenXOID oid1 = parseOID(from, buf, pdu.isHeaderNetworkByteOrder());
				from += (1 + buf[from]) * 4;
				if(from <= start)
					throw new ParseException("Malformed OID", start);

				start = from;
				MarbenXOID oid2 = parseOID(from, buf, pdu.isHeaderNetworkByteOrder());
				from += (1 + buf[from]) * 4;
				if(from <= start)
					throw new ParseException("Malformed OID", start);

				pdu.addOIDs(oid1, oid2);
			}
		}
		return pdu;
	}

	/**
	 * Reads one PDU at a time from the socket input-stream, its 20-byte header and then the
	 * payload length that the header gives, parses and dispatches it, until the connection is no
	 * longer available. The buffer holds at least 2KB.
	 */
	public void run()
	{
		MarbenXPDU pdu = null;
		// Starts at 2048 bytes. Each PDU gets a new array of at least that size, so any read past
		// a short payload finds zeros rather than an earlier PDU's bytes.
		byte[] buf = new byte[2048];

		ZenmeRenLogger.logMessage("the reader thread is now running");

		try
		{
			DataInputStream in = new DataInputStream(zenmeRenConn.zenmerenSocket.getInputStream());
			while(zenmeRenConn.isConnectionAvailable)
			{
				byte[] header = new byte[20];
				in.readFully(header);
				// The byte-order flag (0x10 of byte 2) is taken from the raw header here because
				// no PDU object exists yet.
				int payloadLength = (int)parseInt(16, header, (header[2] & 0x10) != 0);
				// Copies the header into the first 20 bytes so the parsers can use absolute
				// offsets, such as the payload length at 16.
				buf = Arrays.copyOf(header, Math.max(buf.length, 20 + payloadLength));
				// readFully blocks until the whole payload has arrived or throws EOFException, so
				// the stream stays on a PDU boundary even when parsing then fails.
				in.readFully(buf, 20, payloadLength);
				// A parse failure of any of the three caught kinds skips only this PDU; the loop
				// continues with the next header.
				try
				{
					pdu = ZenmeRenReader.parsePDU(buf);
					ZenmeRenLogger.logMessage("PDU received");
					ZenmeRenLogger.logPdu(pdu);
				}
				catch (ParseException e)
				{
					ZenmeRenLogger.logMessage("reader received an unparseable PDU: " + e);
					continue;
				}
				catch (IndexOutOfBoundsException e)
				{
					ZenmeRenLogger.logMessage("reader received an unparseable PDU: " + e);
					continue;
				}
				catch (NegativeArraySizeException e)
				{
					ZenmeRenLogger.logMessage("reader received an unparseable PDU: " + e);
					continue;
				}

				//putting the PDU into the right session:
				if (pdu instanceof ZenmeRenResponsePDU) // handed to the waiting caller; session 0 takes the assigned session ID
				{
					ZenmeRenSession s = zenmeRenConn.getSession(0);
					if(s != null)
						s.setSessionID(pdu.getHeaderSessionID());
					// The connection's monitor guards the received PDU. notify must be called
					// while holding that monitor, so storing the PDU and waking the waiting thread
					// stay in one synchronized block.
					synchronized (zenmeRenConn)
					{
						zenmeRenConn.setZenmeRenRecvPDU(pdu);
						zenmeRenConn.notify();
					}
				}
				else
				{
					// Every other PDU is routed by its header session ID; a PDU with an unknown ID
					// is logged and dropped.
					ZenmeRenSession s = zenmeRenConn.getSession(pdu.getHeaderSessionID());
					if (s == null)
					{
						ZenmeRenLogger.logMessage("reader received PDU for unknown session: " + pdu.getHeaderSessionID());
					}
					else if (pdu instanceof ZenmeRenGet)
					{
						ZenmeRenGet pd = (ZenmeRenGet)pdu;
						// Only Get (5) and GetNext (6) are dispatched; a GetBulk ZenmeRenGet
						// matches neither and is not passed on.
						if(pd.getPduType() == 5)
						{
							ZenmeRenLogger.logMessage("processing Get PDU");
							s.handleGetPDU(pd);
						}
						else if (pd.getPduType() == 6 )
						{
							ZenmeRenLogger.logMessage("processing GetNext PDU");
							s.handleGetNextPDU(pd);
						}
					}
					else if (pdu instanceof ZenmeRenTestSetPDU ||  pdu.getHeaderType() == 9 || pdu.getHeaderType() == 10 || pdu.getHeaderType() == 11)
					{
						// TestSet and the Commit (9), Undo (10) and Cleanup (11) PDUs built by
						// parseMultiplePDUs all go to handleSetRequest.
						ZenmeRenLogger.logMessage("processing setRequest");
						s.handleSetRequest(pdu);
					} else {
					ZenmeRenLogger.logMessage("reader cannot handle PDU");
					}
				}
			}
		}
		catch(IOException e)
		{
			// This also catches EOFException when the peer closes mid-read; the loop ends and
			// finally reports it.
			ZenmeRenLogger.logMessage("reader died: " + e);
		}
		finally {
			if (this.zenmeRenSignaller != null) {
				// A loop left while the connection is still flagged available ended on an
				// exception, so an error is signalled; otherwise closed is signalled.
				if (zenmeRenConn.isConnectionAvailable) zenmeRenSignaller.signal(ZenmeRenSignal.SIGNAL_ERROR);
				else zenmeRenSignaller.signal(ZenmeRenSignal.SIGNAL_CLOSED);
			}
		}
	}
}
