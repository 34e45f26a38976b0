/*
 * Plays the master agent in the test thread: a ServerSocket on loopback accepts the library's
 * connection, and read and write move PDUs that are built and parsed by the library's own classes.
 * Library calls that block for a Response run on the single-thread executor while the test reads
 * what they sent and answers it. Requests from the master go the other way, through request, which
 * checks that the Response echoes the transaction, packet and session IDs. Each test starts with a
 * session opened under SESSION_ID and with the example's scalars and table added as groups, so the
 * expected values are those of ZenmeRenExample.
 */
package zenmeren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import zenmeren.example.ZenmeRenExample;

/**
 * The session jobs J1 to J10 and J12, through a master agent that the test plays over loopback:
 * it reads each PDU that the library sends and answers with PDUs built by the library's classes.
 */
public class ZenmeRenSessionTest {
	/**
	 * The ID that the test assigns in its Response to Open; the tests expect the library to stamp
	 * it on the session's PDUs.
	 */
	private static final long SESSION_ID = 42;
	private static final String BASE = "1.3.6.1.4.1.8072.9999.";

	private ServerSocket server;
	private Socket master;
	private DataInputStream fromLibrary;
	private ZenmeRenConnection conn;
	private ZenmeRenSession session;
	/**
	 * The signal callback is called from the library rather than the test thread, so modes are
	 * queued and the test polls them with a timeout.
	 */
	private final BlockingQueue<Integer> signals = new LinkedBlockingQueue<Integer>();
	/**
	 * A single thread lets a blocking call such as openSession wait for its Response while the
	 * test thread answers it.
	 */
	private final ExecutorService library = Executors.newSingleThreadExecutor();
	private ZenmeRenExample.ExampleTable table;
	private ZenmeRenExample.ExampleScalars scalars;
	/**
	 * Raised before each request, so each request carries a new packet ID that its Response must
	 * echo.
	 */
	private long packetID = 100;

	@Before
	public void connectAndOpen() throws Exception {
		// Port 0 takes a free port; the backlog of one holds the library's connection until the
		// accept below.
		server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		conn = new ZenmeRenConnection("127.0.0.1", server.getLocalPort(), new ZenmeRenSignal() {
			public void signal(int mode) {
				signals.add(mode);
			}
		});
		master = server.accept();
		// Five seconds bound every read, so a PDU that the library never sends fails the test
		// instead of hanging it.
		master.setSoTimeout(5000);
		fromLibrary = new DataInputStream(master.getInputStream());
		session = open("ZenmeRen example subagent", SESSION_ID);
		table = new ZenmeRenExample.ExampleTable();
		scalars = new ZenmeRenExample.ExampleScalars(table);
		session.addSessionGroup(scalars);
		session.addSessionGroup(table);
	}

	@After
	public void disconnect() throws Exception {
		// Interrupts any library call still waiting for a Response before the sockets close.
		library.shutdownNow();
		master.close();
		server.close();
	}

	/**
	 * Turns dotted text such as "1.3.6" into an OID with the sub-identifiers 1, 3 and 6.
	 */
	private static MarbenXOID oid(String dotted) {
		String[] parts = dotted.split("\\.");
		long[] subids = new long[parts.length];
		for (int i = 0; i < parts.length; i++)
			subids[i] = Long.parseLong(parts[i]);
		return new MarbenXOID(subids);
	}

	/** Reads one PDU: the header, then exactly the payload length. */
	private MarbenXPDU read() throws Exception {
		byte[] header = new byte[20];
		fromLibrary.readFully(header);
		// Bit 0x10 of the flags byte is the network byte order flag; it decides which end of bytes
		// 16 to 19 is the most significant.
		boolean network = (header[2] & 0x10) != 0;
		int length = 0;
		for (int i = 0; i < 4; i++)
			length |= (header[network ? 16 + i : 19 - i] & 0xff) << (8 * (3 - i));
		byte[] buf = new byte[2048]; // as large as the reader's, since the parsers may look past the payload
		System.arraycopy(header, 0, buf, 0, 20);
		// Reading exactly the payload length leaves the next PDU's bytes in the stream for the
		// next read.
		fromLibrary.readFully(buf, 20, length);
		return ZenmeRenReader.parsePDU(buf);
	}

	private void write(MarbenXPDU pdu) throws Exception {
		master.getOutputStream().write(pdu.getBytes());
	}

	private void respond(MarbenXPDU to, long sessionID) throws Exception {
		ZenmeRenResponsePDU response = new ZenmeRenResponsePDU();
		response.setHeaderSessionID(sessionID);
		// The packet ID is copied from the PDU being answered. The session ID is the caller's,
		// which for Open is the ID the library takes.
		response.setHeaderPacketID(to.getHeaderPacketID());
		write(response);
	}

	/**
	 * Runs a library call that waits for the master, reads the PDU it sent and checks that the
	 * call still waits, then answers with a Response and waits for the call to return.
	 */
	private MarbenXPDU answered(Callable<Object> call, long sessionID) throws Exception {
		Future<Object> done = library.submit(call);
		MarbenXPDU sent = read();
		// After 50 ms the call must still be blocked, which shows that it waits for the Response
		// rather than returning once it has sent.
		Thread.sleep(50);
		assertFalse("returned before the Response", done.isDone());
		respond(sent, sessionID);
		// A call that never returns fails the test after 5 seconds.
		done.get(5, TimeUnit.SECONDS);
		return sent;
	}

	private ZenmeRenSession open(String description, long assignedID) throws Exception {
		final ZenmeRenSession s = new ZenmeRenSession();
		s.setSessionOID(oid("1.3.6.1.4.1.8072.9999"));
		s.setSessionDescription(description);
		s.setSessionTimeOut((short) 5);
		ZenmeRenOpenPDU sent = (ZenmeRenOpenPDU) answered(new Callable<Object>() {
			public Object call() throws Exception {
				conn.openSession(s);
				return null;
			}
		}, assignedID);
		assertEquals("1.3.6.1.4.1.8072.9999[]", sent.getOpenPduOID().toString());
		assertEquals(5, sent.getOpenPduTimeout());
		assertEquals(description, sent.getOpenPduDescription());
		return s;
	}

	/** Sends a request from the master to the session and reads the Response. */
	private ZenmeRenResponsePDU request(MarbenXPDU pdu, long transactionID) throws Exception {
		// Each request is sent as from the open session with a fresh packet ID, and the Response
		// must echo all three IDs.
		pdu.setHeaderSessionID(SESSION_ID);
		pdu.setHeaderTransactionID(transactionID);
		pdu.setHeaderPacketID(++packetID);
		write(pdu);
		ZenmeRenResponsePDU response = (ZenmeRenResponsePDU) read();
		assertEquals(transactionID, response.getHeaderTransactionID());
		assertEquals(packetID, response.getHeaderPacketID());
		assertEquals(SESSION_ID, response.getHeaderSessionID());
		return response;
	}

	/**
	 * A Get (type 5) is answered with one varbind per OID. A GetNext (type 6) built here sends
	 * each OID as a start with a null end, so no end limits the search.
	 */
	private Vector get(int type, String... oids) throws Exception {
		ZenmeRenGet pdu = new ZenmeRenGet(type);
		for (String o : oids)
			pdu.addOID(oid(o)); // a GetNext range ends at the null OID
		return request(pdu, 1).getRespPduVarBindList();
	}

	private static ZenmeRenVarBind at(Vector varBinds, int i) {
		return (ZenmeRenVarBind) varBinds.elementAt(i);
	}

	private ZenmeRenResponsePDU set(int type, long transactionID, ZenmeRenVarBind... varBinds) throws Exception {
		MarbenXPDU pdu = new MarbenXPDU();
		// Only TestSet (type 8) carries varbinds. Any other type goes out as a bare header, as
		// CommitSet and UndoSet are plain MarbenXPDUs.
		if (type == 8) {
			ZenmeRenTestSetPDU testSet = new ZenmeRenTestSetPDU();
			testSet.setVarBindList(new Vector(Arrays.asList(varBinds)));
			pdu = testSet;
		}
		pdu.setHeaderType(type);
		return request(pdu, transactionID);
	}

	private void cleanup(long transactionID) throws Exception {
		MarbenXPDU pdu = new MarbenXPDU();
		pdu.setHeaderType(11);
		pdu.setHeaderSessionID(SESSION_ID);
		pdu.setHeaderTransactionID(transactionID);
		write(pdu);
		// CleanupSet gets no Response, so a read that times out after 300 ms is the pass. The
		// timeout is then set back, so later reads keep their 5 seconds.
		master.setSoTimeout(300);
		try {
			fail("CleanupSet was answered: " + read());
		} catch (SocketTimeoutException expected) {
		}
		master.setSoTimeout(5000);
	}

	private static ZenmeRenVarBind text(String o, String value) {
		return new ZenmeRenVarBind(oid(o), ZenmeRenVarBind.VARBIND_OCTETSTRING, value);
	}

	@Test
	public void openTakesTheSessionIDThatTheMasterAssigned() {
		assertEquals(SESSION_ID, session.getSessionID());
	}

	@Test
	public void registerSendsTheRegistrationAndWaitsForTheResponse() throws Exception {
		final ZenmeRenRegistration reg = new ZenmeRenRegistration(oid(BASE + "2.1.1"));
		reg.setPriority((short) 100);
		reg.setRegTimeout((short) 7);
		// Range sub-identifier 11 with upper bound 3 is set apart from the defaults, so each value
		// can be checked in the Register PDU that the library sends.
		reg.setRegRangeSubID((short) 11);
		reg.setRegUpperBound(3);
		ZenmeRenRegisterPDU sent = (ZenmeRenRegisterPDU) answered(new Callable<Object>() {
			public Object call() throws Exception {
				session.registerSession(reg);
				return null;
			}
		}, SESSION_ID);
		assertEquals(SESSION_ID, sent.getHeaderSessionID());
		assertEquals(BASE + "2.1.1[]", sent.getRegPduSubtree().toString());
		assertEquals(100, sent.getRegPduPriority());
		assertEquals(7, sent.getRegPduTimeout());
		assertEquals(11, sent.getRegPduRangeSubid());
		assertEquals(3, sent.getRegPduUpperBound());
	}

	@Test
	public void getAnswersEachOidInRequestOrder() throws Exception {
		// Eight OIDs mix hits and misses in both groups with one OID outside the subtree, and the
		// Response must keep the request order.
		Vector v = get(5, BASE + "1.1.0", BASE + "1.2.0", BASE + "2.1.2.2", BASE + "1.7.0", BASE + "1.1.5",
				BASE + "2.1.1.9", "1.3.6.1.4.1.9.1", BASE + "2.1");
		assertEquals(8, v.size());
		// Scalar 1 reports the table's size, three rows.
		assertEquals(BASE + "1.1.0[] = 3 (Integer)", at(v, 0).toString());
		assertEquals(BASE + "1.2.0[] = \"zenmeren\" (Octet String)", at(v, 1).toString());
		assertEquals(BASE + "2.1.2.2[] = \"two\" (Octet String)", at(v, 2).toString());
		// Column 7 of the scalar group is no scalar, so ExampleScalars answers noSuchObject. 1.1.5
		// names scalar 1 with a wrong instance, so it answers noSuchInstance.
		assertEquals(BASE + "1.7.0[] = <no value> (noSuchObject)", at(v, 3).toString());
		assertEquals(BASE + "1.1.5[] = <no value> (noSuchInstance)", at(v, 4).toString());
		assertEquals(BASE + "2.1.1.9[] = <no value> (noSuchObject)", at(v, 5).toString());
		// 1.3.6.1.4.1.9.1 lies outside the registered subtree and is answered with type 128.
		assertEquals(128, at(v, 6).getVarBindType());
		// The table's own OID names no cell and gets noSuchObject.
		assertEquals(BASE + "2.1[] = <no value> (noSuchObject)", at(v, 7).toString());
	}

	@Test
	public void getNextWalksBothGroupsToEndOfMibView() throws Exception {
		String walk = "";
		String next = "1.3.6.1.4.1.8072.9999";
		// Twelve steps bound the walk, so a GetNext that never reaches endOfMibView still stops;
		// the eight expected lines take nine steps.
		for (int i = 0; i < 12; i++) {
			ZenmeRenVarBind vb = at(get(6, next), 0);
			if (vb.getVarBindType() == ZenmeRenVarBind.VARBIND_ENDOFMIBVIEW)
				break;
			walk += vb + "\n";
			// The answered OID, stripped of its "[]" marker, becomes the start of the next step.
			next = vb.getVarBindOID().toString().replace("[]", "");
		}
		// The scalars come first, then the table column by column: column 1 (index times 10) for
		// rows 1 to 3, then column 2.
		assertEquals(BASE + "1.1.0[] = 3 (Integer)\n"
				+ BASE + "1.2.0[] = \"zenmeren\" (Octet String)\n"
				+ BASE + "2.1.1.1[] = 10 (Integer)\n"
				+ BASE + "2.1.1.2[] = 20 (Integer)\n"
				+ BASE + "2.1.1.3[] = 30 (Integer)\n"
				+ BASE + "2.1.2.1[] = \"one\" (Octet String)\n"
				+ BASE + "2.1.2.2[] = \"two\" (Octet String)\n"
				+ BASE + "2.1.2.3[] = \"three\" (Octet String)\n", walk);
	}

	@Test
	public void getNextKeepsToTheEndOfEachRange() throws Exception {
		final MarbenXOID[] ranges = { oid(BASE + "1.2.0"), oid(BASE + "2.1.1.2"), oid(BASE + "1.2.0"), oid(BASE + "2.1.1.1") };
		// Writes start and end OIDs in pairs itself, since the helpers send only null ends. The
		// payload length is set here because no setter counts these bytes.
		MarbenXPDU getNext = new MarbenXPDU() { // start and end OIDs, as a master sends them
			public byte[] getBytes() {
				byte[] payload = new byte[0];
				for (MarbenXOID o : ranges)
					payload = joinBytes(payload, getOIDBytes(o));
				setHeaderPayloadLength(payload.length);
				return joinBytes(getHeaderBytes(), payload);
			}
		};
		getNext.setHeaderType(6);
		Vector v = request(getNext, 1).getRespPduVarBindList();
		assertEquals(BASE + "2.1.1.1[] = 10 (Integer)", at(v, 0).toString());
		assertEquals(ZenmeRenVarBind.VARBIND_ENDOFMIBVIEW, at(v, 1).getVarBindType());
	}

	@Test
	public void pdusArrivingTogetherOrInPiecesAreEachAnswered() throws Exception {
		byte[] both = new byte[0];
		for (String o : new String[] { BASE + "1.1.0", BASE + "2.1.2.2" }) {
			ZenmeRenGet pdu = new ZenmeRenGet(5);
			pdu.addOID(oid(o));
			pdu.setHeaderSessionID(SESSION_ID);
			// The two Gets are joined into one byte stream, with only the session ID set.
			both = pdu.joinBytes(both, pdu.getBytes());
		}
		// All but the last 10 bytes go first: the first PDU arrives whole, together with part of
		// the second, and the rest follows 100 ms later. Each must still get its own Response, in
		// order.
		master.getOutputStream().write(both, 0, both.length - 10);
		Thread.sleep(100);
		master.getOutputStream().write(both, both.length - 10, 10);
		assertEquals(BASE + "1.1.0[] = 3 (Integer)", at(((ZenmeRenResponsePDU) read()).getRespPduVarBindList(), 0).toString());
		assertEquals(BASE + "2.1.2.2[] = \"two\" (Octet String)", at(((ZenmeRenResponsePDU) read()).getRespPduVarBindList(), 0).toString());
	}

	@Test
	public void setCommitsUndoesAndCleansUp() throws Exception {
		String value = BASE + "1.2.0";
		// Transaction 5 runs TestSet, CommitSet and then CleanupSet, which leaves "new" in place.
		assertEquals(0, set(8, 5, text(value, "new")).getRespPduError());
		assertEquals(0, set(9, 5).getRespPduError());
		cleanup(5);
		assertEquals("new", at(get(5, value), 0).stringValue());

		// In transaction 6 the value reads "newer" after CommitSet. UndoSet (type 10) then
		// restores "new", which WritableString kept as the old value at commit.
		assertEquals(0, set(8, 6, text(value, "newer")).getRespPduError());
		assertEquals(0, set(9, 6).getRespPduError());
		assertEquals("newer", at(get(5, value), 0).stringValue());
		assertEquals(0, set(10, 6).getRespPduError());
		// Cleanup after the undo forgets that old value, and the value stays "new".
		cleanup(6);
		assertEquals("new", at(get(5, value), 0).stringValue());
	}

	@Test
	public void setErrorsNameTheFailingVarBind() throws Exception {
		// The first varbind would be accepted, but the second names the read-only scalar 1.1.0.
		// The error is therefore notWritable, with index 2, the failing varbind's place counted
		// from 1.
		ZenmeRenResponsePDU r = set(8, 7, text(BASE + "1.2.0", "x"),
				new ZenmeRenVarBind(oid(BASE + "1.1.0"), ZenmeRenVarBind.VARBIND_INTEGER, 5));
		assertEquals(ZenmeRenResponsePDU.RESPPDU_NOTWRITABLE, r.getRespPduError());
		assertEquals(2, r.getRespPduIndex());
		cleanup(7);
		// An Integer sent to the OctetString column 2 fails WritableString's TestSet type check
		// with wrongType.
		r = set(8, 8, new ZenmeRenVarBind(oid(BASE + "2.1.2.1"), ZenmeRenVarBind.VARBIND_INTEGER, 5));
		assertEquals(ZenmeRenResponsePDU.RESPPDU_WRONGTYPE, r.getRespPduError());
		cleanup(8);
		r = set(8, 9, text(BASE + "1.2.5", "x")); // in the scalar group, but no scalar of it
		assertEquals(ZenmeRenResponsePDU.RESPPDU_NOTWRITABLE, r.getRespPduError());
		cleanup(9);
		// CommitSet for transaction 99, which had no TestSet, gets processingError.
		assertEquals(ZenmeRenResponsePDU.RESPPDU_PROCESSINGERROR, set(9, 99).getRespPduError());
		// No transaction above reached a commit, so the value is still its initial "zenmeren".
		assertEquals("zenmeren", at(get(5, BASE + "1.2.0"), 0).stringValue());
	}

	@Test
	public void notifySendsTheNotificationsVarBinds() throws Exception {
		session.sessionNotify(new ZenmeRenExample.ExampleNotification("zenmeren".getBytes()));
		// sessionNotify returns on the test thread before anything is read, without a Response;
		// the Notify is then taken from the socket.
		ZenmeRenNotifyPDU sent = (ZenmeRenNotifyPDU) read();
		assertEquals(SESSION_ID, sent.getHeaderSessionID());
		Vector v = sent.getVarBindList();
		assertEquals(3, v.size());
		// Only the first varbind's OID is checked, since its TimeTicks value depends on elapsed
		// time.
		assertEquals("1.3.6.1.2.1.1.3.0[]", at(v, 0).getVarBindOID().toString());
		assertEquals("1.3.6.1.6.3.1.1.4.1.0[] = " + BASE + "0.1[] (Object Identifier)", at(v, 1).toString());
		assertEquals(BASE + "1.2.0[] = \"zenmeren\" (Octet String)", at(v, 2).toString());
	}

	@Test
	public void unregisterAndRemoveGroupTakeAwayExactlyWhatIsNamed() throws Exception {
		final ZenmeRenRegistration reg = new ZenmeRenRegistration(oid("1.3.6.1.4.1.8072.9999"));
		ZenmeRenUnregisterPDU sent = (ZenmeRenUnregisterPDU) answered(new Callable<Object>() {
			public Object call() throws Exception {
				session.unregisterSession(reg);
				return null;
			}
		}, SESSION_ID);
		assertEquals("1.3.6.1.4.1.8072.9999[]", sent.getUnregisterPduSubtree().toString());

		// Unregistering leaves the groups in the session; removing only the scalars must leave the
		// table answering.
		session.removeSessionGroup(scalars);
		Vector v = get(5, BASE + "1.1.0", BASE + "2.1.1.1");
		// The removed scalar now gets type 128, while row 1 of the table still gives 10.
		assertEquals(128, at(v, 0).getVarBindType());
		assertEquals(10, at(v, 1).intValue());
	}

	/**
	 * Runs a close call on the library thread and answers one Close per given ID. Each Close must
	 * arrive in the given order and carry the shutdown reason.
	 */
	private void closeAnswered(final Callable<Object> close, long... sessionIDs) throws Exception {
		Future<Object> done = library.submit(close);
		for (long id : sessionIDs) {
			ZenmeRenClosePDU sent = (ZenmeRenClosePDU) read();
			assertEquals(id, sent.getHeaderSessionID());
			assertEquals(ZenmeRenClosePDU.CLOSEPDU_SHUTDOWN, sent.getReason());
			respond(sent, id);
		}
		done.get(5, TimeUnit.SECONDS);
	}

	@Test
	public void closeSendsEachSessionsIDAndReason() throws Exception {
		closeAnswered(new Callable<Object>() {
			public Object call() throws Exception {
				session.close(ZenmeRenSession.SESSION_SHUTDOWN);
				return null;
			}
		}, SESSION_ID);

		// Opening sessions 43 and 44 on one connection shows that closeConnection sends a Close
		// for each session, in opening order, before the stream ends.
		session = open("first", 43);
		open("second", 44);
		closeAnswered(new Callable<Object>() {
			public Object call() throws Exception {
				conn.closeConnection();
				return null;
			}
		}, 43, 44);
		// -1 means end of stream: once the last Close is answered, the library has closed its
		// side.
		assertEquals(-1, fromLibrary.read());
	}

	@Test
	public void signalTellsClosedFromFailed() throws Exception {
		closeAnswered(new Callable<Object>() {
			public Object call() throws Exception {
				conn.closeConnection();
				return null;
			}
		}, SESSION_ID);
		// An orderly close must signal SIGNAL_CLOSED.
		assertEquals(Integer.valueOf(ZenmeRenSignal.SIGNAL_CLOSED), signals.poll(5, TimeUnit.SECONDS));

		// A fresh server, connection and session replace the fields. Closing the master's socket
		// then breaks the connection from outside, which must signal SIGNAL_ERROR.
		server.close();
		connectAndOpen();
		master.close();
		assertEquals(Integer.valueOf(ZenmeRenSignal.SIGNAL_ERROR), signals.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void pingIsSentWithTheSessionIDAndItsResponseIsHandedBack() throws Exception {
		ZenmeRenResponsePDU response = new ZenmeRenResponsePDU();
		response.setHeaderSessionID(SESSION_ID);
		response.setRespPduSysUpTime(4711);
		// Object.wait requires holding conn's monitor. The wait releases it and lasts at most 5
		// seconds, after which the Response handed back through getZenmeRenRecvPDU is checked.
		synchronized (conn) {
			// The Ping is sent directly, and the library must stamp it with the session's ID.
			session.sessionSend(new ZenmeRenPingPDU());
			MarbenXPDU sent = read();
			assertTrue(sent instanceof ZenmeRenPingPDU);
			assertEquals(SESSION_ID, sent.getHeaderSessionID());
			write(response);
			conn.wait(5000);
		}
		assertEquals(4711, ((ZenmeRenResponsePDU) conn.getZenmeRenRecvPDU()).getRespPduSysUpTime());
	}
}
