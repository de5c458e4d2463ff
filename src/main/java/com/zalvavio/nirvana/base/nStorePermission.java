package com.zalvavio.nirvana.base;

/**
 * Permission object which allows flexible creation of permissions
 *
 */
public class nStorePermission {

    private static final String INVALID_FIELD_MESSAGE_FORMAT = "Invalid %s, must be non-empty.";
    private static final String PERMISSION_FORMAT = "%s@%s:%d";
    private static final String SUBJECT_FORMAT = "%s@%s";
    private static final String GROUP = "group";
    private static final String USER = "user";
    private static final String HOST = "host";
    private static final String SUBJECT = "subject";

    private String user;
    private String host;
    private long permissionMask;
    private boolean isGroup;

    /**
     * Constructor
     *
     * @param subject subject who the privileges are assigned to, can be a user defined as user@host or a group (if isGroup is set)
     * @param permissionMask permission mask
     * @param isGroup flag which indicates whether the subject is a group or not
     * @throws nIllegalArgumentException if invalid input is provided
     */
    public nStorePermission(String subject, long permissionMask, boolean isGroup)
            throws nIllegalArgumentException {
        // Validation is always on here, so a malformed or empty subject or a non-positive mask is
        // rejected with nIllegalArgumentException.
        this(subject, permissionMask, isGroup, true);
    }

    /**
     * Constructor
     *
     * @param subject subject who the privileges are assigned to, can be a user defined as user@host or a group (if isGroup is set)
     * @param permissionMask permission mask
     * @param isGroup flag which indicates whether the subject is a group or not
     * @param validate indicates whether the provided data should be validated
     * @throws nIllegalArgumentException if invalid input is provided
     */
    public nStorePermission(String subject, long permissionMask, boolean isGroup, boolean validate)
            throws nIllegalArgumentException {

        // With validate false nothing is checked; a null non-group subject then fails at split
        // with a NullPointerException, and a subject without "@" fails at userHost[1] with an
        // index error.
        if (validate) {
            validateMask(permissionMask);
        }
        if (isGroup) {
            if (validate) {
                // Group names are stored as given, without lowercasing, and host stays null.
                validateNonEmpty(subject, GROUP);
            }
            this.user = subject;
        } else {
            if (validate) {
                validateSubjectFormat(subject);
            }
            // Splitting on "@" drops trailing empty parts, so "bob@" yields one element, while
            // "a@b@c" yields three and is rejected only when validating.
            String[] userHost = subject.split("@");
            if (userHost.length != 2 && validate) {
                throw new nIllegalArgumentException("Illegal subject. User or host component is missing. Must be " + USER + "@" + HOST +".");
            }
            if (validate) {
                validateUserHost(userHost[0], userHost[1]);
            }
            // User and host are lowercased so equals and hashCode treat "Bob@Host" and "bob@host"
            // as the same subject.
            this.user = userHost[0].toLowerCase();
            this.host = userHost[1].toLowerCase();
        }
        this.isGroup = isGroup;
        this.permissionMask = permissionMask;
    }

    /**
     * This form always validates, always builds a user (never a group) permission, and leaves
     * isGroup false.
     */
    public nStorePermission(String user, String host, long permissionMask)
            throws nIllegalArgumentException {

        validateMask(permissionMask);
        validateUserHost(user, host);
        this.user = user.toLowerCase();
        this.host = host.toLowerCase();
        this.permissionMask = permissionMask;
    }

    /**
     * Returns whether the permission is for a groups or a specific user.
     *
     * @return boolean flag indicating group or user
     */
    public boolean isGroup() {
        return isGroup;
    }

    /**
     * Returns the subject as a string: "user@host".
     *
     * Note: returns group name if this is a group permission.
     *
     * @return the subject
     */
    public String getSubject() {
        return isGroup ? user : String.format(SUBJECT_FORMAT, user, host);
    }

    /**
     * Returns the name component of the permission.
     * If the permission is a group, it is the group name - if not it is the user.
     *
     * @return group or user name.
     */
    public String getName() {
        return this.user;
    }

    /**
     * Returns the host component of the permission.
     * Host is always set to null if the permission is a group.
     *
     * @return host
     */
    public String getHost() {
        return host;
    }

    /**
     * Returns the permission mask associated with this permission.
     *
     * @return the permission mask
     */
    public long getPermissions() {
        return permissionMask;
    }

    /**
     * Returns true if the permission is set to allow "CREATE" and "DELETE" on the store.
     *
     * @return can manage the store
     */
    public boolean canManage() {
        // Managing needs both bit 0 and bit 1; a mask of 1 or 2 alone gives false, a mask of 3
        // gives true.
        return checkBit(0) && checkBit(1);
    }

    /**
     * Returns true if the permission is set to allow "PURGE" on the store.
     *
     * @return can purge events in the store
     */
    public boolean canPurge() {
        return checkBit(7);
    }

    /**
     * Returns true if the permission is set to allow "GET_LAST_EID" on the store.
     *
     * @return can get the last event id of the store.
     */
    public boolean canGetLastEventId() {
        return checkBit(9);
    }

    /**
     * Returns true if the permission is set to allow "WRITE" on the store.
     *
     * @return can write to the store.
     */
    public boolean canWrite() {
        return checkBit(5);
    }

    /**
     * Returns true if the permission is set to allow "READ" on the store.
     *
     * @return can read from the store.
     */
    public boolean canRead() {
        return checkBit(6);
    }

    /**
     * Returns true if the permission is set to allow "POP" on the store.
     *
     * @return can pop from the store.
     */
    public boolean canPop() {
        return checkBit(10);
    }

    /**
     * Returns true if the permission is set to allow named subscriptions on the store.
     *
     * @return can use named subscriptions on the store.
     */
    public boolean canUseNamedSubscription() {
        return checkBit(11);
    }

    /**
     * Returns true if the permission is set to allow "ALL_ACCESS" on the store.
     *
     * @return has full access privileges on the store
     */
    public boolean hasFullPrivileges() {
        return checkBit(3);
    }

    @Override
    public String toString() {
       // For a group permission host is null, so a group named "ops" with mask 8 prints
       // "ops@null:8".
       return String.format(PERMISSION_FORMAT, user, host, permissionMask);
    }

    private void validateSubjectFormat(String subject) throws nIllegalArgumentException {

        validateNonEmpty(subject, SUBJECT);
        if (!subject.contains("@")) {
            throw new nIllegalArgumentException("Malformed subject. Must be " + USER + "@" + HOST +".");
        }
    }

    private boolean checkBit(int idx) {
        // The shift is done in int, so only indices 0 to 30 test the intended bit of the long
        // mask; bits 32 and above are never examined.
        return (this.permissionMask & (1 << idx)) != 0;
    }

    private void validateUserHost(String user, String host) throws nIllegalArgumentException {
        validateNonEmpty(user, USER);
        validateNonEmpty(host, HOST);
    }

    private void validateNonEmpty(String field, String fieldName) throws nIllegalArgumentException {
        if (field == null || field.trim().isEmpty()) {
            throw new nIllegalArgumentException(String.format(INVALID_FIELD_MESSAGE_FORMAT,
                    fieldName));
        }
    }

    private void validateMask(long permissionMask) throws nIllegalArgumentException {

        // Only zero and negative masks are rejected; any positive value passes, including ones
        // with bits no accessor reads.
        if (permissionMask <= 0) {
            throw new nIllegalArgumentException("Provide a valid privilege mask."
                    + " The mask must be a positive number.");
        }
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }
        // isGroup takes no part in equality, so a group and a user with the same name, null host
        // and mask compare equal.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        nStorePermission that = (nStorePermission) o;

        if (permissionMask != that.permissionMask) {
            return false;
        }
        if (user != null ? !user.equals(that.user) : that.user != null) {
            return false;
        }
        return host != null ? host.equals(that.host) : that.host == null;

    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals so equal permissions hash alike.
        int result = user != null ? user.hashCode() : 0;
        result = 31 * result + (host != null ? host.hashCode() : 0);
        result = 31 * result + (int) (permissionMask ^ (permissionMask >>> 32));
        return result;
    }
}
