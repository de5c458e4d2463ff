package com.zalvavio.foundation.security;

import com.zalvavio.foundation.collections.fast.String2ObjectOpenAddressingHashMap;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

/**
 * Access Control List class 
 */
public class fAclList extends Observable implements Observer
{
    private final static fAclEntryFactory sMyFactory = fAclEntryFactory.getInstance();
    private final String2ObjectOpenAddressingHashMap<fAclEntry> myACL;
    private final String2ObjectOpenAddressingHashMap<fAclEntry> myHostLookup;
    private final String2ObjectOpenAddressingHashMap<fAclEntry> myNameLookup;
    /**
     * Group entries keyed by group name; lookup and doPermCheck go through these to match members.
     */
    private final String2ObjectOpenAddressingHashMap<fAclGroup> myGroups;
    /**
     * The "*@*" entry, which is used last and only when wildcard matching is allowed.
     */
    private fAclEntry myWildcardEntry = null;

    /**
     * Create an ACL 
     */
    public fAclList()
    {
        myACL = new String2ObjectOpenAddressingHashMap<fAclEntry>();
        myHostLookup = new String2ObjectOpenAddressingHashMap<fAclEntry>();
        myNameLookup = new String2ObjectOpenAddressingHashMap<fAclEntry>();
        myGroups = new String2ObjectOpenAddressingHashMap<fAclGroup>();
    }

    /**
     * Return a clone of the current ACL
     * @return the clone
     */
    public synchronized fAclList getClone()
    {
        // The clone shares the entries and copies myACL, the lookup indexes, groups and wildcard;
        // it does not observe the groups.
        fAclList ret = new fAclList();
        for (Iterator<fAclEntry> i = getIterator(); i.hasNext();)
        {
            fAclEntry ent = i.next();
            ret.myACL.put(ent.getSubject().getName(), ent);
        }
        for (fAclEntry ent : myHostLookup.values())
            ret.myHostLookup.put(ent.getSubject().getHost(), ent);
        for (fAclEntry ent : myNameLookup.values())
            ret.myNameLookup.put(ent.getSubject().getUser(), ent);
        for (fAclGroup g : myGroups.values())
            ret.myGroups.put(g.getName(), g);
        ret.myWildcardEntry = myWildcardEntry;
        return ret;
    }

    /**
     * clears the ACL
     */
    public synchronized void clear()
    {
        for (fAclGroup grp : myGroups.values())
        {
            try
            {
                grp.deleteObserver(this);
            }
            catch (Exception e)
            {

            }
        }

        myHostLookup.clear();
        myNameLookup.clear();
        for (fAclEntry ent : myACL.values())
        {
            // Each entry is released back to the factory before the map is cleared.
            fAclEntryFactory.getInstance().delEntry(ent.getSubject(), ent.getPriv());
        }

        myACL.clear();
        myWildcardEntry = null;
    }

    /**
     * Adds a new entry to the ACL
     * 
     * @param subj
     *            the subject to add
     * @param priv
     *            the mask to use
     */
    public synchronized void add(fSubject subj, long priv)
    {
        add(new fAclEntry(subj, priv));
    }

    /**
     * adds an ACL entry
     * 
     * @param entry
     *            the entry to add
     */
    public synchronized void add(fAclEntry entry)
    {
        add(entry, true);
    }

    /**
     * Adds an ACLEntry with the option to register this list as an observer
     * of a group entry.
     * 
     * @param entry
     *            Entry to add.
     * @param isTransientEntry
     *            True if this list should observe the group of the entry for
     *            updates.
     */
    public synchronized void add(fAclEntry entry, boolean isTransientEntry)
    {
        // An existing entry for the same name is released and removed first, so each name has only
        // one entry.
        fAclEntry t = myACL.get(entry.getSubject().getName());

        if (t != null)
        {
            fAclEntryFactory.getInstance().delEntry(entry.getSubject(), t.getPriv());
            myACL.remove(entry.getSubject().getName());

            if (t.getSubject().isGroup())
            {
                myGroups.remove(t.getSubject().getName());
            }
        }

        if (!(entry.getSubject() instanceof fAclGroup))
        {
            // Non-group entries go through the factory, but the host, name and wildcard indexes
            // store the caller's entry object.
            myACL.put(entry.getSubject().getName(), sMyFactory.createEntry(entry.getSubject(), entry.getPriv()));

            if (entry.getSubject().getName().equals("*@*"))
            {
                myWildcardEntry = entry;
            }
            else if (entry.getSubject().getUser().equals("*"))
                myHostLookup.put(entry.getSubject().getHost(), entry);
            else if (entry.getSubject().getHost().equals("*"))
                myNameLookup.put(entry.getSubject().getUser(), entry);
        }
        else
        {
            myACL.put(entry.getSubject().getName(), new fAclEntry(entry.getSubject(), entry.getPriv()));
            if (entry.getSubject().isGroup())
            {
                fAclGroup g = (fAclGroup) entry.getSubject();
                // The everyone group is never observed, even for transient entries.
                if (isTransientEntry && shouldRegisterForUpdate(g))
                {
                    g.addObserver(this);
                }
                myGroups.put(g.getName(), g);
            }
        }
    }

    /**
     * Helper to decide if we should add the entry as an observer.
     * 
     * @param entry
     *            Entry to check.
     * @return True if we should register the entry observer. False otherwise.
     */
    private boolean shouldRegisterForUpdate(fAclGroup entry)
    {
        // Always register unless it's the everyone group.
        return !entry.getName().equalsIgnoreCase(fSecurityManager.getInstance().getEveryoneGroup().getName());
    }

    /**
     * Retrieve the entry for the supplied fSubject
     * 
     * @param usr
     *            the fSubject
     * @return the fAclEntry if it exists or null
     */
    public fAclEntry get(fSubject usr)
    {
        return find(usr);
    }

    /**
     * Removes the entry for the supplied fSubject
     * 
     * @param usr
     *            the fSubject to remove
     * @return the old fAclEntry or null
     */
    public fAclEntry remove(fSubject usr)
    {
        return remove(usr.getName());
    }

    /**
     * removes the entry for the supplied ACLEntry
     * 
     * @param entry
     *            the ACLEntry to remove
     * @return the entry being removed
     */
    public fAclEntry remove(fAclEntry entry)
    {
        return remove(entry.getSubject());
    }

    /**
     * removes the entry for the supplied name
     * 
     * @param name
     *            the fSubject name to remove
     * @return the entry being removed
     */
    public synchronized fAclEntry remove(String name)
    {
        fAclEntry ret = myACL.remove(name);
        if (ret != null)
        {
            sMyFactory.delEntry(ret.getSubject(), ret.getPriv());
            // The index cleanup follows the same order as add, so the matching index is the one
            // that gets cleared.
            if (name.equals("*@*"))
            {
                myWildcardEntry = null;
            }
            else if (ret.getSubject().getUser().equals("*"))
                myHostLookup.remove(ret.getSubject().getHost());
            else if (ret.getSubject().getHost().equals("*"))
                myNameLookup.remove(ret.getSubject().getUser());
            else if (myGroups.containsKey(name))
                myGroups.remove(name);
        }
        return ret;
    }

    /**
     * find the exact entry for the supplied fAclEntry (based on fullname)
     * 
     * @param user
     *            the fAclEntry details
     * @return the entry for the supplied fAclEntry or null
     */
    public fAclEntry find(fAclEntry user)
    {
        return find(user.getSubject());
    }

    /**
     * find the exact entry for the supplied fSubject (based on fullname)
     * 
     * @param user
     *            the fSubject
     * @return the entry for the supplied fSubject or null
     */
    public fAclEntry find(fSubject user)
    {
        return myACL.get(user.getName());
    }

    /**
     * finds the first and best match for the supplied fSubject
     * 
     * @param dets
     *            the details of the fSubject to lookup
     * @return an existing fSubject or null
     */
    public synchronized fAclEntry lookup(fSubject dets)
    {
        return lookup(dets, false);
    }

    /**
     * finds the first and best match for the supplied fSubject with the option
     * to lookup the wildcard *@* or not
     * 
     * @param dets
     *            the details of the fSubject to lookup
     * @param excludeWCard
     *            exclude the wildcard *@* entry if present
     * @return am existing fSubject or null
     */
    public synchronized fAclEntry lookup(fSubject dets, boolean excludeWCard)
    {
        // A group match takes priority over the name and host wildcards; if several groups match,
        // the map's iteration order decides which one is used.
        fAclEntry ret = myACL.get(dets.getName());
        Iterator<fAclGroup> gItt = myGroups.values().iterator();
        while (gItt.hasNext() && ret == null)
        {
            fAclGroup grp = gItt.next();
            if (grp.get(dets) != null)
            {
                ret = myACL.get(grp.getName());
            }
        }
        if (ret == null)
        {
            ret = myNameLookup.get(dets.getUser());
            if (ret == null)
            {
                ret = myHostLookup.get(dets.getHost());
            }
            if (!excludeWCard && ret == null)
            {
                ret = myWildcardEntry;
            }
        }
        return ret;
    }

    /**
     * finds the first and best match for the supplied name
     * 
     * @param name
     *            the of the fSubject to lookup
     * @return an existing fAclEntry or null
     */
    public fAclEntry find(String name)
    {
        return myACL.get(name);
    }

    /**
     * returns the size of the ACL
     * 
     * @return the number of entries present in the ACL
     */
    public int size()
    {
        return myACL.size();
    }

    public synchronized String toString()
    {
        StringBuilder sb = new StringBuilder();
        int c = 0;
        for (fAclEntry ent : myACL.values())
        {
            if (ent.getSubject() instanceof fAclGroup)
            {
                fAclGroup t = (fAclGroup) ent.getSubject();
                sb.append("Group: ").append(t.toString()).append("\n");
            }
            sb.append(c).append(") ").append(ent.getSubject().toString()).append(" - ").append(ent.getPriv())
                    .append(",\n");
            c++;
        }
        return sb.toString();
    }

    /**
     * Write the ACL to the fEventOutputStream passed in
     * 
     * @param os
     *            the fEventOutputStream to write to
     * @throws IOException
     */
    public synchronized void writeExternal(fEventOutputStream os) throws IOException
    {
        os.writeInt(myACL.size());
        for (fAclEntry ent : myACL.values())
        {
            ent.writeExternal(os);

        }
    }

    /**
     * Read the ACL from the fEventInputStream passed in
     * 
     * @param is
     *            the fEventInputStream to read from
     * @throws IOException
     */
    public void readExternal(fEventInputStream is) throws IOException
    {
        // Entries are added with isTransientEntry true, so the groups that are read in get
        // observed.
        int s = is.readInt();
        for (int c = 0; c < s; c++)
        {
            fAclEntry ent = new fAclEntry();
            ent.readExternal(is);
            add(ent);
        }
    }

    /**
     * Return an Iterator of fSubjects that are in currIds but not in newIds
     * 
     * @param newIds
     *            The new collection of ids
     * @return an Iterator of fSubjects not present in newIds but in currIds
     */
    public synchronized Iterator<fAclEntry> excludes(fAclList newIds)
    {
        ArrayList<fAclEntry> newList = new ArrayList<fAclEntry>();
        for (Iterator<fAclEntry> i = getIterator(); i.hasNext();)
        {
            fAclEntry userId = i.next();
            if (!newIds.myACL.containsKey(userId.getSubject().getName()))
                newList.add(userId);
        }
        return newList.iterator();
    }

    /**
     * Return an Iterator of fSubjects that are different mask
     * 
     * @param newIds
     *            The new collection of ids
     * @return the new id if it doesnt match
     */
    public synchronized Iterator<fAclEntry> modified(fAclList newIds)
    {
        ArrayList<fAclEntry> newList = new ArrayList<fAclEntry>();
        for (Iterator<fAclEntry> i = getIterator(); i.hasNext();)
        {
            fAclEntry userId = i.next();
            fAclEntry tmp = newIds.get(userId.getSubject());
            if (tmp != null)
            {
                if (tmp.getPriv() != userId.getPriv())
                    newList.add(userId);
            }
        }
        return newList.iterator();
    }

    /**
     * return an Iterator of the ACLEntries in the ACL
     * 
     * @return Iterator of the ACLEntries
     */
    public Iterator<fAclEntry> getIterator()
    {
        return myACL.values().iterator();
    }

    private boolean checkPermission(fAclEntry entry, long check)
    {
        return (entry != null) && performSecurityCheck(entry, check);
    }

    /**
     * Return true if the permission check passes
     * 
     * @param usr
     *            the fSubject to use
     * @param check
     *            the mask to check
     * @return true if the check passes false otherwise
     */
    public boolean checkPerms(fSubject usr, long check)
    {
        return checkPerms(usr, check, false);
    }

    /**
     * Return true if the permission check passes
     * 
     * @param usr
     *            the fSubject to use
     * @param check
     *            the mask to check
     * @param bExact
     *            indicates that login request was identical nme_pwd_ip tuple match
     * @return true if the check passes false otherwise
     */
    public synchronized boolean checkPerms(fSubject usr, long check, boolean bExact)
    {
        // In the non-exact case a failure is retried as "*@*". In the exact case the user is
        // checked only if a non-wildcard entry matches; otherwise only the explicit "*@*" name and
        // the groups containing it are tried.
        if (!bExact)
        {
            boolean result = doPermCheck(usr, check, bExact);
            if (!result)
            {
                return doPermCheck(new fSubject("*@*"), check, false);
            }
            else
            {
                return result;
            }
        }
        else
        {
            if (lookup(usr, true) != null)
            {
                return doPermCheck(usr, check, bExact);
            }
            else
            {
                return doPermCheck(new fSubject("*@*"), check, true);
            }
        }
    }

    /**
     * Generic permission check for any users
     */
    private boolean doPermCheck(fSubject usr, long check, boolean bExact)
    {
        // Check order is exact name, then groups containing the user, then wildcard host by user,
        // then wildcard user by host, and finally the "*@*" entry unless bExact is set.
        if (checkPermission(myACL.get(usr.getName()), check))
            return true;

        for (fAclGroup grp : myGroups.values())
        {
            if (grp.lookup(usr) != null)
            {
                if (myACL.get(grp.getName()) != null)
                {
                    if (performSecurityCheck(myACL.get(grp.getName()), check))
                    {
                        return true;
                    }
                }
            }
        }
        if (checkPermission(myNameLookup.get(usr.getUser()), check))
            return true;

        if (checkPermission(myHostLookup.get(usr.getHost()), check))
            return true;

        if (!bExact)
            return checkPermission(myWildcardEntry, check);
        else
            return false;
    }
    
    /**
     * Bit 8 grants everything. Otherwise every bit in action must be set; for example, priv 0b0101
     * passes action 0b0100 but fails 0b0110.
     */
    private boolean performSecurityCheck(fAclEntry check, long action)
    {
    	// Check if the user has full access
        if ((check.getPriv() & 8L) == 8L)
        {
            return true;
        }
        
        if ((check.getPriv() & action) == action)
        {
            return true;
        }

        return false;
    }

    /**
     * A deregistered group loses its ACL entry and is no longer observed; listeners are notified
     * with null.
     */
    public void update(Observable o, Object arg)
    {
        if (arg instanceof fDeregisterGroupUpdate)
        {
            fDeregisterGroupUpdate upd = (fDeregisterGroupUpdate) arg;
            remove(upd.getfAclGroup());

            try
            {
                upd.getfAclGroup().deleteObserver(this);
            }
            catch (Exception e)
            {

            }
            setChanged();
            notifyObservers(null);
        }
        else
        {
            setChanged();
            notifyObservers(arg);
        }
    }
}
