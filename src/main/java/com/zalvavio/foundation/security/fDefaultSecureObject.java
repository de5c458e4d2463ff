/*
 * Holds an access-control list for one protected object and answers permission checks against it,
 * with privileges as bit masks for add, remove, list and admin. Constructors seed the list from
 * the security manager singleton's super users, everyone group and admins, then rebind group
 * entries to the groups held by the static securityManager. check tries the subject's own bits,
 * then the everyone group, then a wildcard match against the admin list. The add and remove
 * overloads that take a caller must pass that check for ACL_ADD or ACL_REMOVE before editing
 * entries, unless skipACLCheck is set. The optional default caller and the list are serialised
 * through readExternal and writeExternal.
 */
package com.zalvavio.foundation.security;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class fDefaultSecureObject implements fSecureObject, Observer, fExternalable
{
    /**
     * All bits set; remove treats it as a request to drop the whole entry.
     */
    public static final long ACL_ALL_PERMISSIONS = -1;
    /**
     * Zero bits: an entry that names a subject but grants nothing by itself.
     */
    public static final long ACL_DEFAULT_ENTRY = 0;
    /**
     * Each privilege is one bit, and its bit position indexes ACL_NAMES and ACL_DESCRIPTIONS, so
     * ACL_ADMIN (0x8, bit 3) maps to the fourth name.
     */
    public static final int ACL_ADD = 0x0001;
    public static final int ACL_REMOVE = 0x0002;
    public static final int ACL_LIST = 0x0004;
    public static final int ACL_ADMIN = 0x0008;
    public static final long MAX_LEVEL = 8;

    protected static final String[] ACL_NAMES =
    {"Add Permission", "Remove Permission", "List Permissions",
    "Full Privileges"};

    protected static final String[] ACL_DESCRIPTIONS =
    {"Add permissions to subjects", "Remove permissions from subjects",
    "List a subject permissions", "Set all privileges"};
    
    /**
     * Static and shared by every instance; while null, updateGroupReferences leaves group entries
     * untouched.
     */
    protected static fSecurityGroupManager securityManager;
    
    public static void setSecurityManager(fSecurityGroupManager mgr) {  
    	securityManager = mgr;
    }
    /**
     * Caller used by the add and remove overloads that take no caller; while null those overloads
     * return false.
     */
    private fSubject myDefaultCaller = null;
    private fAclList myACL = null;
    /**
     * When true, check skips the everyone-group fallback; writeExternal does not write it.
     */
    protected transient boolean ignoreEveryonePermission = false; 
    
    public static fSubject getDefaultSuperUser()
    {
    	return fSecurityManager.getInstance().getDefaultSuperUser();
    }
    
    public static List<fSubject> getSuperUsers()
    {
    	return fSecurityManager.getInstance().getSuperUsers();
    }

    public static fSubject getEveryoneUser()
    {
    	return fSecurityManager.getInstance().getEveryoneUser();
    }

    public static fSubject getEveryoneGroup()
    {
    	return fSecurityManager.getInstance().getEveryoneGroup();
    }

    public static Vector<fSubject> getAdmins()
    {
    	return fSecurityManager.getInstance().getAdmins();
    }

    public fDefaultSecureObject()
    {
    	this(false, true);
    }
    public fDefaultSecureObject(boolean grantSuperUsers)
    {
    	this(grantSuperUsers, true);
    }
    
    /**
     * Any exception while seeding is logged and leaves a partly filled list; init still runs
     * afterwards.
     */
    public fDefaultSecureObject(boolean grantSuperUsers, boolean grantEveryone)
    {
        myACL = new fAclList();
        try
        {
            if (grantSuperUsers)
            {
            	List<fSubject> superUsers = getSuperUsers();
            	for(fSubject superUser : superUsers) {
            		myACL.add(superUser, ACL_ADMIN | ACL_ADD);
            	}
            }

            // The null check keeps a single everyone entry if the group was already added above.
            if (grantEveryone && myACL.get(getEveryoneGroup())==null)
            {
            	myACL.add(getEveryoneGroup(), ACL_DEFAULT_ENTRY);
            }

            // Admins are added after super users and replace any existing entry, so a subject that
            // is both ends up with ACL_ADMIN only, without ACL_ADD.
            if (grantSuperUsers) {
                Enumeration<fSubject> ea = getAdmins().elements();
                while (ea.hasMoreElements())
                {
                    fSubject admin = ea.nextElement();
                    if (myACL.find(admin) != null) {
                        myACL.remove(admin);
                    }
                    myACL.add(admin, ACL_ADMIN);
                }
            }
            myACL.addObserver(this);
            // Rebuilds the list with current group objects; the returned list becomes myACL.
            myACL = updateGroupReferences();
        }
        catch (Exception e)
        {
            fConstants.logger.error(e);
        }
        init();
    }

    /**
     * init runs inside this() before the caller is stored, so an overriding init sees
     * myDefaultCaller as null.
     */
    public fDefaultSecureObject(fSubject caller)
    {
        this();
        myDefaultCaller = caller;
    }

    /**
     * Copies entries instead of sharing acl, locking this list first and then the source; notify
     * is passed to each add.
     */
    public void setACL(fAclList acl, boolean notify)
    {
        synchronized (myACL)
        {
            synchronized (acl)
            {
                myACL.clear();
                Iterator<fAclEntry> i = acl.getIterator();
                while (i.hasNext())
                    myACL.add(i.next(), notify);
            }
        }
    }

    public void setACL(fAclList acl)
    {
       setACL(acl, true);
    }

    /**
     * Group entries are replaced by the group of the same name from securityManager, keeping their
     * privilege bits. Groups it cannot find are logged and dropped, and non-group entries are kept
     * as they are. The old list is cleared and the new one is installed with this object observing
     * it.
     */
    public fAclList updateGroupReferences()
    {
    	if (securityManager != null) 
    	{
    		fAclList temp = new fAclList();
    		Iterator<fAclEntry> aclList = myACL.getIterator();
    		while(aclList.hasNext()) 
    		{
    			fAclEntry entry = aclList.next();
    			if (entry.getSubject().isGroup()) 
    			{
    				fAclGroup group = securityManager.getGroup(entry.getSubject().getName());
    				if (group!= null) {
    					fAclEntry groupEntry = new fAclEntry(group, entry.getPriv());
    					temp.add(groupEntry);
    				} else {
    					fConstants.logger.error("Could not find ACL group for "+entry.getSubject().getName());
    				}
    			} else {
    				temp.add(entry);
    			}
    		}

    		myACL.clear();
    		myACL = temp;
    	    myACL.addObserver(this);
    	}
    	return myACL;
    }
    
    /**
     * Empties the list and detaches this object as its observer.
     */
    public void destroy()
    {
        myACL.clear();
        myACL.deleteObserver(this);
    }

    public Iterator<fAclEntry> getIterator()
    {
        return myACL.getIterator();
    }

    /**
     * Empty hook run once by every constructor; readExternal does not call it.
     */
    public void init()
    {

    }

    public fAclList getACL()
    {
        return myACL;
    }

    /**
     * Shares the given list instead of copying it, and does not register this object as its
     * observer.
     */
    public synchronized void setACLReference(fAclList acl)
    {
        myACL = acl;
    }

    public void clear()
    {
        myACL.clear();
    }

    public void add(fAclEntry entry)
    {
        myACL.add(entry);
    }

    /**
     * Returns false without any check when no default caller is set.
     */
    public boolean add(fSubject obj, long privileges) throws fException
    {
        if (myDefaultCaller != null)
            return add(myDefaultCaller, obj, privileges);
        return false;
    }

    public boolean add(fSubject caller, fSubject obj, long privileges)
            throws fException
    {
       return add(caller,obj,privileges,false);
    }
    /**
     * skipACLCheck bypasses the ACL_ADD check; otherwise check also accepts callers matched in the
     * admin list.
     */
    public boolean add(fSubject caller, fSubject obj, long privileges, boolean skipACLCheck)
    throws fException
    {
        if (skipACLCheck) {
            return createEntry(caller, obj, privileges);
        }
        if (check(caller, ACL_ADD, true))
        {
            return createEntry(caller, obj, privileges);
        }
        else
            return false;
    }

    /**
     * Returns true on every path, even when the add throws and is only logged. If the subject
     * already holds all requested bits nothing changes, e.g. held 0x5, asked 0x1. Otherwise the
     * entry is replaced by one holding only the requested bits, so held 0x5 and asked 0x2 becomes
     * 0x2, not 0x7.
     */
    public boolean createEntry(fSubject caller, fSubject obj, long privileges)
    {
        fAclEntry entry = myACL.find(obj);
        if (entry != null)
        {
            if ((entry.getPriv() & privileges) == privileges)
                return true;
            synchronized (myACL)
            {
                myACL.remove(entry);
                try
                {
                    myACL.add(obj, privileges);
                }
                catch (Exception e)
                {
                    fConstants.logger.error(e);
                }
            }
            return true;
        }
        try
        {
            synchronized (myACL)
            {
                myACL.add(obj, ACL_DEFAULT_ENTRY | privileges);
            }
        }
        catch (Exception e)
        {
            fConstants.logger.error(e);
        }
        return true;
    }

    public boolean contains(fSubject obj)
    {
        synchronized (myACL)
        {
            return myACL.find(obj) != null;
        }
    }

    public fAclEntry get(fSubject obj)
    {
        synchronized (myACL)
        {
            return myACL.find(obj);
        }
    }

    public void remove(String name)
    {
        myACL.remove(name);
    }
    public void remove(fSubject subject)
    {
       remove(subject.toString());
    }
    public boolean remove(fAclEntry entry)
    {
       return myACL.remove(entry)!=null;
    }

    public boolean remove(fSubject obj, long privileges) throws fException
    {
        if (myDefaultCaller != null)
            return remove(myDefaultCaller, obj, privileges);
        return false;
    }

    /**
     * A request for bits the subject does not fully hold succeeds with no change: held 0x5, asked
     * 0x3 leaves 0x5. Held 0x7, asked 0x3 leaves 0x4 through priv & ~privileges.
     */
    public boolean remove(fSubject caller, fSubject obj, long privileges)
            throws fException
    {
        if (check(caller, ACL_REMOVE, true))
        {
            synchronized (myACL)
            {
                fAclEntry entry = myACL.find(obj);
                if (entry == null)
                    return false;
                if (privileges == ACL_ALL_PERMISSIONS)
                {
                    myACL.remove(obj);
                    return true;
                }
                long priv = entry.getPriv();
                if ((priv & privileges) != privileges)
                {
                    return true;
                }
                entry.setPriv(priv & (~privileges));
                return true;
            }
        }
        else
            return false;
    }

    /**
     * Shortcut that always turns on the debug dump on failure.
     */
    public boolean check(fSubject obj, long privileges, boolean checkAdmins)
    {
        return this.check(obj, privileges, true, checkAdmins);
    }

    /**
     * Checks escalate: the subject's own entry, then the everyone group unless
     * ignoreEveryonePermission is set, then admin matching when checkAdmins is true. The first
     * success skips the later steps.
     */
    public boolean check(fSubject obj, long privileges, boolean showWarning, boolean checkAdmins)
    {
        boolean isOk = doCheck(obj, privileges); // Check the specific subject...
        if (!isOk && !ignoreEveryonePermission) {
            isOk = doCheck(getEveryone(), privileges);  //Check EVERYONE
        }
        if (!isOk && checkAdmins) {
        	isOk = findUserWithWildcard(getAdmins(), obj);  // Check if the user matches an admin entry, including * wildcards
        }
                
        // Debug only: logs the failed privilege name and dumps the whole list.
        if (showWarning && !isOk)
        {
            if (fConstants.logger.isDebugEnabled())
            {
                fConstants.logger.debug("Subject : " + obj.toString() + " failed "
                        + getACLName(privileges) + " Perm : " + privileges);
                StringBuilder sb = new StringBuilder();
                sb.append("Beginning dump for ACL " + "\n\n");
                sb.append(myACL.toString());
                fConstants.logger.debug(sb.toString());
            }
        }
        return isOk;
    }

    /**
     * The index is the position of the lowest set bit: 0x4 shifts twice, so i = 2 and the name is
     * List Permissions. Zero has no set bit, so the loop stops at 64 and the unknown text is
     * returned. For masks with several bits, only the lowest one is named.
     */
    public String getACLName(long perm)
    {
        long priv = perm;
        int i = 0;
        while ((priv & 1L) == 0)
        {
            if (i == 64)
                break;
            priv >>= 1;
            i++;
        }
        if (i < getACLNames().length)
            return getACLNames()[i];
        return "Unknown Permission : Value = " + perm;
    }

    /**
     * Uses the same lowest-bit index as getACLName, looked up in the descriptions.
     */
    public String getACLDescription(long perm)
    {
        long priv = perm;
        int i = 0;
        while ((priv & 1L) == 0)
        {
            if (i == 64)
                break;
            priv >>= 1;
            i++;
        }
        if (i < getACLDescriptions().length)
            return getACLDescriptions()[i];
        return "Unknown Permission Description : Value = " + perm;
    }

    /**
     * Subclasses can override these arrays to rename bits; getACLName and getACLDescription index
     * into them.
     */
    public String[] getACLNames()
    {
        return ACL_NAMES;
    }

    public String[] getACLDescriptions()
    {
        return ACL_DESCRIPTIONS;
    }

    public long getMaxLevel()
    {
        return MAX_LEVEL;
    }

    /**
     * Observer callback for list changes; nothing is done here.
     */
    public void update(Observable o, Object arg)
    {
    }

    /**
     * The everyone fallback in check goes through this method, so a subclass can substitute
     * another subject.
     */
    public fSubject getEveryone()
    {
        return getEveryoneGroup();
    }

    private boolean doCheck(fSubject obj, long privileges)
    {
        return myACL.checkPerms(obj, privileges);
    }

    /**
     * Matches on user and host: both equal ignoring case, or a '*' host with the same user
     * compared with case, or a '*' user with the same host ignoring case. An entry admin with host
     * * matches admin on any host. The first match returns true, and an empty list gives false.
     */
    public static boolean findUserWithWildcard(Vector<fSubject> v, fSubject obj) {
        String user = obj.getUser();
        String host = obj.getHost();

        for (int i = 0; i < v.size(); ++i) {
            // Get the subject from the list
            fSubject subject = v.elementAt(i);
            String vUser = subject.getUser();
            String vHost = subject.getHost();

            // Exact match on user and host
            if (user.equalsIgnoreCase(vUser) && host.equalsIgnoreCase(vHost)) {
                return true;
            }
            // Host match with a wildcard
            else if (vHost.compareTo("*") == 0) {
                if (vUser.compareTo(user) == 0)
                    return true;
            }
            // User match with a wildcard
            else if (vUser.compareTo("*") == 0) {
                if (vHost.equalsIgnoreCase(host))
                    return true;
            }
        }
        return false;
    }
    
    /**
     * Same rules as the other overload, but user and host are passed directly and the user is
     * compared ignoring case in the wildcard-host branch.
     */
    public static boolean findUserWithWildcard(ArrayList<fSubject> v, String user, String host) {
        for (fSubject subject : v) {
            String vUser = subject.getUser();
            String vHost = subject.getHost();

            // Exact match on user and host
            if (user.equalsIgnoreCase(vUser) && host.equalsIgnoreCase(vHost)) {
                return true;
            }
            // Host match with a wildcard
            else if (vHost.compareTo("*") == 0) {
                if (vUser.equalsIgnoreCase(user)) {
                    return true;
                }
            }
            // User match with a wildcard
            else if (vUser.compareTo("*") == 0) {
                if (vHost.equalsIgnoreCase(host))
                    return true;
            }
        }
        return false;
    }

    
	/**
	 * Reads the layout writeExternal writes: a flag, the default caller when the flag is true,
	 * then the list. The list is then observed and rebound to current groups, as in the
	 * constructor.
	 */
	public void readExternal(fEventInputStream in) throws IOException {
		boolean hasDC = in.readBoolean();
		if (hasDC)
		{
			myDefaultCaller = new fSubject();
			myDefaultCaller.readExternal(in);
		}
		else
		{
			myDefaultCaller = null;
		}
		myACL = new fAclList();
		myACL.readExternal(in);
        myACL.addObserver(this);
        myACL = updateGroupReferences();
	}

	public void writeExternal(fEventOutputStream out) throws IOException {
		if (myDefaultCaller != null)
		{
			out.writeBoolean(true);
			myDefaultCaller.writeExternal(out);
		}
		else
		{
			out.writeBoolean(false);
		}
		
		myACL.writeExternal(out);
	}



}
