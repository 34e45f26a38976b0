/*
 * Holds the settings of one registration: its OID, context, range sub-id, upper bound, priority
 * and timeout. The setters store values as given, without checks. toString reports the OID,
 * context, priority and timeout, and calls toString on regOID, so regOID must be non-null when it
 * is used.
 */
package zenmeren;

public class ZenmeRenRegistration
{
	private String regContext = "";
	private MarbenXOID regOID;
	private short regRangeSubid = 0;
	private long regUpperBound = 0;
	/**
	 * 127 matches the default priority in ZenmeRenRegisterPDU.
	 */
	private short regPriority = 127;
	private short regTimeout = 0;

	public ZenmeRenRegistration(MarbenXOID oid)
	{
		regOID = oid;
	}

	public MarbenXOID getRegOID()
	{
		return regOID;
	}

	public void setRegOID(MarbenXOID regOID)
	{
		this.regOID = regOID;
	}

	public short getRegRangeSubID()
	{
		return regRangeSubid;
	}

	public void setRegRangeSubID(short regRangeSubid)
	{
		this.regRangeSubid = regRangeSubid;
	}

	public long getRegUpperBound()
	{
		return regUpperBound;
	}

	public void setRegUpperBound(long regUpperBound)
	{
		this.regUpperBound = regUpperBound;
	}

	public short getRegPriority()
	{
		return regPriority;
	}

	public void setPriority(short regPriority)
	{
		this.regPriority = regPriority;
	}

	public short getRegTimeout()
	{
		return regTimeout;
	}

	public void setRegTimeout(short regTimeout)
	{
		this.regTimeout = regTimeout;
	}

	public String toString()
	{
	    return "Registration at " + regOID.toString() +  " with "
		+ "context = \"" + regContext + "\", "
		+ "priority = " + regPriority + ", "
		+ "timeout = " + regTimeout;
	}


}
