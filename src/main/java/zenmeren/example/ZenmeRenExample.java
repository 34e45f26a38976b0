package zenmeren.example;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import zenmeren.MarbenXOID;
import zenmeren.ZenmeRenConnection;
import zenmeren.ZenmeRenEntry;
import zenmeren.ZenmeRenNotification;
import zenmeren.ZenmeRenRegistration;
import zenmeren.ZenmeRenResponsePDU;
import zenmeren.ZenmeRenScalars;
import zenmeren.ZenmeRenSession;
import zenmeren.ZenmeRenSetPhase;
import zenmeren.ZenmeRenSignal;
import zenmeren.ZenmeRenTable;
import zenmeren.ZenmeRenVarBind;

/**
 * The example subagent: it serves two scalars under 1.3.6.1.4.1.8072.9999.1 and a table of three
 * rows under 1.3.6.1.4.1.8072.9999.2.1, sends one notification, and serves requests until its
 * standard input ends or reads "quit".
 *
 * <p>Usage: java zenmeren.example.ZenmeRenExample [host [port]]</p>
 */
public class ZenmeRenExample {
	/** The subtree that the example registers. */
	public static final MarbenXOID SUBTREE = new MarbenXOID(new long[] { 1, 3, 6, 1, 4, 1, 8072, 9999 });

	/** The instance of a scalar. */
	private static final MarbenXOID ZERO = new MarbenXOID(new long[] { 0 });

	private static final long START = System.currentTimeMillis();

	/**
	 * An OctetString value that a Set changes through the phases that ZenmeRenSetPhase names.
	 */
	public static class WritableString {
		private byte[] value;
		private byte[] oldValue;

		public WritableString(String value) {
			this.value = value.getBytes();
		}

		public byte[] get() {
			return value;
		}

		/**
		 * TestSet checks the type, Commit stores the new value and keeps the old one, Undo puts
		 * the old one back and Cleanup forgets it.
		 * 
		 * @return an error code of ZenmeRenResponsePDU
		 */
		public int set(ZenmeRenSetPhase phase, ZenmeRenVarBind vb) {
			switch (phase.getPhase()) {
			case ZenmeRenSetPhase.PHASE_TEST_SET:
				if (vb.getVarBindType() != ZenmeRenVarBind.VARBIND_OCTETSTRING)
					return ZenmeRenResponsePDU.RESPPDU_WRONGTYPE;
				break;
			case ZenmeRenSetPhase.PHASE_COMMIT:
				oldValue = value;
				value = vb.bytesValue();
				break;
			case ZenmeRenSetPhase.PHASE_UNDO:
				if (oldValue != null) // null when this value was not committed
					value = oldValue;
				break;
			case ZenmeRenSetPhase.PHASE_CLEANUP:
				oldValue = null;
				break;
			}
			return ZenmeRenResponsePDU.RESPPDU_NOERROR;
		}
	}

	/**
	 * .1.1.0, a read-only Integer: the number of rows of the table; .1.2.0, a writable
	 * OctetString.
	 */
	public static class ExampleScalars extends ZenmeRenScalars {
		private final ZenmeRenTable table;

		public final WritableString description = new WritableString("zenmeren");

		public ExampleScalars(ZenmeRenTable table) {
			this.table = table;
			scalarOID = new MarbenXOID(SUBTREE, 1);
			scalarData.addElement(new MarbenXOID(scalarOID, 1, ZERO));
			scalarData.addElement(new MarbenXOID(scalarOID, 2, ZERO));
		}

		private long scalar(MarbenXOID soid) {
			return soid.getArray()[scalarOID.getLength()];
		}

		/**
		 * A missing instance of scalar 1 or 2 answers noSuchInstance, any other missing scalar
		 * noSuchObject.
		 */
		public ZenmeRenVarBind getScalar(MarbenXOID soid, MarbenXOID oid) {
			if (soid == null) {
				MarbenXOID suffix = getGroupSuffix(oid);
				boolean known = suffix.getLength() > 0 && (suffix.getColumn() == 1 || suffix.getColumn() == 2);
				return new ZenmeRenVarBind(oid, known ? ZenmeRenVarBind.VARBIND_NOSUCHINSTANCE
						: ZenmeRenVarBind.VARBIND_NOSUCHOBJECT);
			}
			if (scalar(soid) == 1)
				return new ZenmeRenVarBind(soid, ZenmeRenVarBind.VARBIND_INTEGER, table.size());
			return new ZenmeRenVarBind(soid, ZenmeRenVarBind.VARBIND_OCTETSTRING, description.get());
		}

		public ZenmeRenVarBind getNextScalar(MarbenXOID soid, MarbenXOID oid) {
			if (soid == null)
				return new ZenmeRenVarBind(oid, ZenmeRenVarBind.VARBIND_ENDOFMIBVIEW);
			return getScalar(soid, oid);
		}

		public int setScalar(ZenmeRenSetPhase phase, MarbenXOID soid, ZenmeRenVarBind varBind) {
			if (soid == null || scalar(soid) != 2)
				return ZenmeRenResponsePDU.RESPPDU_NOTWRITABLE;
			return description.set(phase, varBind);
		}
	}

	/**
	 * A row of the table: its index, column 1 the index times 10, column 2 a writable name.
	 */
	public static class ExampleEntry extends ZenmeRenEntry {
		public final WritableString name;

		public ExampleEntry(long index, String name) {
			entryOID = new MarbenXOID(new long[] { index });
			this.name = new WritableString(name);
		}
	}

	/**
	 * The table at .2.1 with columns 1 and 2, and rows 1 "one", 2 "two" and 3 "three".
	 */
	public static class ExampleTable extends ZenmeRenTable {
		public ExampleTable() {
			oid = new MarbenXOID(new MarbenXOID(SUBTREE, 2), 1);
			columns.addElement(Long.valueOf(1));
			columns.addElement(Long.valueOf(2));
			addEntry(new ExampleEntry(1, "one"));
			addEntry(new ExampleEntry(2, "two"));
			addEntry(new ExampleEntry(3, "three"));
		}

		public ZenmeRenVarBind getVarBind(ZenmeRenEntry entry, long column) {
			MarbenXOID cell = new MarbenXOID(oid, column, entry.getEntryOID());
			if (column == 1)
				return new ZenmeRenVarBind(cell, ZenmeRenVarBind.VARBIND_INTEGER, entry.getEntryOID().getColumn() * 10);
			if (column == 2)
				return new ZenmeRenVarBind(cell, ZenmeRenVarBind.VARBIND_OCTETSTRING, ((ExampleEntry) entry).name.get());
			return new ZenmeRenVarBind(cell, ZenmeRenVarBind.VARBIND_NOSUCHOBJECT);
		}

		public int setEntry(ZenmeRenSetPhase phase, ZenmeRenEntry entry, long column, ZenmeRenVarBind vb) {
			if (column != 2)
				return ZenmeRenResponsePDU.RESPPDU_NOTWRITABLE;
			return ((ExampleEntry) entry).name.set(phase, vb);
		}
	}

	/**
	 * The notification 1.3.6.1.4.1.8072.9999.0.1, with sysUpTime.0 and the value of .1.2.0.
	 */
	public static class ExampleNotification extends ZenmeRenNotification {
		public ExampleNotification(byte[] description) {
			long upTime = (System.currentTimeMillis() - START) / 10;
			listOfVarBind.addElement(new ZenmeRenVarBind(new MarbenXOID(new long[] { 1, 3, 6, 1, 2, 1, 1, 3, 0 }),
					ZenmeRenVarBind.VARBIND_TIMETICKS, upTime));
			listOfVarBind.addElement(new ZenmeRenVarBind(trapOID, ZenmeRenVarBind.VARBIND_OBJECTIDENTIFIER,
					new MarbenXOID(new MarbenXOID(SUBTREE, 0), 1)));
			listOfVarBind.addElement(new ZenmeRenVarBind(new MarbenXOID(new MarbenXOID(SUBTREE, 1), 2, ZERO),
					ZenmeRenVarBind.VARBIND_OCTETSTRING, description));
		}
	}

	public static void main(String[] args) throws Exception {
		ZenmeRenSignal signal = new ZenmeRenSignal() {
			public void signal(int mode) {
				System.out.println("signal: connection " + (mode == SIGNAL_CLOSED ? "closed" : "error"));
			}
		};
		ZenmeRenConnection conn = args.length == 0 ? new ZenmeRenConnection()
				: new ZenmeRenConnection(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 0, signal);
		System.out.println("connected");

		ZenmeRenSession session = new ZenmeRenSession();
		session.setSessionOID(SUBTREE);
		session.setSessionDescription("ZenmeRen example subagent");
		session.setSessionTimeOut((short) 5);
		conn.openSession(session);
		System.out.println("session opened, ID " + session.getSessionID());

		ExampleTable table = new ExampleTable();
		ExampleScalars scalars = new ExampleScalars(table);
		session.addSessionGroup(scalars);
		session.addSessionGroup(table);
		ZenmeRenRegistration registration = new ZenmeRenRegistration(SUBTREE);
		session.registerSession(registration);
		System.out.println(registration + ": "
				+ ((ZenmeRenResponsePDU) conn.getZenmeRenRecvPDU()).getErrorString());

		session.sessionNotify(new ExampleNotification(scalars.description.get()));
		System.out.println("notification sent");

		System.out.println("serving requests; type quit to stop");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null && !line.trim().equals("quit"))
			;
		session.unregisterSession(registration);
		System.out.println("unregistered");
		session.removeSessionGroup(scalars);
		session.removeSessionGroup(table);
		conn.closeConnection();
		System.out.println("connection closed");
	}
}
