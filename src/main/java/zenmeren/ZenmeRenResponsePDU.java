package zenmeren;

import java.util.Vector;

/**
 * A Response PDU sent back to the master agent: the header, then sysUpTime, error, index and an
 * optional varbind list. Both groups of error codes below go into the single respPduError field,
 * so their values must not overlap apart from the shared 0.
 */
public class ZenmeRenResponsePDU extends MarbenXPDU {

    // possible errors from error-field of response PDUs
    // in header:
    public static final int RESPPDU_NOERROR                 = 0;    // no error
    public static final int RESPPDU_GENERALERR              = 5;    // general error
    public static final int RESPPDU_NOACCESS                = 6;    // no access
    public static final int RESPPDU_WRONGTYPE               = 7;    // wrong type (encoding error)
    public static final int RESPPDU_WRONGLENGTH             = 8;    // wrong length (encoding error)
    public static final int RESPPDU_WRONGENCODING           = 9;    // wrong encoding (encoding error)
    public static final int RESPPDU_WRONGVALUE              = 10;   // wrong value (encoding error)
    public static final int RESPPDU_NOCREATION              = 11;   // unable to create (e.g. row instance)
    public static final int RESPPDU_INCONSISTENTVALUE       = 12;   // value inconsitent with other managed objects
    public static final int RESPPDU_RESOURCEUNAVAILABLE     = 13;   // resource required is not available
    public static final int RESPPDU_COMMITFAILED            = 14;   // unable to commit
    public static final int RESPPDU_NOTWRITABLE             = 17;   // variable can not be written or created
    public static final int RESPPDU_INCONSISTENTNAME        = 18;   // named ObjectInstance / MIB does not exist
    // in the pdu's body:
    public static final int RESPPDU_NOAGENTXERROR           = 0;    //   No AgentX error
    public static final int RESPPDU_OPENFAILED              = 0x100;//   unable to open because of unsupported features, parallel opens with different encoding...
    public static final int RESPPDU_NOTOPEN                 = 0x101;//   error if a PDU other than 'close' is received for a non-open session
    public static final int RESPPDU_INDEXWRONGTYPE          = 0x102;    //   indicates that values sent could not be parsed
    public static final int RESPPDU_INDEXALREADYALLOCATED   = 0x103;//   tried to allocate index which was already allocated
    public static final int RESPPDU_INDEXNOTAVAILABLE       = 0x104;//   tried to allocate new index which was un-avialable
    public static final int RESPPDU_INDEXNOTALLOCATED       = 0x105;//   slave agent tried to deallocate a non-allocated index
    public static final int RESPPDU_UNSUPPORTEDCONTEXT      = 0x106;//   tried to regster an object instance on an unsupported context
    public static final int RESPPDU_DUPLICATEREGISTRATION   = 0x107;//   registration already exists (not error but useful to report)
    public static final int RESPPDU_UNKNOWNREGISTRATION     = 0x108;//   tried to unregister non-existent registration
    public static final int RESPPDU_UNKNOWNCAPSAGENT        = 0x109;//   tried to send notify a non-existant capability
    public static final int RESPPDU_PARSEERROR              = 0x10a;//   AgentX PDUs  could not be parsed
    public static final int RESPPDU_REQUESTDENIED           = 0x10b;//   access to acomponent has been denied
    public static final int RESPPDU_PROCESSINGERROR         = 0x10c;//   PDU was correctly parsed but processing cant continue

    /**
     * Response-PDU.
     * ---------<BR>
     * <BR>
     * Structure of Response-PDU:<BR>
     * <BR>
     * HEADER:<BR>
     *      messageType = Response(18)<BR>
     *      flags<BR>
     *      payload-length<BR>
     * <BR>
     * PDU:<BR>
     *     sysUpTime<BR>
     *     response<BR>
     *      Error<BR>
     *      Index<BR>
     *      list of <varbind><BR>
     */
    private Vector respPduVarbind;
    private int respPduError;
    /**
     * ZenmeRenSession sets this to the 1-based position of the varbind that failed; it stays 0 when
     * the request succeeded.
     */
    private int respPduIndex;
    private long respPduSysUpTime;


    /**
     * Starts as an error-free, empty response of type 18 whose payload length covers only the
     * fixed body fields.
     */
    public ZenmeRenResponsePDU() {
        super();

        // set null values
        respPduError        = RESPPDU_NOERROR;
        respPduIndex        = 0;
        respPduSysUpTime    = 0;

        // set type (Response)
        setHeaderType(18);

        // 8 covers the fixed body fields that getResponsePDUBytes always writes, which in AgentX
        // are sysUpTime (4 bytes), error (2) and index (2). setRespPduVarBindList adds the encoded
        // varbind length on top of this.
        setHeaderPayloadLength(8L);

        // Starts empty rather than null, because getResponsePDUBytes and toResponseString call
        // isEmpty on it.
        respPduVarbind = new Vector();
    }


    /**
     * get PDU Bytes in AgentX-representation
     * <P>needed for sending over socket...
     * @return Bytes in AgentX-repesentation
     */
    private byte[] getResponsePDUBytes() {
        byte[] tmpbuf;
        // The order is fixed by the wire format: sysUpTime, then error, then index, then varbinds.
        // Reordering these joins changes what the master agent decodes.
        tmpbuf = joinBytes(getIntBytes(respPduSysUpTime), get16Bit(respPduError));
        tmpbuf = joinBytes(tmpbuf, get16Bit(respPduIndex));
        // An empty list adds no bytes, which matches the 8-byte payload length set in the
        // constructor.
        if (!respPduVarbind.isEmpty())
            tmpbuf = joinBytes(tmpbuf, toVarbindBytes(respPduVarbind));
        return tmpbuf;
    }


    /**
     * gets the Response-PDU-Bytes in String-representation
     * @return Response-PDU-Bytes in string-representation
     */
    private String toResponseString() {
        String tmpString;
        tmpString = "Response-PDU-----------------------------------------------\n";
        tmpString += "SysUpTime:" + respPduSysUpTime + "\tIndex: " + respPduIndex + "\n";
        tmpString += "Error: " + getErrorString() + "\n";
        if (!respPduVarbind.isEmpty())
            tmpString += "  VarBindList-------------------------------------------  \n" +
            respPduVarbind + "\n" +
            "  -------------------------------------------VarBindList\n";
        tmpString += "-----------------------------------------------Response-PDU\n";
        return tmpString;
    }


    /**
     * Return the PDU as an array of bytes in AgentX-representation.
     * @return PDU in bytes
     */
    public byte[] getBytes() {
        // The header comes first and carries the payload length as it stands now. Nothing
        // recomputes it here, so it must already match the body built by getResponsePDUBytes.
        return (joinBytes(getHeaderBytes(), getResponsePDUBytes()));
    }


    /**
     * Get a String representation of the message.
     * @return String representation of the message
     */
    public String toString() {
        return (toHeaderString() + toResponseString());
    }


    // Getters and Setters



    /**
     * Sets Error-Field of Response-PDU.
     * @param error Error to set
     */
    public void setRespPduError (int error) {
        // Any int is stored without a check; getErrorString reports values it does not know by
        // their number.
        respPduError = error;
        return;
    }


    /**
     * Gets Error-Field out of Response-PDU.
     * @return Error-Field
     */
    public int getRespPduError () {
        return respPduError;
    }


    /**
     * Gets the Error-Field of the Response-PDU as a String.
     * @return Errorstring of Response-PDU
     */
    public String getErrorString () {
        String  tmpString;

        switch (respPduError) {
            case RESPPDU_GENERALERR:
                tmpString = "ZenmeRen-genErr";
                break;
            case RESPPDU_NOACCESS:
                tmpString = "ZenmeRen-noAccess";
                break;
            case RESPPDU_WRONGTYPE:
                tmpString = "ZenmeRen-wrongType";
                break;
            case RESPPDU_WRONGLENGTH:
                tmpString = "ZenmeRen-wrongLength";
                break;
            case RESPPDU_WRONGENCODING:
                tmpString = "ZenmeRen-wrongEncoding";
                break;
            case RESPPDU_WRONGVALUE:
                tmpString = "ZenmeRen-wrongValue";
                break;
            case RESPPDU_NOCREATION:
                tmpString = "ZenmeRen-noCreation";
                break;
            case RESPPDU_INCONSISTENTVALUE:
                tmpString = "ZenmeRen-inconsistentValue";
                break;
            case RESPPDU_RESOURCEUNAVAILABLE:
                tmpString = "ZenmeRen-resourceUnavailable";
                break;
            case RESPPDU_COMMITFAILED:
                tmpString = "ZenmeRen-commitFailed";
                break;
            case RESPPDU_NOTWRITABLE:
                tmpString = "ZenmeRen-notWriteable";
                break;
            case RESPPDU_INCONSISTENTNAME:
                tmpString = "ZenmeRen-inconsistentName";
                break;
            // This label also catches RESPPDU_NOERROR, which has the same value 0, so an
            // error-free response prints as noAgentXError.
            case RESPPDU_NOAGENTXERROR:
                tmpString = "ZenmeRen-noAgentXError";
                break;
            case RESPPDU_OPENFAILED:
                tmpString = "ZenmeRen-openFailed";
                break;
            case RESPPDU_NOTOPEN:
                tmpString = "ZenmeRen-notOpen";
                break;
            case RESPPDU_INDEXWRONGTYPE:
                tmpString = "ZenmeRen-indexWrongType";
                break;
            case RESPPDU_INDEXALREADYALLOCATED:
                tmpString = "ZenmeRen-indexAlreadyAllocated";
                break;
            case RESPPDU_INDEXNOTAVAILABLE:
                tmpString = "ZenmeRen-indexNotAvailable";
                break;
            case RESPPDU_INDEXNOTALLOCATED:
                tmpString = "ZenmeRen-indexNotAllocated";
                break;
            case RESPPDU_UNSUPPORTEDCONTEXT:
                tmpString = "ZenmeRen-unsupportedContext";
                break;
            case RESPPDU_DUPLICATEREGISTRATION:
                tmpString = "ZenmeRen-duplicateRegistration";
                break;
            case RESPPDU_UNKNOWNREGISTRATION:
                tmpString = "ZenmeRen-unknownRegistration";
                break;
            case RESPPDU_UNKNOWNCAPSAGENT:
                tmpString = "ZenmeRen-unknownCapsAgent";
                break;
            case RESPPDU_PARSEERROR:
                tmpString = "ZenmeRen-parseError";
                break;
            case RESPPDU_REQUESTDENIED:
                tmpString = "ZenmeRen-requestDenied";
                break;
            case RESPPDU_PROCESSINGERROR:
                tmpString = "ZenmeRen-processingError";
                break;
            // Every value not listed above, including negative ones, falls through to here and is
            // shown with its number rather than rejected.
            default:
                tmpString = "Unknown error found (" + respPduError + ")";
        }

        return tmpString;
    }


    /**
     * Sets sysUpTime of Response-PDU.
     * @param sysUpTime sysUpTime to set
     */
    public void setRespPduSysUpTime (long sysUpTime) {
        respPduSysUpTime = sysUpTime;
        return;
    }


    /**
     * Gets sysUpTime out of Response-PDU.
     * @return sysUpTime
     */
    public long getRespPduSysUpTime() {
        return respPduSysUpTime;
    }


    /**
     * Gets VarBindList of Response-PDU.
     * @return VarBindList of Response-PDU
     */
    public Vector getRespPduVarBindList () {
        // Returns the stored Vector itself. Elements added through it later are not counted in the
        // header payload length.
        return respPduVarbind;
    }


    /**
     * Sets VarBindList of Response-PDU.
     * @param varBinds VarBindList of Response-PDU to Set
     */
    public void setRespPduVarBindList (Vector varBinds) {
        // When updatePayloadLength is set, the encoded length of the old list in the current
        // payload length is replaced by that of the new list.
        if (updatePayloadLength)
            setHeaderPayloadLength(getHeaderPayloadLength() + (toVarbindBytes(varBinds)).length
                    - (toVarbindBytes(respPduVarbind)).length);

        respPduVarbind = varBinds;
        return;
    }


    /**
     * Sets Index of Response-PDU.
     * @param index Index to set
     * @exception ClassCastException If the index is larger than 65535
     */
    public void setRespPduIndex (int index)
        throws ClassCastException {
        if (index > 65535)
            throw new ClassCastException();
        else
            respPduIndex = index;
    }

    /**
     * Gets Index out of Response-PDU.
     * @return Index in Response-PDU
     */
    public int getRespPduIndex() {
        return respPduIndex;
    }


}
