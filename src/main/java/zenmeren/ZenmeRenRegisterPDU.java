/*
 * Holds the fields of an AgentX Register PDU and serializes them after the header through
 * getBytes, or formats them through toString. The constructor sets type 3 and a starting payload
 * length. When updatePayloadLength is true, the range and subtree setters keep that length in step
 * with the body, so the header matches the bytes written.
 */
package zenmeren;

public class ZenmeRenRegisterPDU extends MarbenXPDU
{
	private long regPduTimeout;		//uint8_t
	private long regPduPriority = 127;
	private int regPduRangeSubID = 0;
	private long regPduUpperBound;
	private MarbenXOID regPduSubtree = new MarbenXOID(new long[0]);

	public ZenmeRenRegisterPDU()
	{
		setHeaderType(3);
		// 8 covers the 4-byte timeout/priority/range/reserved word plus 4 more bytes;
		// setRegPduSubtree adds 4 per unit of getLength() of the subtree it installs.
		setHeaderPayloadLength(8L);
	}

	//overrides getBytes from MarbenXPDU
	public byte[] getBytes()
	{
		return joinBytes(getHeaderBytes(), getRegisterBytes());
	}

	//overrides toString from MarbenXPDU
	public String toString()
	{
		return toHeaderString() + toRegisterString();
	}

	/** @return the bytes of the Register-PDU */
	private byte[] getRegisterBytes(){
		// Each value is cast to one byte, so the timeout and priority setters reject values above
		// 255.
		byte n[] = {(byte)regPduTimeout, (byte)regPduPriority, (byte)regPduRangeSubID, 0};
		byte r[] = joinBytes(n, getOIDBytes(regPduSubtree));
		// The 4-byte upper bound is written only for a positive range, matching the 4 bytes that
		// setRegPduRangeSubID adds.
		if(regPduRangeSubID > 0)
			r = joinBytes(r, getIntBytes(regPduUpperBound));

		return r;
	}

	/** @return String representation of the Register-PDU */
	private String toRegisterString()
	{
		return ( "Register-PDU-----------------------------------------------\n"
		+"Timeout:" + regPduTimeout + " Priority:"+ regPduPriority + " \n"
		+ "OID: " + regPduSubtree + "\n"
		+ (regPduRangeSubID>0?("RangeSubID:" + regPduRangeSubID + " UpperBound:" + regPduUpperBound + "\n"): "")
		+ "-----------------------------------------------Register-PDU\n");
	}

	public void setRegPduRangeSubID(int regPduRangeSubID)
	{
		if(updatePayloadLength)
		{
			// Only a change between zero and positive alters the length: from a payload of 8,
			// setting 3 gives 12, then setting 5 keeps 12, then setting 0 returns to 8.
			if(regPduRangeSubID > 0 && this.regPduRangeSubID == 0)
				setHeaderPayloadLength(getHeaderPayloadLength() + 4);

			if(regPduRangeSubID == 0 && this.regPduRangeSubID > 0)
				setHeaderPayloadLength(getHeaderPayloadLength()- 4);
		}
		this.regPduRangeSubID = regPduRangeSubID;
	}

	public int getRegPduRangeSubid() {
		return regPduRangeSubID;
	}

	public void setRegPduPriority(int regPduPriority) throws ClassCastException {
		// Throws ClassCastException above 255 because the priority is written as a single byte.
		if(regPduPriority > 255) throw new ClassCastException();
		this.regPduPriority = regPduPriority;
	}

	public long getRegPduPriority() {
		return regPduPriority;
	}

	public void setRegPduUpperBound(long regPduUpperBound) {
		this.regPduUpperBound = regPduUpperBound;
	}

	public long getRegPduUpperBound() {
		return regPduUpperBound;
	}

	public void setRegPduSubtree(MarbenXOID regPduSubtree)
	{
		if(updatePayloadLength)
			setHeaderPayloadLength(getHeaderPayloadLength() + regPduSubtree.getLength()*4 - this.regPduSubtree.getLength()*4);

		this.regPduSubtree = regPduSubtree;
	}

	public MarbenXOID getRegPduSubtree() {
		return regPduSubtree;
	}

	public void setRegPduTimeout(int regPduTimeout) throws ClassCastException {
		if(regPduTimeout > 255) throw new ClassCastException();
		this.regPduTimeout = regPduTimeout;
	}

	public long getRegPduTimeout() {
		return regPduTimeout;
	}

}
