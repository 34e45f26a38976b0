package zenmeren;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Implements a MIB table. This class implements a table of entries in a MIB. The elements
 * of the table can be accessedand updated through the methods that are exposed in the ZenmeRenGroup
 * interface.
 * The class does not contain the entries themselves, but manages a list of EntryObjects whose
 * classes instantiate a ZenmeRenEntry interface. The EntryObjects that are actually provided
 * through operations such as addEntry() must implement the specific MIB entry for which the
 * table is defined as well as the ZenmeRenEntry interface.
 */
public abstract class ZenmeRenTable implements ZenmeRenGroup
{
    /**
     * Kept in ascending entry OID order by addEntry; findElement and getGroupsNextElement scan it
     * assuming that order and stop early.
     */
    public Vector rows;
    /**
     * Must hold Long column numbers in ascending order; getGroupsNextElement casts each element to
     * Long and picks the first one not below the requested column.
     */
    public Vector columns;
    public MarbenXOID oid;

    /**
     * When false, a walk that runs past the last row moves on to the next registered column
     * instead of ending.
     */
    protected boolean registered_per_row;

    /**
     * Creates an empty ZenmeRenTable object that is registered with the group
     */
    public ZenmeRenTable()
    {
        rows=new Vector();
        columns=new Vector();
        registered_per_row=false;
    }

    /**
     * Creates an empty ZenmeRenTable object with registiration type
     *
     * @param registered_by_row true if registered by one row
     */
    public ZenmeRenTable(boolean registered_by_row)
    {
        rows=new Vector();
        columns=new Vector();
        registered_per_row=registered_by_row;
    }

    /**
     * Get OID associated with this group.
     *
     * @return the OID of the group (without instance or row identifiers)
     */
    public MarbenXOID getGroupOID()
    {
        return oid;
    }

    public MarbenXOID getGroupSuffix(MarbenXOID o)
    {
        return o.getSuffix(oid);
    }

    public Enumeration elements()
    {
        return rows.elements();
    }

    public int size()
    {
        return rows.size();
    }

    /**
     * Inserts before the first row whose OID is greater, so the order is kept and an equal OID
     * goes after existing ones. Duplicates are not rejected. Rows with OIDs 1, 3, 3 plus a new 3
     * put it at index 3.
     */
    public void addEntry(ZenmeRenEntry entry)
    {
        int i=0;
        MarbenXOID entry_oid=entry.getEntryOID();

        while ((i<rows.size()) && (entry_oid.compareTo(((ZenmeRenEntry) rows.elementAt(i)).getEntryOID())>=0))
        {
            i++;
        }

        try
        {
            rows.insertElementAt(entry,i);
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            // Ignore it.
        }
    }

    /**
     * Linear scan that does not depend on the sort order. Only the first row with an equal OID is
     * removed; if none matches, nothing changes.
     */
    public void removeEntry(ZenmeRenEntry entry)
    {
        int i=0;
        MarbenXOID entry_oid=entry.getEntryOID();

        while ((i<rows.size()) && (entry_oid.compareTo(((ZenmeRenEntry) rows.elementAt(i)).getEntryOID())!=0))
        {
            i++;
        }

        if (i<rows.size())
        {
            try
            {
                rows.removeElementAt(i);
            }
            catch (ArrayIndexOutOfBoundsException e)
            {
                // Ignore it.
            }
        }
    }

    /**
     * Gets the VarBind for a column of a MIB entry. This is used to implement the group access
     * using instantiations of ZenmeRenEntry as elements of tables.
     *
     * @return the VarBind associated with the column
     */
    public abstract ZenmeRenVarBind getVarBind(ZenmeRenEntry entry, long column);

    /**
     * Sets the VarBind for a column of a MIB entry. This is used to implement the group access
     * using instantiations of ZenmeRenEntry as elements of tables.
     *
     * @return error code associated with the VarBind set
     */
    public abstract int setEntry(ZenmeRenSetPhase phase,ZenmeRenEntry entry, long column, ZenmeRenVarBind vb);

    /**
     * Finds a specific row of the table. This method is internal to the ZenmeRenTable class. It
     * traverses the table and returns only the row with the specific OID.
     *
     * @param oid OID of the entry within the table (i.e. the instances of the MIB entry)
     * @return the entry with such a OID reference or null if it is not found
     */
    ZenmeRenEntry findElement(MarbenXOID oid)
    {
        int i=0;
        MarbenXOID instanceid=getGroupSuffix(oid);
        
        // The suffix needs a column plus at least one instance sub-identifier; anything shorter
        // cannot name a row.
        if (instanceid.getLength()<2)
        {
            return null;
        }

        instanceid=instanceid.getInstance();

        // Skips rows sorting before the instance; the first row not below it is the only possible
        // match.
        while ((i<rows.size())&&(instanceid.compareTo(((ZenmeRenEntry) rows.elementAt(i)).getEntryOID())>0))
        {
            i++;
        }

        if ((i<rows.size())&&(instanceid.compareTo(((ZenmeRenEntry) rows.elementAt(i)).getEntryOID())==0))
        {
            return (ZenmeRenEntry) rows.elementAt(i);
        }

        return null;
    }

    public ZenmeRenVarBind getGroupElement(MarbenXOID oid)
    {
        ZenmeRenEntry entry=findElement(oid);
        ZenmeRenVarBind result;

        if (entry!=null)
        {
            long column=getGroupSuffix(oid).getColumn();
            result=getVarBind(entry,column);
        }
        else
        {
            // A missing row is reported as noSuchObject, not noSuchInstance.
            result=new ZenmeRenVarBind(oid,ZenmeRenVarBind.VARBIND_NOSUCHOBJECT);
        }

        return result;
    }

    public int setGroupElement(ZenmeRenSetPhase s,ZenmeRenVarBind vb)
    {
        // Find the element with the instance id
        // Rows are never created here. An OID with no matching row returns inconsistentName
        // without calling setEntry.
        ZenmeRenEntry entry=findElement(vb.getVarBindOID());

        if (entry!=null)
        {
            long column=getGroupSuffix(vb.getVarBindOID()).getColumn();
            return setEntry(s,entry,column,vb);
        }

        return ZenmeRenResponsePDU.RESPPDU_INCONSISTENTNAME;
    }

    /**
     * Returns the value after the given OID, column by column. Within one column, the rows come in
     * OID order.
     */
    public ZenmeRenVarBind getGroupsNextElement(MarbenXOID oid)
    {
        MarbenXOID instanceid=getGroupSuffix(oid);
        long column=1;
        int mini;

        ZenmeRenEntry entry;

        // An OID equal to the group OID has an empty suffix and starts at column 1.
        if (instanceid.getLength()>=1)
        {
            column=instanceid.getColumn();
        }

        // Find the next column that we should examine
        int ci=0;

        while ((ci<columns.size())&&(((Long) columns.elementAt(ci)).longValue()<column))
        {
            ci++;
        }

        if (ci==columns.size())
        {
            return new ZenmeRenVarBind(oid,ZenmeRenVarBind.VARBIND_ENDOFMIBVIEW);
        }

        // The request falls between registered columns. With columns 2 and 4, column 3 moves to
        // column 4 and starts before its first row.
        if (((Long) columns.elementAt(ci)).longValue()>column)
        {
            column=((Long) columns.elementAt(ci)).longValue();
            instanceid=new MarbenXOID(new long[0]);
        }
        else
        {
            instanceid=instanceid.getInstance();
        }

        // Find the next instance after iid
        mini=0;

        // Strictly greater: the requested instance itself is skipped, so repeated calls advance.
        while (mini<rows.size() && (instanceid.compareTo(((ZenmeRenEntry) rows.elementAt(mini)).getEntryOID())>=0))
        {
            mini++;
        }

        if (mini==rows.size())
        {
            if (!registered_per_row)
            {   // Table considered registered with the group
                // so we should continue to examine the elements
                // of the next column.
                column=column+1;
                // Jumps to the lowest registered column above the current one. The recursion depth
                // is bounded by the number of columns. With no rows, every column is tried before
                // endOfMibView.
                ci=0;

                while ((ci<columns.size())&&(((Long) columns.elementAt(ci)).longValue()<column))
                {
                    ci++;
                }

                if (ci==columns.size())
                {
                    return new ZenmeRenVarBind(oid,ZenmeRenVarBind.VARBIND_ENDOFMIBVIEW);
                }

                return getGroupsNextElement(new MarbenXOID(getGroupOID(),((Long) columns.elementAt(ci)).longValue()));
            }

            // With per-row registration, running out of rows ends the view for this registration.
            return new ZenmeRenVarBind(oid,ZenmeRenVarBind.VARBIND_ENDOFMIBVIEW);
        }

        entry=(ZenmeRenEntry) rows.elementAt(mini);

        ZenmeRenVarBind result=getVarBind(entry,column);

        // A null from getVarBind ends the walk here; later rows are not tried.
        if (result==null)
        {   // No such instance
            result=new ZenmeRenVarBind(oid,ZenmeRenVarBind.VARBIND_ENDOFMIBVIEW);
        }

        return result;
    }
}
