/*
 * Holds a named set of subjects plus nested groups, and answers membership questions for
 * permission checks. Plain subjects go into a member map. Those with a "*" user or host are also
 * indexed by host or by user, so wildcard entries can match. Nested groups sit in their own map,
 * and lookup and contains fall through into them recursively. Each group observes its nested
 * groups and re-publishes their changes, so a change at any depth reaches every ancestor's
 * observers. Serialization writes members in full but nested groups only by name.
 */
package com.zalvavio.foundation.security;

import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.threads.fThreadScheduler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Simple Group object which holds a list of fSubjects to be used in permission
 * checks.
 */
public class fAclGroup extends fSubject implements Observer
{
    /**
     * Plain members keyed by their toString form; groups are never stored here.
     */
    private final ConcurrentMap<String, fSubject> myMembers;
    /**
     * Subjects whose user is "*", keyed by lowercased host.
     */
    private final SubjectIndexer myHosts;
    /**
     * Subjects whose host is "*", keyed by lowercased user.
     */
    private final SubjectIndexer myNames;
    /**
     * Nested groups keyed by lowercased name; this group observes each one.
     */
    private final GroupIndexer myGroups;
    /**
     * Observers of this group, fired after every add and remove and whenever a nested group
     * reports a change.
     */
    private final fACLGroupObservable membersObservable = new fACLGroupObservable();
    /**
     * Created lazily by the first TTL addAll and reused afterwards.
     */
    private fGroupTTLManager ttlManager;
    private fGroupTimeout manager;

    /**
     * Creates an Instance of fAclGroup
     */
    public fAclGroup()
    {
        myMembers = new ConcurrentHashMap<>();
        myHosts = new SubjectIndexer();
        myNames = new SubjectIndexer();
        myGroups = new GroupIndexer();
    }

    /**
     * Create a group with a set name
     * 
     * @param name
     *            the name of the group
     */
    public fAclGroup(String name)
    {
        super(name);
        myMembers = new ConcurrentHashMap<>();
        myHosts = new SubjectIndexer();
        myNames = new SubjectIndexer();
        myGroups = new GroupIndexer();
    }

    /**
     * Adds each subject in order through add, so a nested group in the list is also subscribed to.
     */
    public fAclGroup(String name, List<fSubject> members)
    {
        super(name);
        myMembers = new ConcurrentHashMap<>();
        myHosts = new SubjectIndexer();
        myNames = new SubjectIndexer();
        myGroups = new GroupIndexer();
        for (fSubject subject : members)
        {
            add(subject);
        }
    }

    /**
     * adds all fSubjects to the group
     * 
     * @param c
     *            the fSubjects to add
     */
    public void addAll(Collection<fSubject> c)
    {
        for (fSubject subject : c)
        {
            add(subject);
        }
    }

    /**
     * adds a fSubject to the group
     * 
     * @param subj
     *            the fSubject to add
     */
    public void add(fSubject subj)
    {
        // A nested group is stored only in myGroups, not in myMembers, and this group subscribes
        // to it so its changes propagate upward.
        if (subj instanceof fAclGroup)
        {
            ((fAclGroup) subj).addObserver(this);
            // Put replaces any earlier group with the same lowercased name.
            myGroups.put(subj.getName().toLowerCase(),
                    (fAclGroup) subj);
        }
        else
        {
            if (subj != null)
            {
                // A subject without a user is logged and dropped rather than stored.
                if (subj.getUser() != null)
                {
                    myMembers.put(subj.toString(), subj);
                    // A subject can land in both indexes; one with user "*" and host "*" is
                    // indexed under "*" in each. The indexes keep the first subject stored for a
                    // key.
                    if (subj.getUser().equals("*"))
                    {
                        myHosts.put(subj.getHost(), subj);
                    }
                    if (subj.getHost().equals("*"))
                    {
                        myNames.put(subj.getUser(), subj);
                    }
                }
                else
                {
                    fConstants.logger
                            .log("Found corrupted data during the add of " + subj.toString() + " into group " + getName());
                }
            }
        }
        // Observers are notified on every call, even when the subject was null or dropped.
        membersObservable.setChanged();
        membersObservable.notifyObservers(this);
    }

    public void addObserver(Observer obs)
    {
        membersObservable.addObserver(obs);
    }

    public void deleteObserver(Observer obs)
    {
        membersObservable.deleteObserver(obs);
    }

    /**
     * Get a list of the fSubjects in the group
     * 
     * @return a list of fSubjects
     */
    @SuppressWarnings("unchecked")
    public List<fSubject> getMembers()
    {
        // Returns a fresh list of plain members followed by directly nested groups; members of
        // nested groups are not expanded.
        List<fSubject> l = new ArrayList<fSubject>();
        l.addAll(myMembers.values());
        l.addAll(myGroups.myMapping.values());
        return l;
    }

    /**
     * returns true if the group contains the fSubject
     * 
     * @param name
     *            the name of the fSubject to find
     * @return true if present
     */
    public boolean contains(String name)
    {
        // Matches the lowercased name against member keys and nested group names, then asks each
        // nested group in turn, so membership at any depth counts.
        String uname = name.toLowerCase();

        if (myMembers.containsKey(uname) || myGroups.myMapping.containsKey(uname))
            return true;
        if (myGroups.myMapping.size() > 0)
        {
            for (Map.Entry<String, fAclGroup> entry : myGroups.myMapping.entrySet())
            {
                if (entry.getValue().contains(uname))
                    return true;
            }
        }
        return false;
    }

    /**
     * Lowercases the name before the member lookup; get(fSubject) uses the toString form, as add
     * does.
     */
    public fSubject get(String name)
    {
        return myMembers.get(name.toLowerCase());
    }

    public fSubject get(fSubject subj)
    {
        return myMembers.get(subj.toString());
    }

    /**
     * removes this fSubject from the group
     * 
     * @param subj
     *            the fSubject to remove
     */
    public fSubject remove(fSubject subj)
    {
        // Index entries keyed by this subject's host and user are dropped. So is a nested group
        // keyed by its lowercased key. Observers are notified before the member itself is removed.
        myHosts.remove(subj.getHost());
        myNames.remove(subj.getUser());
        myGroups.remove(subj.getKey().toLowerCase());
        membersObservable.setChanged();
        membersObservable.notifyObservers(this);
        // Returns the removed member, or null when none was keyed by the subject's toString form.
        return myMembers.remove(subj.toString());
    }

    /**
     * removes this fSubject from the group
     * 
     * @param st
     *            the name of the fSubject to remove
     */
    public fSubject remove(String st)
    {
        // The name is tried first as a member. Only if none matches is it treated as a nested
        // group name, and then null is returned even if a group was removed.
        String name = st.toLowerCase();
        fSubject ret = myMembers.remove(name);
        if (ret != null)
        {
            myHosts.remove(ret.getHost());
            myNames.remove(ret.getUser());
        }
        else
        {
            myGroups.remove(name);
        }
        membersObservable.setChanged();
        membersObservable.notifyObservers(this);
        return ret;
    }

    /**
     * lookup a fSubject, starting with the fullname, user and then the host
     * 
     * @param dets
     *            a fSubject with details for the search
     * @return the fSubject if the group contains it or null
     */
    public fSubject lookup(fSubject dets)
    {
        // Matching order: exact key, then a "*"-host entry for the user, then a "*"-user entry for
        // the host. After that come a nested group with the given name and a recursive lookup in
        // each nested group. For example, a subject with user "bob" whose key is not a member
        // still matches an entry indexed under user "bob".
        fSubject ret = myMembers.get(dets.getKey().toLowerCase());
        if (ret == null)
        {
            ret = myNames.lookup(dets.getUser());
        }
        if (ret == null)
        {
            ret = myHosts.lookup(dets.getHost());
        }
        if (ret == null)
        {
            ret = myGroups.lookup(dets.getName().toLowerCase());
        }
        // Returns the first non-null result from the nested groups; the concurrent map's iteration
        // order decides which one when several match.
        if (ret == null && myGroups.myMapping.size() > 0)
        {
            for (Map.Entry<String, fAclGroup> entry : myGroups.myMapping.entrySet())
            {
                ret = entry.getValue().lookup(dets);
                if (ret != null)
                    return ret;
            }
        }
        return ret;
    }

    public boolean isGroup()
    {
        return true;
    }

    /**
     * returns a string of the group details
     */
    public String toString()
    {
        // The null checks only matter if this runs before the constructor has assigned the fields.
        String ret = "Group: " + getName();
        if (myMembers != null)
            ret += myMembers.toString();
        if (myGroups != null)
            ret += myGroups.toString();
        if (myHosts != null)
            ret += myHosts.toString();
        if (myNames != null)
            ret += myNames.toString();

        return ret;
    }

    /**
     * For a group, user and name both return the key.
     */
    public String getUser()
    {
        return m_key;
    }

    public void readExternal(fEventInputStream eis) throws IOException
    {
        // The first int is a type tag. Group is followed by the mask and the group body, and
        // Subject by another tag, read recursively. Any other value is passed on as a subject
        // version.
        int ver = eis.readInt();
        if (ver == Group)
        {
            mask = eis.readLong();
            readExternalfAclGroup(eis);
        }
        else if (ver == Subject)
        {
            this.readExternal(eis);
            return;
        }
        else
        {
            readExternalfSubject(eis, ver);
        }
    }

    void readExternalfAclGroup(fEventInputStream eis) throws IOException
    {
        // Reads what writeExternal writes after the tag and mask: key, member count, members,
        // nested group count and names.
        m_key = eis.readString();
        int len = eis.readInt();
        for (int c = 0; c < len; c++)
        {
            fSubject s = null;
            // Each member has its own tag, then a mask. A plain subject also carries a version int
            // before its body, while any other tag is read as a nested group body.
            int v = eis.readInt();
            if (v == Subject)
            {
                s = new fSubject();
                s.mask = eis.readLong();
                s.readExternalfSubject(eis, eis.readInt());
            }
            else
            {
                s = new fAclGroup();
                s.mask = eis.readLong();
                ((fAclGroup) s).readExternalfAclGroup(eis);
            }

            // add files each member by kind, so a group read here goes into myGroups and is
            // observed.
            add(s);
        }

        // Only names are stored for nested groups, so each comes back as a new empty group that
        // this one observes; its members are not restored here.
        int glen = eis.readInt();
        for (int c = 0; c < glen; c++)
        {
            String name = eis.readString();
            fAclGroup nestedGroup = new fAclGroup(name);
            nestedGroup.addObserver(this);
            // Bypasses add, so no change notification is sent for these groups.
            myGroups.put(name.toLowerCase(), nestedGroup);
        }
    }

    /**
     * Write the object out to the EventOutputStream
     * 
     * @param output
     *            the EventOutputStream to write to
     * @throws IOException
     */
    public void writeExternal(fEventOutputStream output) throws IOException
    {
        output.writeInt(Group);
        output.writeLong(this.mask);
        output.writeString(m_key);
        // Values are copied into an array so the count written matches the members written, even
        // if the map changes during the write.
        Object[] key = myMembers.values().toArray();
        output.writeInt(key.length);

        for (Object aKey : key)
        {
            ((fSubject) aKey).writeExternal(output);
        }

        // Only nested group names are written; their contents are not.
        key = myGroups.myMapping.values().toArray();
        output.writeInt(key.length);
        for (Object aKey : key)
        {
            output.writeString(((fAclGroup) aKey).getName());
        }

    }

    /**
     * Adds members with a time-to-live ttl; the TTL manager is created once, on the first call, with
     * a 5000 value and whatever manager is set at that point.
     */
    public void addAll(Collection<fSubject> subjects, long ttl)
    {
        if (ttlManager == null)
        {
            ttlManager = new fGroupTTLManager(this, 5000, this.manager);
            fThreadScheduler.getInstance().addTask(ttlManager, ttlManager.reSchedule());
        }

        for (fSubject sub : subjects)
        {
            // Each subject is registered with the TTL manager before it is added.
            ttlManager.add(sub, ttl);
            add(sub);
        }
    }

    public void setManager(fGroupTimeout manager)
    {
        this.manager = manager;

    }

    /**
     * Observers first receive an fDeregisterGroupUpdate, then all of them are removed, so parent
     * groups drop this group and no later change reaches them.
     */
    public void deregister()
    {
        membersObservable.setChanged();
        membersObservable.notifyObservers(new fDeregisterGroupUpdate(this));
        membersObservable.dereg();
    }

    @SuppressWarnings("unchecked")
    public Collection<fAclGroup> getGroups()
    {
        // A live view of the nested-group map, not a copy.
        return myGroups.myMapping.values();
    }

    @Override
    public void update(Observable o, Object arg)
    {
        // A deregistering nested group is unsubscribed and removed by name, and observers then get
        // a null argument. Failures while unsubscribing are ignored so the removal still happens.
        if (arg instanceof fDeregisterGroupUpdate)
        {
            fDeregisterGroupUpdate upd = (fDeregisterGroupUpdate) arg;
            try
            {
                upd.getfAclGroup().deleteObserver(this);
            }
            catch (Exception e)
            {

            }
            myGroups.remove(upd.getfAclGroup().getName().toLowerCase());
            membersObservable.setChanged();
            membersObservable.notifyObservers(null);
        }
        else
        {
            // Any other change is passed up with its original argument, so notifications travel
            // through every level of nesting.
            membersObservable.setChanged();
            membersObservable.notifyObservers(arg);
        }
    }

    /**
     * Observable.setChanged is protected, so this subclass re-declares it public to let the
     * enclosing group call it; dereg removes every observer.
     */
    private final static class fACLGroupObservable extends Observable
    {
        void dereg()
        {
            deleteObservers();
        }

		@Override
        public void setChanged()
        {
        	super.setChanged();
        }
        
    }

    @Override
    public String getName()
    {
        return m_key;
    }
    
    /**
     * Case-insensitive index; putIfAbsent keeps the first subject stored under a key, so later
     * subjects with the same key are not indexed.
     */
    private final static class SubjectIndexer
    {
        private final ConcurrentMap<String, fSubject> myMapping;

        SubjectIndexer()
        {
            myMapping = new ConcurrentHashMap<>();
        }

        public void put(String key, fSubject subject)
        {
            String id = key.toLowerCase();
            myMapping.putIfAbsent(id, subject);
        }

        public fSubject lookup(String key)
        {
            String id = key.toLowerCase();
            return myMapping.get(id);
        }

        public void remove(String key)
        {
            String id = key.toLowerCase();
            myMapping.remove(id);
        }

        @Override
        public String toString()
        {
            StringBuilder builder = new StringBuilder();
            for (fSubject subId : myMapping.values())
            {
                builder.append(subId.toString());
            }
            return builder.toString();
        }
    }

    /**
     * Case-insensitive index of nested groups; unlike SubjectIndexer, put replaces an existing
     * entry.
     */
    private final static class GroupIndexer
    {
        private final ConcurrentMap<String, fAclGroup> myMapping;

        GroupIndexer()
        {
            myMapping = new ConcurrentHashMap<>();
        }

        public void put(String key, fAclGroup g)
        {
            String id = key.toLowerCase();
            myMapping.put(id, g);
        }

        public fAclGroup lookup(String key)
        {
            String id = key.toLowerCase();
            return myMapping.get(id);
        }

        public void remove(String key)
        {
            String id = key.toLowerCase();
            myMapping.remove(id);
        }

        @Override
        public String toString()
        {
            StringBuilder builder = new StringBuilder();
            for (fAclGroup subId : myMapping.values())
            {
                builder.append(subId.toString());
            }
            return builder.toString();
        }
    }
}
