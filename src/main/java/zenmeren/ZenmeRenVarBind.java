package zenmeren;

/**
 *  This class represents the VarBind contained in the VarBind list required by most
 *  SNMP and ZenmeRen PDUs. It associates a SNMP object identifier (OID) with a value and type.
 */

public class ZenmeRenVarBind
{
    /**
     * Only the value field matching vb_type is meaningful. The others keep whatever was set last.
     */
    private MarbenXOID vb_oid;
    private int vb_type;
    private long vb_value_long;
    private MarbenXOID vb_value_oid;
    private byte[] vb_value_bytes;

    /* Types of variable binding values */
    public static final int VARBIND_INTEGER = 0x02;
    public static final int VARBIND_OCTETSTRING = 0x04;
    public static final int VARBIND_NULL = 0x05;
    public static final int VARBIND_OBJECTIDENTIFIER = 0x06;
    public static final int VARBIND_IPADDRESS = 0x40;
    public static final int VARBIND_COUNTER32 = 0x41;
    public static final int VARBIND_GAUGE32 = 0x42;
    public static final int VARBIND_TIMETICKS = 0x43;
    public static final int VARBIND_OPAQUE = 0x44;
    public static final int VARBIND_COUNTER64 = 0x46;
    public static final int VARBIND_NOSUCHOBJECT = 0x80;
    public static final int VARBIND_NOSUCHINSTANCE = 0x81;
    public static final int VARBIND_ENDOFMIBVIEW = 0x82;




    /**
     *  Constructor. Creates an empty variable binding.
     */
    public ZenmeRenVarBind()
    {
        vb_type = VARBIND_NULL;
        // An empty binding starts with a two sub-identifier OID of zeros rather than null.
        vb_oid = new MarbenXOID(new long[] {0,0});
    }


    /**
    *  Constructs an OID-only variable binding.
    */
    public ZenmeRenVarBind(MarbenXOID oid, int type)
    {
        this.vb_oid = oid;
        this.vb_type = type;
    }

    /**
    *  Constructs a variable binding with a 32 or 64 bit integer value.
    */
    public ZenmeRenVarBind(MarbenXOID oid, int type, int value)
    {
            this.vb_oid = oid;
            this.vb_type = type;


        // The value is stored only for numeric types. For any other type it is dropped and reads
        // return 0.
        switch (vb_type)
        {
            case VARBIND_INTEGER:
            case VARBIND_COUNTER32:
            case VARBIND_GAUGE32:
            case VARBIND_TIMETICKS:
            case VARBIND_COUNTER64:
                // The int is widened with its sign, so -1 stays -1 rather than becoming an
                // unsigned 32-bit value.
                vb_value_long = value;
            break;
        }


    }

    /**
     * Constructs a variable binding with a 64 bit long integer value.
     */
    public ZenmeRenVarBind(MarbenXOID oid, int type, long value)
    {
            this.vb_oid = oid;
            this.vb_type = type;


        switch (vb_type)
        {
            case VARBIND_INTEGER:
            case VARBIND_COUNTER32:
            case VARBIND_GAUGE32:
            case VARBIND_TIMETICKS:
            case VARBIND_COUNTER64:
                vb_value_long = value;
            break;
        }


    }

    /**
     * Constructs a variable binding with a Object Identifier
     */
    public ZenmeRenVarBind(MarbenXOID oid, int type, MarbenXOID value)
    {
            this.vb_oid = oid;
            this.vb_type = type;


        // A value passed with any type other than Object Identifier is dropped, leaving
        // vb_value_oid null.
        switch (vb_type)
        {
            case VARBIND_OBJECTIDENTIFIER:
                vb_value_oid = value;
            break;
        }


    }


    /**
    *  Constructs a variable binding with an array of bytes.
    */
    public ZenmeRenVarBind(MarbenXOID oid, int type, byte[] value)
    {
            this.vb_oid = oid;
            this.vb_type = type;


        // Bytes passed with a non-byte type are dropped, and bytesValue then returns null for that
        // binding.
        switch (vb_type)
        {
            case VARBIND_IPADDRESS:
            case VARBIND_OCTETSTRING:
            case VARBIND_OPAQUE:
                vb_value_bytes = value;
            break;
        }
    }

    /**
    *  Constructs a variable binding with a String value.
    */

    public ZenmeRenVarBind(MarbenXOID oid, int type, String value)
    {
        this.vb_oid = oid;
        this.vb_type = type;
        // For other types the string is ignored. A null string with Octet String or Opaque throws
        // NullPointerException.
        switch (type)
        {
            case VARBIND_OCTETSTRING:
            case VARBIND_OPAQUE:
                char[] chars = value.toCharArray();
                vb_value_bytes = new byte[chars.length];

                for (int i = 0; i < chars.length; i++)
                {
                    // Each char keeps only its low 8 bits: 'é' (0xE9) becomes -23, and chars above
                    // 0xFF lose their high byte.
                    vb_value_bytes[i] = (byte) chars[i];
                }
             break;
        }
    }


    /**
    *  Gets the variable binding's OID.
    */
    public MarbenXOID getVarBindOID()
    {
        return vb_oid;
    }


    /**
    *  Gets the variable binding's type.
    */
    public int getVarBindType()
    {
        return vb_type;
    }

    /**
    *  Gets a string representation of the variable binding.
    */

    public String toString()
    {
        String result = vb_oid.toString() + " = ";
        result += getVarBindValueString();
        result += " (" + getVarBindTypeString() + ")";

        return result;

    }

    /**
    *  Gets the variable binding's value as a String.
    */

    public String getVarBindValueString()
    {
        String result;
        switch (vb_type)
        {

            case VARBIND_INTEGER:
            case VARBIND_COUNTER32:
            case VARBIND_GAUGE32:
            case VARBIND_TIMETICKS:
            case VARBIND_COUNTER64:
                result = String.valueOf(vb_value_long);
            break;
            case VARBIND_IPADDRESS:
            {
                // Dotted decimal notation with unsigned octets
                result = "";
                for (int j = 0; j < vb_value_bytes.length; j++)
                {
                    if (j > 0)
                    {
                        result += ".";
                    }
                    byte b = vb_value_bytes[j];
                    // Converts signed bytes to 0 to 255. A byte of -64 prints as 192.
                    result += (b >= 0 ? b : 256 + b);
                }
            }
            break;
            case VARBIND_OCTETSTRING:
            case VARBIND_OPAQUE:
            {
                result = "";
                int i=0;
                // Bytes at or above 0x20, or with the high bit set, count as printable. A single
                // byte below 0x20 switches to the byte list. An empty array prints as "".
                while (i<vb_value_bytes.length && (vb_value_bytes[i] >= 0x20 || vb_value_bytes[i] < 0x00))
                {
                    i++;
                }

                if (i == vb_value_bytes.length)
                {
                    // Decoded with the platform default charset, so bytes with the high bit set
                    // may print differently between platforms.
                    result = "\"" + new String(vb_value_bytes) + "\"";
                }
                else
                {
                    // Not printable: list every byte
                    for (int j = 0; j < vb_value_bytes.length; j++)
                    {
                        if (j > 0)
                        {
                            result += ":";
                        }
                        // Printed as signed decimals joined by colons: {65, 10} gives "65:10" and
                        // 0xFF gives -1.
                        result += vb_value_bytes[j];
                    }
                }
            }
            break;
            case VARBIND_NOSUCHOBJECT:
            case VARBIND_NOSUCHINSTANCE:
            case VARBIND_ENDOFMIBVIEW:
                result = "<no value>";
            break;
            case VARBIND_NULL:
                result = "<NULL>";
            break;
            case VARBIND_OBJECTIDENTIFIER:
                // Throws NullPointerException if no OID value was stored.
                result = vb_value_oid.toString();

            break;
            default:
                result = "<unknown vb_type " + vb_type + ">";
        }

        return result;

    }

    /**
     *  Sets the variable binding's OID.
     */
    public void setVarBindOID(MarbenXOID oid)
    {
        this.vb_oid = oid;
    }

    /**
     *  Gets the variable binding's type as a String.
     */

    public String getVarBindTypeString()
    {
        switch (vb_type)
        {
            case VARBIND_INTEGER:
                return "Integer";
            case VARBIND_OCTETSTRING:
                return "Octet String";
            case VARBIND_NULL:
                return "Null";
            case VARBIND_OBJECTIDENTIFIER:
                return "Object Identifier";
            case VARBIND_IPADDRESS:
                return "IpAddress";
            case VARBIND_COUNTER32:
                return "Counter32";
            case VARBIND_GAUGE32:
                return "Gauge32";
            case VARBIND_TIMETICKS:
                return "TimeTicks";
            case VARBIND_OPAQUE:
                return "Opaque";
            case VARBIND_COUNTER64:
                return "Counter64";
            case VARBIND_NOSUCHOBJECT:
                return "noSuchObject";
            case VARBIND_NOSUCHINSTANCE:
                return "noSuchInstance";
            case VARBIND_ENDOFMIBVIEW:
                return "endOfMibView";
            default:
                return "<unknown vb_type " + vb_type + ">";
        }
    }


    /**
     *  Gets the value of the variable binding as an integer. This
     *  will only make sense when used with an integer type.
     */
    public int intValue()
    {
        // Returns 0 for non-numeric types, which cannot be told apart from a stored 0.
        int result = 0;

        switch (vb_type)
        {

            case VARBIND_INTEGER:
            case VARBIND_COUNTER32:
            case VARBIND_GAUGE32:
            case VARBIND_TIMETICKS:
            case VARBIND_COUNTER64:
                // Truncates to 32 bits. A Counter64 of 4294967296 returns 0.
                result = (int) vb_value_long;
            break;
        }

        return result;

    }


    /**
     *  Gets the value of the variable binding as an Object Identifier. This
     *  will only make sense when used with type Object Identifier.
     */
    public MarbenXOID MarbenXOIDValue()
    {
        MarbenXOID result = null;

        switch (vb_type)
        {
            case VARBIND_OBJECTIDENTIFIER:
                result = vb_value_oid;
            break;
        }

        return result;

    }

    /**
     * Gets the value of the variable binding as a long integer.
     */
    public long longValue()
    {
        long result = 0;

        switch (vb_type)
        {
            case VARBIND_INTEGER:
            case VARBIND_COUNTER32:
            case VARBIND_GAUGE32:
            case VARBIND_TIMETICKS:
            case VARBIND_COUNTER64:
                result = vb_value_long;
            break;
        }

        return result;

    }

    /**
     * Gets the value of the variable binding as a String.
     */

    public String stringValue()
    {
        String result = null;

        switch (vb_type)
        {
            case VARBIND_OCTETSTRING:
            case VARBIND_OPAQUE:
                result = new String(vb_value_bytes);
            break;
        }

        return result;

    }

    /**
     * Gets the value of the variable binding as an array of bytes.
     */

    public byte[] bytesValue()
    {
        byte[] result = null;

        switch (vb_type)
        {
            case VARBIND_IPADDRESS:
            case VARBIND_OCTETSTRING:
            case VARBIND_OPAQUE:
                 // Returns the stored array itself, so changes to it alter this binding.
                 result = vb_value_bytes;
            break;
        }

        return result;

    }

    /**
    *  Sets the variable binding's value as an integer.
    */
    public void setInt(long value)
    {
        // Stored regardless of vb_type. longValue and intValue return it only for numeric types.
        this.vb_value_long = value;
    }

    /**
     * Sets the variable binding's value as a long integer.
     */
    public void setLong(long value)
    {
        this.vb_value_long = value;
    }

    /**
    *  Sets the variable binding's value as an array of bytes.
    */
    public void setBytes(byte[] value)
    {
        this.vb_value_bytes = value;
    }

    /**
     * Sets the variable binding's value as a Object Identifier.
     */
    public void setMarbenXOID(MarbenXOID value)
    {
        this.vb_value_oid = value;
    }
    /**
     * Sets the variable binding's type.
     */
    public void setVarBindType(int vb_type)
    {
        // Changes the type without converting the value. The stored value fields are kept and read
        // according to the new type.
        this.vb_type=vb_type;
    }

}
