package zenmeren;

public abstract class ZenmeRenEntry {
	public MarbenXOID entryOID;

	/**
	 * Constructor for the ZenmeRenEntry object
	 */
	public ZenmeRenEntry() {
		// Starts with an empty oid rather than null.
		entryOID = new MarbenXOID();
	}

	/**
	 * Gets the entryOID attribute of the ZenmeRenEntry object
	 * 
	 * @return The MarbenXOID value
	 */
	public MarbenXOID getEntryOID() {
		return entryOID;
	}
}
