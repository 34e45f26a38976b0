package zenmeren;

import java.util.Vector;

/**
 *  This class represents the TestSetPDU used with the SNMPv3 Extensibility Protocol.
 *
 *  <p>Its structure is:</p>
 *  <ul>
 *  <li>Header</li>
 *  <li>Vector of Varbinds</li>
 *  </ul>
 *  @see MarbenXPDU
 */
public class ZenmeRenTestSetPDU extends MarbenXPDU
{
    private Vector testVarbind;

    /**
     *  Creates a blank TestSet PDU.
     */
    public ZenmeRenTestSetPDU()
    {
        // A blank TestSet carries no varbinds, so its payload length starts at 0.
        setHeaderType(8);
        setHeaderPayloadLength(0);
        testVarbind=new Vector();
    }


    private byte[] getTestSetBytes()
    {
        return toVarbindBytes(testVarbind);
    }

    private String toTestSetString()
    {
        return ("TestSet-PDU-----------------------------------------------\n"+
        this.testVarbind + "\n" +
        "------------------------------------------------TestSet-PDU\n");
    }


    /**
     *  Gets the binary representation of the PDU.
     *
     *  @return an array of bytes representing the PDU
     */
    public byte[] getBytes()
    {
        // The header goes first, followed by the encoded varbind list.
        return joinBytes(getHeaderBytes(), getTestSetBytes());
    }


    /**
     *  Gets the VarBind array contained in this test set PDU. See the ZenmeRenVarBind class
     *  on how to use the VarBind in the Vector.
     *
     *  @return a Vector of VarBind representing the bindings appended to the Test Set PDU.
     */
    public Vector getVarBindList()
    {
        // Returns the live Vector. Changes made through it do not update the header payload
        // length.
        return testVarbind;
    }


    /**
     *  Sets the VarBind array contained in this test set PDU. See the ZenmeRenVarBind class
     *  on how to set the Vector.
     *
     *  @param testVarbind a Vector of VarBind representing the bindings appended to the Test Set PDU.
     */
    public void setVarBindList(Vector testVarbind)
    {
        if (updatePayloadLength)
        {
            // Replaces the encoded size of the old list in the current payload length with that of
            // the given list, and only when updatePayloadLength is set.
            setHeaderPayloadLength(getHeaderPayloadLength()+toVarbindBytes(testVarbind).length
                                   -toVarbindBytes(this.testVarbind).length);
        }
        this.testVarbind = testVarbind;
    }


    /**
     *  Converts the PDU to a readabale form. This represents the PDU in a human-understable form.
     *
     *  @return a String representing the PDU.
     */
    public String toString()
    {
        return this.toHeaderString() + this.toTestSetString();
    }
}
