package zenmeren;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * One AgentX session on a ZenmeRenConnection. It registers subtrees with the master agent and
 * answers Get, GetNext and the Set phases by passing them to the groups in sessionGroups.
 */
public class ZenmeRenSession {

    private ZenmeRenConnection conn;
    private MarbenXOID sessionOID;                 // Object ID of the subagent's description
    private String sessionDescription;          // Description of the agent
    private short sessionTimeOut;               // The default value of the timeout that the master agent should wait, after sending a message to the subagent, before concluding that the subagent is not going to respond. 
    private long sessionID;
    // groups handled by this session, kept sorted by group OID
    public Vector sessionGroups = new Vector();

    /**
     * TestSet PDUs waiting for their commit, undo and cleanup. Later phases find their entry by
     * transaction ID, and an entry is dropped once its cleanup has run.
     */
    Vector sessionTestSetPDUs = new Vector();

    public static final short SESSION_OTHER = 1;
    // reason codes from agent X specification
    public static final short SESSION_PARSER_ERROR = 2;
    public static final short SESSION_PROTOCOL_ERROR = 3;
    public static final short SESSION_TIMEOUTS = 4;
    public static final short SESSION_SHUTDOWN = 5;
    public static final short SESSION_BY_MANAGER = 6;

    protected void setConn(ZenmeRenConnection c) {
        conn = c;
    }

    protected void setSessionID(long newSessionID) {
        sessionID = newSessionID;
    }

    public long getSessionID() {
        return sessionID;
    }

    public MarbenXOID getSessionOID() {
        return sessionOID;
    }

    public void setSessionOID(MarbenXOID s) {
        sessionOID = s;
    }

    public String getSessionDescription() {
        return sessionDescription;
    }

    public void setSessionDescription(String s) {
        sessionDescription = s;
    }

    public short getSessionTimeOut() {
        return sessionTimeOut;
    }

    public void setSessionTimeOut(short s) {
        sessionTimeOut = s;
    }

    public ZenmeRenSession() {
        sessionOID = new MarbenXOID();   // empty object ID
        sessionDescription = "";
        sessionTimeOut = 0;              // no timeout necessary
        sessionID = 0;
    }


    /**
     * Closes this session. This will inform the master agent that the agent is shutting down.
     * @param reason the reason for shutting down, can be SESSION_BY_MANAGER, SESSION_SHUTDOWN,
     * SESSION_TIMEOUTS, SESSION_PROTOCOL_ERROR or SESSION_PARSER_ERROR.
     * @exception java.io.IOException if the socket was closed before the message could be sent
     * @exception java.lang.InterruptedException if the thread was interrupted
     */
    public void close(short reason)
    throws IOException, InterruptedException {
        this.conn.closeSession(this, reason);
        return;
    }


    /**
     * Registers an AgentX subagent. This will inform the master agent of all subtrees
     * implemented by this session.
     * @param reg specification of a supported subtree
     * @exception java.io.IOException if the socket was closed before the message could be sent
     * @exception java.lang.InterruptedException if the thread was interrupted
     */
    public void registerSession(ZenmeRenRegistration reg)
    throws IOException, InterruptedException {
        ZenmeRenRegisterPDU registerPDU = new ZenmeRenRegisterPDU();
        MarbenXPDU receivedPDU = null;
        registerPDU.setRegPduSubtree(reg.getRegOID());
        registerPDU.setRegPduPriority(reg.getRegPriority());
        registerPDU.setRegPduTimeout(reg.getRegTimeout());
        registerPDU.setRegPduRangeSubID(reg.getRegRangeSubID());
        registerPDU.setRegPduUpperBound(reg.getRegUpperBound());

        // The send happens while conn's monitor is held. That way a notify for the response cannot
        // arrive before wait() starts, as long as the notifying side also synchronizes on conn.
        synchronized(conn) {
            sessionSend(registerPDU);

            ZenmeRenLogger.logMessage("Waiting for register response");

            try {
                // Java lets a thread re-enter a monitor it already holds. wait() releases the
                // monitor fully, so another thread can store the received PDU and notify.
                synchronized(conn) {
                    conn.wait();

                    receivedPDU = conn.getZenmeRenRecvPDU();
                    if ((receivedPDU instanceof ZenmeRenResponsePDU) &&
                    (receivedPDU.getHeaderSessionID() == this.getSessionID())) {
                    } else {
                        // got something different...
                        throw new IOException("Unexpected PDU or sessionid\n");
                    }
                }
            } catch (InterruptedException e) {
                ZenmeRenLogger.logMessage("Interrupted wait: " + e);
                throw e;
            }
        } // synchronized (conn)

        ZenmeRenLogger.logMessage("Got response, subtree registered");

        return;
    }


    /**
     * Unregisters an AgentX subagent. This will inform the master agent to remove
     * the given subtree from this session.
     * @param reg a previously registered subtree (associated with this session) to unregister.
     * @exception java.lang.InterruptedException if the thread was interrupted
     * @exception java.io.IOException if the socket was closed before the message could be sent
     */
    public void unregisterSession(ZenmeRenRegistration reg)
    throws InterruptedException, IOException {
        ZenmeRenUnregisterPDU unregisterPDU = new ZenmeRenUnregisterPDU();
        MarbenXPDU receivedPDU = null;

        unregisterPDU.setUnregisterPduSubtree(reg.getRegOID());
        unregisterPDU.setUnregisterPduPriority(reg.getRegPriority());
        unregisterPDU.setUnregisterPduRangeSubID(reg.getRegRangeSubID());
        unregisterPDU.setUnregisterPduUpperBound(reg.getRegUpperBound());

        // Same send-then-wait pattern as registerSession, for the same reason.
        synchronized (conn) {
            sessionSend(unregisterPDU);

            ZenmeRenLogger.logMessage("Waiting for unregister response");

            try {
                synchronized (conn) {
                    conn.wait();

                    receivedPDU = conn.getZenmeRenRecvPDU();
                    if ((receivedPDU instanceof ZenmeRenResponsePDU) && (receivedPDU.getHeaderSessionID() == this.getSessionID())) {
                    } else {
                        // got something different...
                        throw new IOException("Unexpected PDU or sessionid\n");
                    }
                }

            } catch (InterruptedException e) {
                ZenmeRenLogger.logMessage("Interrupted wait: " + e);
                throw e;
            }
        } // synchronized (conn)

        ZenmeRenLogger.logMessage("Got response, subtree unregistered");

        return;
    }


    /**
     * Inserts before the first group with a larger OID, which keeps sessionGroups sorted. A group
     * whose OID equals an existing one goes after it. The handlers take the first matching group,
     * so this order decides which group answers.
     */
    public void addSessionGroup(ZenmeRenGroup g) {
        MarbenXOID groupOID = g.getGroupOID();
        int i;

        for ( i = 0; i < sessionGroups.size(); i++)
            if (groupOID.compareTo(((ZenmeRenGroup)sessionGroups.elementAt(i)).getGroupOID()) < 0)
                break;

        try {
            sessionGroups.insertElementAt(g, i);
        } catch (ArrayIndexOutOfBoundsException e) {
            ZenmeRenLogger.logMessage("Exception in addSessionGroup: " + e);
        }
    }

    public void removeSessionGroup(ZenmeRenGroup g) {
        int i;

        for ( i = 0; i < sessionGroups.size(); i++)
            if (sessionGroups.elementAt(i) == g)
                break;

        if (i < sessionGroups.size())
            try {
                sessionGroups.removeElementAt(i);
            } catch (ArrayIndexOutOfBoundsException e) {
                ZenmeRenLogger.logMessage("Exception in removeSessionGroup: " + e);
            }
    }


    /**
     * stringified information about this session
     * @return a string representation of the subagent session
     */
    public String toString()
    {
        return "Session \"" + sessionDescription +"\" (" + sessionOID.toString() + ") with timeout = " + sessionTimeOut;
    }


    /**
     *
     * send a pdu to the other end...
     * @param pdu the PDU to be sent
     * @exception java.io.IOException if the socket was closed before the message could be sent
     */
    public void sessionSend(MarbenXPDU pdu) throws IOException {

        // check if some header fields must be set:

        if (pdu.getHeaderSessionID() == 0)
            pdu.setHeaderSessionID(sessionID);

        // A session ID of 0 has just been replaced by this session's ID. A PDU with any other ID
        // is sent with that ID unchanged.
        this.conn.connSend(pdu);

        return;
    }


    /**
     * Sends a Notify carrying the notification's varbinds. No response from the master agent is
     * waited for here.
     */
    public void sessionNotify(ZenmeRenNotification notify) throws IOException {
        ZenmeRenNotifyPDU pdu = new ZenmeRenNotifyPDU();
        pdu.setVarBindList(notify.getListOfVarBind());
        this.sessionSend(pdu);
    }

    /**
     * Answers each requested OID in request order, so the response varbinds line up one-to-one
     * with the request.
     */
    public void handleGetPDU(ZenmeRenGet gpdu) throws IOException {
        ZenmeRenVarBind newvbl = null;
        Vector newvblv = new Vector();
        Enumeration enu = gpdu.elements();
        ZenmeRenGroup g = null;

        while (enu.hasMoreElements()) {
            MarbenXOID oid = (MarbenXOID) enu.nextElement();
            int i;

            for ( i = 0; i < sessionGroups.size(); i++) {
                g = (ZenmeRenGroup) sessionGroups.elementAt(i);
                int cmp = oid.compareTo(g.getGroupOID());
                // Groups are scanned in ascending OID order, and the first one that matches
                // answers.
                if ((cmp == 0) || (cmp > g.getGroupOID().getLength())) {
                    // the OID may be within this group
                    break;
                }
            }

            if (i < sessionGroups.size()) {
                newvbl = g.getGroupElement(oid);
            } else {
                // An OID outside every group is not an error; it gets a noSuchObject varbind for
                // that same OID.
                newvbl = new ZenmeRenVarBind(oid, ZenmeRenVarBind.VARBIND_NOSUCHOBJECT);
            }

            newvblv.addElement( newvbl );
        }

        // send response pdu
        ZenmeRenResponsePDU rpdu = new ZenmeRenResponsePDU();
        // Echoing the transaction and packet IDs lets the master agent pair this response with its
        // request. sessionSend fills in the session ID.
        rpdu.setHeaderTransactionID(gpdu.getHeaderTransactionID());
        rpdu.setHeaderPacketID(gpdu.getHeaderPacketID());
        rpdu.setRespPduVarBindList(newvblv);

        sessionSend(rpdu);
    }


    /**
     * For each search range, returns the first usable value that any group yields after the start
     * OID and before the end OID.
     */
    public void handleGetNextPDU(ZenmeRenGet gnpdu) throws IOException {
        ZenmeRenVarBind newvbl = null;
        Vector newvblv = new Vector();
        Enumeration enu = gnpdu.elements();
        ZenmeRenGroup g = null;

        while (enu.hasMoreElements()) {
            // start and end oid always come in pairs.
            MarbenXOID oid = (MarbenXOID) enu.nextElement();
            // The ranges must come as start/end pairs. With an odd number of elements, this
            // nextElement throws NoSuchElementException.
            MarbenXOID endoid = (MarbenXOID) enu.nextElement();

            newvbl = null;

            int i;

            for (i = 0; i < sessionGroups.size(); i++) {
                g = (ZenmeRenGroup) sessionGroups.elementAt(i);
                // oid: the original OID of the request
                int cmp;

                // After a group produced nothing usable, the next group is searched starting from
                // its own group OID.
                if (oid == null)
                    // we had a null OID, so we need to construct the next one
                    oid = g.getGroupOID();

                cmp = oid.compareTo(g.getGroupOID());

                // A start OID that sorts at or before this group's OID also qualifies, since the
                // group's elements follow it.
                if ((cmp <= 0) || (cmp > g.getGroupOID().getLength())) {
                    newvbl = g.getGroupsNextElement(oid);
                    // keep the element if it is not endOfMibView and lies before endoid
                    // (or endoid is empty). Otherwise continue with the next group; an element
                    // at or past endoid counts as endOfMibView.
                    if ((newvbl.getVarBindType() != ZenmeRenVarBind.VARBIND_ENDOFMIBVIEW) &&
                    ((endoid.compareTo(newvbl.getVarBindOID()) > 0) || (endoid.compareTo(new MarbenXOID()) == 0))) {
                        break;
                    }
                    if (newvbl.getVarBindType() != ZenmeRenVarBind.VARBIND_ENDOFMIBVIEW)
                        newvbl = new ZenmeRenVarBind(oid, ZenmeRenVarBind.VARBIND_ENDOFMIBVIEW);
                    oid = null;
                }
            }

            // newvbl is still null only when no group was consulted. oid then still holds the
            // start OID as received.
            if (newvbl == null) {
                // no group matched: end of MIB view
                newvbl = new ZenmeRenVarBind(oid, ZenmeRenVarBind.VARBIND_ENDOFMIBVIEW);
            }

            newvblv.addElement(newvbl);
        }

        // send response pdu

        ZenmeRenResponsePDU rpdu = new ZenmeRenResponsePDU();
        rpdu.setHeaderTransactionID(gnpdu.getHeaderTransactionID());
        rpdu.setHeaderPacketID(gnpdu.getHeaderPacketID());
        rpdu.setRespPduVarBindList(newvblv);


        sessionSend(rpdu);
    }


    /**
     * Handles all the SET operations (test,commit,undo, cleanup).
     *
     * @param setPDU the set request pdu to handle
     */
    public void handleSetRequest(MarbenXPDU setPDU) throws IOException {
        // The 1-based position of the varbind being handled. It becomes the response index when a
        // phase fails, e.g. a failure on the third of five varbinds gives index 3.
        int marbenXpduIndex = 0;
        ZenmeRenResponsePDU rpdu = new ZenmeRenResponsePDU();
        ZenmeRenGroup g = null;
        ZenmeRenTestSetPDU testsetPDU = null;

        rpdu.setHeaderTransactionID(setPDU.getHeaderTransactionID());
        rpdu.setHeaderPacketID(setPDU.getHeaderPacketID());

        // Only the TestSet carries varbinds. Commit, undo and cleanup reuse the list stored here.
        if (setPDU instanceof ZenmeRenTestSetPDU) {
            // new test set
            sessionTestSetPDUs.addElement(setPDU);
            testsetPDU = (ZenmeRenTestSetPDU)setPDU;
        } else {
            // find the corresponding PDU
            Enumeration senu = sessionTestSetPDUs.elements();
            while ((testsetPDU == null) && (senu.hasMoreElements()))
            {
                ZenmeRenTestSetPDU oldpdu = (ZenmeRenTestSetPDU) senu.nextElement();
                // If several stored TestSets share the transaction ID, the earliest one is used.
                if (setPDU.getHeaderTransactionID() == oldpdu.getHeaderTransactionID())
                {
                    // we have found our test set request
                    testsetPDU = oldpdu;
                }
            }
        }

        // A commit, undo or cleanup with no stored TestSet is answered with processingError and
        // index 0. This answer is sent even for a cleanup.
        if (testsetPDU == null)
        {
            // no corresponding test set pdu found...
            rpdu.setRespPduError(ZenmeRenResponsePDU.RESPPDU_PROCESSINGERROR);
            sessionSend( rpdu );
        }
        else
        {
            Enumeration enu = testsetPDU.getVarBindList().elements();

           // Stops at the first varbind whose phase returns an error, so the remaining varbinds
           // are not handled in that phase.
           while (enu.hasMoreElements() && ( rpdu.getRespPduError() == ZenmeRenResponsePDU.RESPPDU_NOERROR) ) {
                ZenmeRenVarBind vbl = (ZenmeRenVarBind) enu.nextElement();
                marbenXpduIndex++;
                MarbenXOID oid = vbl.getVarBindOID();

                // get the group
                int i;
                for ( i = 0; i < sessionGroups.size(); i++) {
                    g = (ZenmeRenGroup) sessionGroups.elementAt(i);
                    int cmp = oid.compareTo(g.getGroupOID());

                    if ((cmp == 0) || (cmp > g.getGroupOID().getLength())) {
                        // the OID may be within this group
                        break;
                    }
                }

                // A varbind outside every group fails with inconsistentName in every phase.
                if (i >= sessionGroups.size())
                    // not within our range
                    rpdu.setRespPduError(ZenmeRenResponsePDU.RESPPDU_INCONSISTENTNAME);
                else
                {
                    ZenmeRenSetPhase phase = new ZenmeRenSetPhase();

                    if (setPDU instanceof ZenmeRenTestSetPDU)
                    {
                        ZenmeRenLogger.logMessage("test set on varbind:\n" + vbl);
                        phase.setPhase(ZenmeRenSetPhase.PHASE_TEST_SET);
                        rpdu.setRespPduError( g.setGroupElement( phase, vbl ) );
                    }
                    else if (setPDU.getHeaderType() == 10)
                    {
                        // undo set
                        ZenmeRenLogger.logMessage("undo varbind:\n" + vbl);
                        phase.setPhase(ZenmeRenSetPhase.PHASE_UNDO);
                        rpdu.setRespPduError( g.setGroupElement( phase, vbl ) );
                    }
                    else if (setPDU.getHeaderType() == 9)
                    {
                        // commit set
                        ZenmeRenLogger.logMessage("commiting varbind:\n" + vbl);
                        phase.setPhase(ZenmeRenSetPhase.PHASE_COMMIT);
                        rpdu.setRespPduError( g.setGroupElement( phase, vbl ) );
                    }
                    else if (setPDU.getHeaderType() == 11)
                    {
                        // cleanup set
                        ZenmeRenLogger.logMessage("clean up for varbind:\n"+vbl);
                        phase.setPhase(ZenmeRenSetPhase.PHASE_CLEANUP);
                        // The cleanup result is ignored, so cleanup never fails the request.
                        g.setGroupElement( phase, vbl );
                    }
                }
            }

            // the cleanup is finished, so we can remove the stored PDU, even when a varbind lay
            // outside every group or there was none.
            if (setPDU.getHeaderType() == 11)
                sessionTestSetPDUs.removeElement(testsetPDU);

            if (rpdu.getRespPduError() != ZenmeRenResponsePDU.RESPPDU_NOERROR)
            {
                ZenmeRenLogger.logMessage("-> operation failed");
                rpdu.setRespPduIndex(marbenXpduIndex);
            }
            else
                ZenmeRenLogger.logMessage("-> success");

            // send response pdu, except for cleanup set
            if (setPDU.getHeaderType() != 11)
                sessionSend(rpdu);
        }
    }

}
