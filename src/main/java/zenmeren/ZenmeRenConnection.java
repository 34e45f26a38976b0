/*
 * Opens a TCP socket, by default to localhost port 705, and starts a reader thread for it that is
 * given this connection and an optional signal. Sessions are kept in a shared vector. openSession
 * and closeSession each send an Open-PDU or Close-PDU and then block in wait() on this object
 * until another thread notifies it. The last received PDU is held in a field that other code sets
 * and reads.
 */
package zenmeren;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Vector;

public class ZenmeRenConnection {
	private Vector zenmerenSessions = new Vector();

	protected Socket zenmerenSocket;

	private ZenmeRenReader zenmerenReader = null;

	protected boolean isConnectionAvailable = false;

	private static final int zenmeRenTcpPort = 705;

	private MarbenXPDU zenmerenRecvPDU;

	public ZenmeRenConnection() throws UnknownHostException, IOException {
		this.openConnection(InetAddress.getByName("localhost"),
				zenmeRenTcpPort, null);

	}

	public ZenmeRenConnection(String hostname, int port)
			throws UnknownHostException, IOException {
		this(hostname, port, null);
	}

	/**
	 * Like ZenmeRenConnection(hostname, port), and signal is told when the connection closes
	 * (SIGNAL_CLOSED) or fails (SIGNAL_ERROR).
	 */
	public ZenmeRenConnection(String hostname, int port, ZenmeRenSignal signal)
			throws UnknownHostException, IOException {
		InetAddress ia = null;
		// A null hostname means localhost, and port 0 means the default port 705.
		if (hostname != null)
			ia = InetAddress.getByName(hostname);
		else
			ia = InetAddress.getByName("localhost");
		if (port == 0)
			this.openConnection(ia, zenmeRenTcpPort, signal);
		else
			this.openConnection(ia, port, signal);
	}

	private void openConnection(InetAddress address, int port, ZenmeRenSignal signal)
			throws IOException {
		// If the socket cannot connect, this throws before any reader is created, so the
		// availability flag stays false.
		zenmerenSocket = new Socket(address, port);
		zenmerenReader = new ZenmeRenReader(this, signal);
		isConnectionAvailable = true;
		zenmerenReader.start();
	}

	/**
	 * Every session is closed with reason 0x05 (shutdown) before the socket closes; the socket
	 * closes even when closing a session fails. After this the session list is null, so no session
	 * call may follow on this object.
	 */
	public void closeConnection() throws IOException, InterruptedException {
		try {
			// The loop ends only when each close removes its session from the vector, as
			// closeSession does once the response arrives.
			while (!zenmerenSessions.isEmpty()) {
				ZenmeRenSession zenmerenSession = (ZenmeRenSession) zenmerenSessions.firstElement();
				zenmerenSession.close(ZenmeRenSession.SESSION_SHUTDOWN);
			}
		} finally {
			zenmerenSessions = null;
			isConnectionAvailable = false;
			zenmerenSocket.close();
		}
	}

	public synchronized void openSession(ZenmeRenSession zenmerenSession)
			throws InterruptedException, IOException {
		// The session is listed and linked to this connection before the Open-PDU is sent.
		zenmerenSessions.addElement(zenmerenSession);
		zenmerenSession.setConn(this);

		ZenmeRenOpenPDU openPDU = new ZenmeRenOpenPDU();
		openPDU.setOpenPduTimeout(zenmerenSession
				.getSessionTimeOut());
		openPDU.setHeaderNetworkByteOrder(true);
		openPDU.setOpenPduOID(zenmerenSession
				.getSessionOID());

		openPDU.setOpenPduDescription(zenmerenSession
				.getSessionDescription());
		// send the new PDU
		synchronized (this) {
			connSend(openPDU);
			ZenmeRenLogger.logMessage("Waiting for open responses");
			try {
				// There is no timeout, so if no notify ever comes, the caller stays blocked.
				this.wait(); // wait until the responses are retrieved
			} catch (InterruptedException ie) {
				ZenmeRenLogger.logMessage("Interrupted wait: " + ie);
				throw ie;
			}
		}
		ZenmeRenLogger.logMessage("Got response, session opened");
	}

	public synchronized void closeSession(ZenmeRenSession zenmerenSession,
			short reason) throws InterruptedException, IOException {
		ZenmeRenClosePDU closePDU = new ZenmeRenClosePDU();
		closePDU.setHeaderNetworkByteOrder(true);
		closePDU.setHeaderSessionID(zenmerenSession.getSessionID());
		// The short is widened to int, and a value above 255 throws ClassCastException before
		// anything is sent.
		closePDU.setReason(reason);
		synchronized (this) {
			connSend(closePDU);
			ZenmeRenLogger.logMessage("Waiting for close response");
			try {
				this.wait(); // wait until the responses are retrieved
			} catch (InterruptedException ie) {
				ZenmeRenLogger.logMessage("Interrupted wait: " + ie);
				throw ie;
			}
			// Removal happens only after the response; if the wait is interrupted, the session
			// stays in the list.
			zenmerenSessions.removeElement(zenmerenSession);
			zenmerenSession = null;
		}
		ZenmeRenLogger.logMessage("Got response, session closed");
	}

	public ZenmeRenSession getSession(long sessionId) {
		for (Enumeration e = zenmerenSessions.elements(); e.hasMoreElements();) {
			ZenmeRenSession session = (ZenmeRenSession) e.nextElement();
			if (session.getSessionID() == sessionId)
				return session;
		}
		return null;
	}

	public void connSend(MarbenXPDU pdu) throws IOException {
		// The whole encoded PDU, header plus payload, is written in a single write call.
		zenmerenSocket.getOutputStream().write(pdu.getBytes());
		ZenmeRenLogger.logMessage("PDU sent");
		ZenmeRenLogger.logPdu(pdu);
	}

	public void setZenmeRenRecvPDU(MarbenXPDU xPDU) {
		zenmerenRecvPDU = xPDU;
	}

	public MarbenXPDU getZenmeRenRecvPDU() {
		return zenmerenRecvPDU;
	}
}
