package zenmeren;

/**
 * Object identifier held as a long array. The include flag appears in toString as "[I]".
 */
public class MarbenXOID {
	protected long[] oid;

	protected boolean included;

	/**
	 * Constructor for the MarbenXOID object
	 */
	public MarbenXOID() {
		oid = new long[0];
	}

	/**
	 * Constructor for the MarbenXOID object
	 * 
	 * @param _oid
	 *            the oid elements
	 */
	public MarbenXOID(long[] _oid) {
		// The array is kept as given, so later changes to it by the caller show in this oid.
		oid = _oid;
	}

	/**
	 * Creates an oid from a column number followed by an instance oid.
	 * 
	 * @param column
	 * @param instance
	 */
	public MarbenXOID(long column, MarbenXOID instance) {
		// Example: column 3 with instance 1.2 gives 3.1.2.
		oid = new long[1 + instance.getLength()];
		oid[0] = column;
		for (int i = 0; i < instance.getLength(); i++)
			oid[1 + i] = instance.getArray()[i];
	}

	/**
	 * Creates an oid from a group oid, a column number and an instance oid.
	 * 
	 * @param group
	 * @param column
	 * @param instance
	 */
	public MarbenXOID(MarbenXOID group, long column, MarbenXOID instance) {
		// Example: group 1.3.6, column 2 and instance 5 give 1.3.6.2.5.
		oid = new long[group.getLength() + 1 + instance.getLength()];
		for (int i = 0; i < group.getLength(); i++)
			oid[i] = group.getArray()[i];
		oid[group.getLength()] = column;
		for (int i = 0; i < instance.getLength(); i++)
			oid[group.getLength() + 1 + i] = instance.getArray()[i];
	}

	/**
	 * Creates an oid from a group oid followed by a column number.
	 * 
	 * @param group
	 * @param column
	 */
	public MarbenXOID(MarbenXOID group, long column) {
		oid = new long[group.getLength() + 1];
		for (int i = 0; i < group.getLength(); i++)
			oid[i] = group.getArray()[i];
		oid[group.getLength()] = column;
	}

	/**
	 * Gets the array attribute of the MarbenXOID object
	 * 
	 * @return The value value
	 */
	public long[] getArray() {
		return oid;
	}

	/**
	 * Gets the length attribute of the MarbenXOID object
	 * 
	 * @return The length value
	 */
	public int getLength() {
		return oid.length;
	}

	/**
	 * Gets the column of this row oid.
	 * 
	 * @return the first element of this oid
	 */
	public long getColumn() {
		// Fails with an index exception on an empty oid.
		return oid[0];
	}

	/**
	 * Gets the instance oid of this row oid.
	 * 
	 * @return all but the first element of this oid as MarbenXOID
	 */
	public MarbenXOID getInstance() {
		// An empty oid gives an empty instance instead of failing.
		int len = oid.length - 1;
		if (len < 0)
			len = 0;
		long[] dest = new long[len];
		for (int i = 1; i < oid.length; i++)
			dest[i - 1] = oid[i];
		return new MarbenXOID(dest);
	}

	/**
	 * Gets the register suffix part of this oid.
	 * 
	 * @return the part of this oid following the length of the given prefix as MarbenXOID
	 */
	public MarbenXOID getSuffix(MarbenXOID registerPrefix) {
		// Only the prefix length is used; its elements are not checked against this oid. Example:
		// 1.3.6.1.4 with any three-element prefix gives 1.4. A prefix longer than this oid gives
		// an empty oid.
		int len = oid.length - registerPrefix.getLength();
		if (len < 0)
			len = 0;
		long[] dest = new long[len];
		for (int i = registerPrefix.getLength(); i < oid.length; i++)
			dest[i - registerPrefix.getLength()] = oid[i];
		return new MarbenXOID(dest);
	}

	/**
	 * Appends a long value to this oid.
	 * 
	 * @param i
	 *            long value to be appended to the this oid
	 */
	public void append(long i) {
		// Each append builds a new array, so arrays returned earlier by getArray stay unchanged.
		long[] dest = new long[oid.length + 1];
		int j = 0;
		for (j = 0; j < oid.length; j++)
			dest[j] = oid[j];
		dest[j] = i;
		oid = dest;
	}

	/**
	 * Appends the length of the given oid followed by its elements to this oid.
	 * 
	 * @param i
	 *            oid to be appended to the this oid
	 */
	public void append(MarbenXOID i) {
		// Example: 1.3 appended with 7.8 gives 1.3.2.7.8.
		long[] dest = new long[oid.length + 1 + i.getLength()];
		int j = 0;
		for (j = 0; j < oid.length; j++)
			dest[j] = oid[j];
		dest[j] = i.getLength();
		for (int k = 0; k < i.getLength(); k++)
			dest[j + 1 + k] = i.getArray()[k];
		oid = dest;
	}

	/**
	 * Appends the elements of the given oid to this oid, without a length.
	 * 
	 * @param i
	 *            oid to be appended to the this oid
	 */
	public void appendImplied(MarbenXOID i) {
		long[] dest = new long[oid.length + i.getLength()];
		int j = 0;
		for (j = 0; j < oid.length; j++)
			dest[j] = oid[j];
		for (int k = 0; k < i.getLength(); k++)
			dest[j + k] = i.getArray()[k];
		oid = dest;
	}

	/**
	 * Appends long values to this oid.
	 * 
	 * @param a
	 *            long values to be appended to the this oid
	 */
	public void append(long a[]) {
		long[] dest = new long[oid.length + a.length];
		int j = 0;
		for (j = 0; j < oid.length; j++)
			dest[j] = oid[j];
		for (int k = 0; k < a.length; k++)
			dest[j + k] = a[k];
		oid = dest;
	}

	/**
	 * Appends the length of the given bytes followed by the bytes to this oid.
	 * 
	 * @param a
	 *            bytes to be appended to the this oid
	 */
	public void append(byte a[]) {
		// Example: 1.3 appended with the bytes {65, 66} gives 1.3.2.65.66.
		long[] dest = new long[oid.length + 1 + a.length];
		int j = 0;
		for (j = 0; j < oid.length; j++)
			dest[j] = oid[j];
		dest[j] = a.length;
		for (int k = 0; k < a.length; k++)
			dest[j + 1 + k] = a[k];

		oid = dest;
	}

	/**
	 * Appends the given bytes to this oid, without a length.
	 * 
	 * @param a
	 *            bytes to be appended to the this oid
	 */
	public void appendImplied(byte a[]) {
		long[] dest = new long[oid.length + a.length];
		int j = 0;
		for (j = 0; j < oid.length; j++)
			dest[j] = oid[j];
		for (int k = 0; k < a.length; k++)
			dest[j + k] = a[k];
		oid = dest;
	}

	/**
	 * Compares this oid to the given oid. Returns 0 if both are equal, the
	 * position of the first different element +1 if this oid is greater, and the
	 * negative of that position if this oid is less.
	 * 
	 * @param o
	 *            the MarbenXOID to compare to as Object
	 * @return the position of first different element +1, or negative if this
	 *         oid is less than the parameter oid
	 */
	public int compareTo(Object o) {
		int n;
		for (n = 0; n < oid.length; n++) {
			if ((n >= ((MarbenXOID) o).oid.length)
					|| (oid[n] > ((MarbenXOID) o).oid[n]))
				return n + 1;
			if (oid[n] < ((MarbenXOID) o).oid[n])
				return -1 * (n + 1);
		}
		if (((MarbenXOID) o).oid.length == oid.length)
			return 0;
		return -1 * (n + 1);
	}

	/**
	 * Determines if this oid is a prefix of the given oid.
	 * 
	 * @param o
	 *            the MarbenXOID to compare to as Object
	 * @return true if this oid is a parent to the given oid else false
	 */
	public boolean isParentTo(Object o) {
		// An empty oid is parent to every oid, and an oid counts as parent to an equal one.
		int n;
		for (n = 0; n < oid.length; n++)
			if ((n >= ((MarbenXOID) o).oid.length)
					|| (oid[n] != ((MarbenXOID) o).oid[n]))
				return false;
		return true;
	}

	public void setInclude(boolean b) {
		included = b;
	}

	public boolean getInclude() {
		return included;
	}

	/**
	 * Returns the dotted value of this oid as string.
	 * 
	 * @return the dotted oid followed by the include flag in brackets
	 */
	public String toString() {
		String buffer = "";
		for (int i = 0; i < oid.length; i++) {
			if (i > 0)
				buffer += ".";
			buffer += oid[i];
		}
		buffer += "[";
		if (this.getInclude())
			buffer += "I";
		buffer += "]";
		return (buffer);
	}

}
