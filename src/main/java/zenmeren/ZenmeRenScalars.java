package zenmeren;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Default implementation of scalar group support as needed within sessions.
 * Simply extend this class and override setScalar(), getScalar() and getNextScalar() within the
 * implementation of your scalar group.
 */
public abstract class ZenmeRenScalars implements ZenmeRenGroup {

    /**
    * The OID of this scalar group
    */
    public MarbenXOID scalarOID = new MarbenXOID(new long[] {1L});

    /**
     * A vector containing all the scalar oids of this group.
     */
    protected Vector scalarData = new Vector();

    public MarbenXOID getGroupOID() {
        return scalarOID;
    }

    public MarbenXOID getGroupSuffix(MarbenXOID in) {
        return in.getSuffix(scalarOID);
    }

    /**
     * Finds the scalar equal to oid and hands it, together with the received oid, to getScalar,
     * where the subclass builds the reply.
     */
    public ZenmeRenVarBind getGroupElement(MarbenXOID oid) {
        MarbenXOID soid = null;
        Enumeration enu = scalarData.elements();
        while (enu.hasMoreElements()) {
            soid = (MarbenXOID) enu.nextElement();
            if (soid.compareTo(oid) == 0)
                break;
            soid = null;
        }
        return getScalar(soid, oid);
    }

    public int setGroupElement(ZenmeRenSetPhase phase, ZenmeRenVarBind newVarBind) {
        MarbenXOID soid = null;
        Enumeration enu = scalarData.elements();
        MarbenXOID oid = newVarBind.getVarBindOID();
        while (enu.hasMoreElements()) {
            soid = (MarbenXOID) enu.nextElement();
            if (soid.compareTo(oid) == 0)
                break;
            soid = null;
        }
        return setScalar(phase, soid, newVarBind);
    }

    /**
     * Stops at the first scalar greater than oid. scalarData must therefore be kept in ascending
     * OID order for GetNext to return the scalar that follows.
     */
    public ZenmeRenVarBind getGroupsNextElement(MarbenXOID oid) {
        MarbenXOID soid = null;
        Enumeration enu = scalarData.elements();
        while (enu.hasMoreElements()) {
            soid = (MarbenXOID) enu.nextElement();
            if (soid.compareTo(oid) > 0)
                break;
            soid = null;
        }
        return getNextScalar(soid, oid);
    }

    /**
     * You should override this method if you want to be able to change scalar values using a Set operation.
     *
     * @param phase the phase to be performed
     * @param soid the exact scalar oid that matched, or null when none did
     * @param varBind the varbind received
     * @return an error code (notWritable by default)
     */
    public int setScalar(ZenmeRenSetPhase phase, MarbenXOID soid, ZenmeRenVarBind varBind) {
        // Every phase, including test set, fails here. A session using this default reports
        // notWritable at the first varbind aimed at the group.
        return ZenmeRenResponsePDU.RESPPDU_NOTWRITABLE;
    }

    /**
     * Override this method to implement your scalar group's Get operation.
     *
     * @param soid the exact scalar oid that matched, or null when none did
     * @param oid the oid as received in the varbind
     *
     * @return the proper VarBind
     */
    public ZenmeRenVarBind getScalar (MarbenXOID soid, MarbenXOID oid) {
        // Default reply: a noSuchObject varbind for the oid exactly as received.
        return new ZenmeRenVarBind(oid, ZenmeRenVarBind.VARBIND_NOSUCHOBJECT);
    }


    /**
     * Override this method to implement your scalar group's GetNext operation.
     *
     * @param soid the exact scalar oid that matched, or null when none did
     * @param oid the oid as received in the varbind
     *
     * @return the next VarBind in your group
     */
    public ZenmeRenVarBind getNextScalar(MarbenXOID soid, MarbenXOID oid) {
        return new ZenmeRenVarBind(oid, ZenmeRenVarBind.VARBIND_NOSUCHOBJECT);
    }

}
