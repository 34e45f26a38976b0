package zenmeren;

/**
 *  This class represents the Unregister PDU used with the SNMPv3 Extensibility Protocol.
 *
 *  <p>Its structure is:</p>
 *  <ul>
 *  <li>Header</li>
 *  <li>Unregister payload</li>
 *  </ul>
 *  @see MarbenXPDU
 */
public class ZenmeRenUnregisterPDU extends MarbenXPDU
{
    private MarbenXOID unregSubtree;
    private int unregRangeSubID;
    private long unregUpperBound;
    private long unregPriority;


    /**
     *  Creates a blank Unregister PDU.
     */
    public ZenmeRenUnregisterPDU()
    {
        unregSubtree = new MarbenXOID(new long[0]);
        unregRangeSubID = 0;

        setHeaderType(4);
        // 8 counts the four fixed bytes written by getUnregisterBytes plus the size taken by the
        // empty subtree. Each subtree sub-identifier and a nonzero range sub-id add 4 more.
        setHeaderPayloadLength(8);
    }

    private byte[] getUnregisterBytes()
    {
        byte[] unregBytes;

        // Layout: zero byte, priority, range sub-id, zero byte, then the subtree. The byte casts
        // keep only the low 8 bits.
        unregBytes = joinBytes(new byte[] {0, (byte) unregPriority, (byte) unregRangeSubID, 0},
                                     getOIDBytes(unregSubtree));
        // The upper bound is present only for a positive range sub-id, matching the 4 bytes added
        // in setUnregisterPduRangeSubID.
        if (unregRangeSubID > 0)
        {
            unregBytes = joinBytes(unregBytes, getIntBytes(unregUpperBound));
        }

        return unregBytes;
    }

    private String toUnregisterString()
    {
        return "Unregister-PDU---------------------------------------------\n" +
                   " Priority:" + unregPriority +" \n" +
                   "OID: " + unregSubtree + "\n" + (unregRangeSubID > 0 ?
                   "RangeSubID:" + unregRangeSubID + " UpperBound:" + unregUpperBound + "\n"  : "") +
                   "---------------------------------------------Unregister-PDU\n";
    }

    /**
     *  Gets the binary representation of the PDU.
     *
     *  @return an array of bytes representing the PDU
     */
    public byte[] getBytes()
    {
        return joinBytes(getHeaderBytes(), getUnregisterBytes());
    }

    /**
     *  Converts the PDU to a readabale form. This represents the PDU in a human-understable form.
     *
     *  @return a String representing the PDU.
     */
    public String toString()
    {
        return this.toHeaderString() + this.toUnregisterString();
    }

    /**
     *  Sets the identifier of the range subtree for which the registration is to be deleted.
     *
     *  @param rangeSubId the range subtree identifier for unregistration process
     */
    public void setUnregisterPduRangeSubID(long rangeSubId)
    {
        if (updatePayloadLength)
        {
            // The length changes only when the range sub-id switches between zero and positive.
            // Changing it from 2 to 5 leaves it alone.
            if ((rangeSubId > 0) && (this.unregRangeSubID == 0))
            {
                setHeaderPayloadLength(getHeaderPayloadLength() + 4);
            }
            if ((rangeSubId == 0) && (this.unregRangeSubID > 0))
            {
                setHeaderPayloadLength(getHeaderPayloadLength() - 4);
            }
        }
        // A negative value is stored without changing the length. The upper bound is then left out
        // of the encoding.
        this.unregRangeSubID = (int) rangeSubId;
    }

    /**
     *  Gets the identifier of the range subtree for which the registration is to be deleted.
     *
     *  @return the range subtree identifier.
     */
    public long getUnregisterPduRangeSubid()
    {
        return unregRangeSubID;
    }

    /**
     *  Set the priority of the unregistration.
     *
     * @param priority the priority of the registration to be deleted.
     * @throws ClassCastException if the priority is greater than 255
     */
    public void setUnregisterPduPriority(long priority) throws ClassCastException
    {
        // Only the upper limit is checked. Negative priorities pass and are later cut to one byte.
        if (priority > 255)
        {
            throw (new ClassCastException());
        }

        this.unregPriority = priority;
    }

    /**
     *  Get the priority of the unregistration.
     *
     * @return the priority of the registration to be deleted.
     */
    public long getUnregisterPduPriority()
    {
        return unregPriority;
    }

    /**
     *  Sets upperbound to be used in the range subtree for which the registration is to be deleted.
     *
     *  @param unregUpperBound the upper bound index.
     */
    public void setUnregisterPduUpperBound(long unregUpperBound)
    {
        // Does not change the payload length. The 4 bytes are counted when the range sub-id
        // becomes positive.
        this.unregUpperBound = unregUpperBound;
    }

    /**
     *  Gets upperbound used in the range subtree for which the registration is to be deleted.
     *
     *  @return the upper bound index.
     */
    public long getUnregisterPduUpperBound()
    {
        return unregUpperBound;
    }

    /**
     * Sets the OID subtree to be unregistered. In tandem
     * with the payload length, this also calculates the final PDU length.
     * @param unregSubtree the OID subtree to be unregistered.
     */
    public void setUnregisterPduSubtree(MarbenXOID unregSubtree)
    {
        if (updatePayloadLength)
        {
            // Adjusts by 4 bytes per sub-identifier difference. Replacing a 3 sub-id subtree with
            // a 5 sub-id one adds 8.
            setHeaderPayloadLength(getHeaderPayloadLength() + ((unregSubtree.getLength() * 4) -
                                                               (this.unregSubtree.getLength() * 4)));
        }
        this.unregSubtree = unregSubtree;
    }

    /**
     * Gets the OID subtree to be unregistered.
     * @return the OID subtree to be unregistered.
     */
    public MarbenXOID getUnregisterPduSubtree()
    {
        return unregSubtree;
    }
}
