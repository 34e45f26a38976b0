package zenmeren;

/**
 * Methods take full oids. getGroupSuffix yields the part after getGroupOID(), which the element
 * lookups can index by.
 */
public interface ZenmeRenGroup {
	/**
	 * Returns the oid of this group.
	 */
	MarbenXOID getGroupOID();

	/**
	 * Returns the part of the given oid that follows the group oid.
	 */
	MarbenXOID getGroupSuffix(MarbenXOID searchedOid);

	/**
	 * Returns the element of this group for the given oid.
	 * 
	 * @param oid
	 *            oid of the element as MarbenXOID
	 * @return the element of the group
	 */
	ZenmeRenVarBind getGroupElement(MarbenXOID oid);

	/**
	 * Sets the element of this group to the value of the given varbind.
	 * 
	 * @param phase
	 *            the phase of the set operation
	 * @param vb
	 *            the varbind holding oid and new value
	 * @return the result code of the set operation
	 */
	int setGroupElement(ZenmeRenSetPhase phase, ZenmeRenVarBind vb);

	/**
	 * Returns the element of this group that follows the given oid.
	 * 
	 * @param oid
	 *            the oid to start from as MarbenXOID
	 * @return the next element of the group
	 */
	ZenmeRenVarBind getGroupsNextElement(MarbenXOID oid);
}
