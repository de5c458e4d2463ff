/*
 * Defines, in one place, the names of the configuration and JVM system property keys the
 * foundation code looks up, and the defaults that go with many of them. A key constant X is paired
 * with a DEFAULT_X constant when a default exists, and callers pass both to the configuration
 * lookup, as fFileSpaceMonitoring does with DISK_USAGE_SCAN_ENABLE. Keys with no DEFAULT_ partner
 * have no fallback here. Defaults are typed unevenly: some are boolean, int or long, while others
 * hold numbers or flags as strings such as "false", "120" or "N", which the reader must parse.
 */
package com.zalvavio.foundation.utils;

/**
 * Holds only static final constants and has no methods, so it carries no state. Key strings mix
 * several spellings (upper case, camel case, dotted lower case), so lookups must use these
 * constants exactly rather than retyped literals.
 */
public class fEnvironmentProperties {
    public static final String THROW_ERROR_ON_READONLY = "ThrowErrorOnReadOnly";
    public static final boolean DEFAULT_THROW_ERROR_ON_READONLY = false;
    /**
     * Unlike the other constants, this one is computed when the class is loaded, from the JVM's
     * line.separator property, with "\n" used if that property is absent.
     */
    public static final String LINE_SEPARATOR = System.getProperty("line.separator", "\n");
    public static final String RNAME = "RNAME";
    public static final String LOG_FILE = "LOGFILE";
    public static final String LOG_LEVEL = "LOGLEVEL";
    /**
     * The value of this key is expected to be one of the three manager names that follow, with
     * DEFAULT_LOG_MANAGER as the fallback.
     */
    public static final String LOG_MANAGER = "LOGMANAGER";
    public static final String DEFAULT_LOG_MANAGER = "OLDMANAGER";
    public static final String DATE_LOG_MANAGER = "DATEMANAGER";
    public static final String NUMBER_LOG_MANAGER = "NUMBERMANAGER";
    public static final String ENABLE_DEBUG = "EnableDebug";
    public static final String DEFAULT_ENABLE_DEBUG = "none";
    public static final String DRIVER_SERVER_HEADER = "ServerHeader";
    public static final String DEFAULT_DRIVER_SERVER_HEADER = "my-Channels";
    public static final String CHECK_FOR_DOS = "CheckForDOS";
    public static final boolean DEFAULT_CHECK_FOR_DOS = true;
    public static final String CORE_SPIN = "CORE_SPIN";
    public static final String CORE_COUNT = "CORE_COUNT";
    public static final String SPIN_COUNT = "SPIN_COUNT";
    public static final String SPIN_WAIT = "SPIN_WAIT";
    public static final String ENABLE_BANDWIDTH_MONITORING = "EnableBandwidthMonitoring";
    /**
     * This default is the string "false" rather than a boolean, so it goes through the string form
     * of the lookup and must be parsed by the caller.
     */
    public static final String DEFAULT_ENABLE_BANDWIDTH_MONITORING = "false";
    public static final String HTTP_KEEPALIVE_TIMEOUT = "HTTPKeepAliveTimeout";
    /**
     * The timeout default is held as the string "120" and must be converted to a number by whoever
     * reads it.
     */
    public static final String DEFAULT_HTTP_KEEPALIVE_TIMEOUT = "120";
    public static final String HTTP_HEADERSIZE = "HTTPHeaderSize";
    public static final String SSL_PROTOCOLS = "SSLProtocols";
    /**
     * The default is a single comma-separated string of protocol names, which the reader has to
     * split on commas.
     */
    public static final String DEFAULT_SSL_PROTOCOLS = "TLSv1,TLSv1.1,TLSv1.2";
    public static final String MAX_FILE_SIZE = "MaxFileSize";
    public static final String MAX_MEM_SIZE = "MaxMemSize";
    public static final String OFF_HEAP_PAGING = "OffHeapPaging";
    public static final boolean DEFAULT_OFF_HEAP_PAGING = true;
    public static final String PERSISTENT_CACHE_SIZE = "CACHE_SIZE";
    public static final int DEFAULT_PERSISTENT_CACHE_SIZE = 10000;
    /**
     * This key is the standard JVM system property for the current account name, and
     * DEFAULT_USER_NAME supplies "anonymous" when it is unset.
     */
    public static final String USER_NAME = "user.name";
    public static final String DEFAULT_USER_NAME = "anonymous";
    public static final String SECURITY_FILE = "SECURITYFILE";
    /**
     * The authentication and directory flags in this group default to the single letters "N" or
     * "Y", not booleans, so readers compare strings.
     */
    public static final String NIRVANA_AUTH_ENABLED = "Nirvana.auth.enabled";
    public static final String DEFAULT_NIRVANA_AUTH_ENABLED = "N";
    public static final String NIRVANA_AUTH_MANDATORY = "Nirvana.auth.mandatory";
    public static final String DEFAULT_NIRVANA_AUTH_MANDATORY = "N";
    public static final String NIRVANA_DIRECTORY_BIND = "Nirvana.directory.bind";
    public static final String DEFAULT_NIRVANA_DIRECTORY_BIND = "N";
    public static final String NIRVANA_AUTH_SAGREPO_PATH = "Nirvana.auth.sagrepo.path";
    public static final String DEFAULT_NIRVANA_AUTH_SAGREPO_PATH = "./users.txt";
    public static final String NIRVANA_AUTH_SAGREPO_HASH = "Nirvana.auth.sagrepo.hash";
    public static final String NIRVANA_AUTH_SAGREPO_COMMENT = "Nirvana.auth.sagrepo.comment";
    public static final String DEFAULT_NIRVANA_AUTH_SAGREPO_COMMENT = "*";
    public static final String NIRVANA_AUTH_SAGREPO_RECTYPE_USER = "Nirvana.auth.sagrepo.rectype.user";
    public static final String DEFAULT_NIRVANA_AUTH_SAGREPO_RECTYPE_USER = "user";
    public static final String NIRVANA_AUTH_SAGREPO_SALT = "Nirvana.auth.sagrepo.salt";
    public static final String DEFAULT_NIRVANA_AUTH_SAGREPO_SALT = "$6a$";
    public static final String NIRVANA_AUTH_SERVER_JAASCOMPAT = "Nirvana.auth.server.jaascompat";
    public static final String DEFAULT_NIRVANA_AUTH_SERVER_JAASCOMPAT = "Y";
    public static final String NIRVANA_AUTH_PERMIT_ALTUSER = "Nirvana.auth.permit_altuser";
    public static final String DEFAULT_NIRVANA_AUTH_PERMIT_ALTUSER = "N";
    public static final String NIRVANA_AUTH_JAAS_KEY = "Nirvana.auth.server.jaaskey";
    public static final String NIRVANA_AUTH_EXEMPT_USERS = "Nirvana.auth.exempt";
    public static final String NIRVANA_SASL_DIGESTMD5_REALM = "Nirvana.sasl.digestmd5.realm";
    public static final String DEFAULT_NIRVANA_SASL_DIGESTMD5_REALM = "UMREALM_DMD5";
    public static final String NIRVANA_PASSWORD_CHARSET = "Nirvana.password.charset";
    public static final String DEFAULT_NIRVANA_PASSWORD_CHARSET = "UTF-8";
    public static final String NIRVANA_LDAP_PROVIDER = "Nirvana.ldap.provider";
    /**
     * The LDAP provider default is the fully qualified name of the JDK's JNDI LDAP context
     * factory, stored as a string so that it is loaded only by name at run time.
     */
    public static final String DEFAULT_NIRVANA_LDAP_PROVIDER = "com.sun.jndi.ldap.LdapCtxFactory";
    public static final String NIRVANA_LDAP_AUTHTYPE = "Nirvana.ldap.authtype";
    public static final String DEFAULT_NIRVANA_LDAP_AUTHTYPE = "simple";
    public static final String NIRVANA_LDAP_ADMIN_USERNAME = "Nirvana.ldap.admin.username";
    public static final String NIRVANA_LDAP_ADMIN_PASSWORD = "Nirvana.ldap.admin.password";
    public static final String NIRVANA_LDAP_DNCACHE_AGE = "Nirvana.ldap.dncache.age";
    /**
     * This default is a long, unlike the string defaults around it, so it suits a numeric lookup
     * directly.
     */
    public static final long DEFAULT_NIRVANA_LDAP_DNCACHE_AGE = 60L;
    public static final String NIRVANA_LDAP_SEARCHCONTROL = "Nirvana.ldap.searchcontrol";
    public static final String DEFAULT_NIRVANA_LDAP_SEARCHCONTROL = "Y";
    public static final String NIRVANA_LDAP_ESCAPES = "Nirvana.ldap.escapes";
    public static final String NIRVANA_LDAP_CNXPOOL = "Nirvana.ldap.cnxpool";
    public static final String DEFAULT_NIRVANA_LDAP_CNXPOOL = "Y";
    public static final String NIRVANA_LDAP_NAMEDELIM = "Nirvana.ldap.namedelim";
    /**
     * The default delimiter for LDAP names is the single character "%".
     */
    public static final String DEFAULT_NIRVANA_LDAP_NAMEDELIM = "%";
    public static final String NIRVANA_LDAP_ATTR_USERNAME = "Nirvana.ldap.attribute.username";
    public static final String DEFAULT_NIRVANA_LDAP_ATTR_USERNAME = "cn";
    public static final String NIRVANA_LDAP_ATTR_PASSWD = "Nirvana.ldap.attribute.password";
    public static final String DEFAULT_NIRVANA_LDAP_ATTR_PASSWD = "userPassword";
    public static final String NIRVANA_LDAP_SEARCHEXPR_USERNAME = "Nirvana.ldap.search.username";
    public static final String NIRVANA_LDAP_ROOTCREDS = "Nirvana.ldap.rootcreds";
    public static final String NIRVANA_LDAP_BINDATTRIBUTE = "Nirvana.ldap.bindattribute";
    public static final String NIRVANA_LDAP_SUFFIX = "Nirvana.ldap.suffix";
    public static final String NIRVANA_LDAP_URL = "Nirvana.ldap.url";
    public static final String USERNAME_PARAMETER_NAME = "USERNAME_PARAMETER_NAME";
    public static final String DEFAULT_USERNAME_PARAMETER_NAME = "login";
    public static final String PASSWORD_PARAMETER_NAME = "PASSWORD_PARAMETER_NAME";
    public static final String DEFAULT_PASSWORD_PARAMETER_NAME = "password";
    public static final String COOKIE_NAME = "COOKIE_NAME";
    public static final String DEFAULT_COOKIE_NAME = "mcsessionid";
    public static final String IMPLEMENTATION_CLASS = "IMPLEMENTATION_CLASS";
    /**
     * The default is a class name held as a string, so this file has no compile-time dependency on
     * that class; it is resolved wherever the value is loaded.
     */
    public static final String DEFAULT_IMPLEMENTATION_CLASS = "com.zallador.num.install.NUMInstanceManager";
    public static final String BASE_DIR = "BASEDIR";
    public static final String DATA_DIR = "DATADIR";
    public static final String DEBUG_CONFIG_FILE = "DEBUGCONFIGFILE";
    public static final String ENABLE_IFRAME_NOCATCH = "EnableIframeNoCatch";
    public static final boolean DEFAULT_ENABLE_IFRAME_NOCATCH = false;
    public static final String FOLLOW_REDIRECTS = "FOLLOW_REDIRECTS";
    public static final String HAUTH = "HAUTH";
    public static final String HPROXY = "HPROXY";
    public static final String LICENCE_DIR = "LICENCE_DIR";
    public static final String LOGHISTORY = "LOGHISTORY";
    public static final String LOCKSPINLOOP = "LockSpinLoop";
    /**
     * The three SASL client keys that follow are related, and only enablePrehash has a default
     * here, which is the boolean false.
     */
    public static final String NIRVANA_SASL_CLIENT_MECHANISM = "Nirvana.sasl.client.mechanism";


    public static final String NIRVANA_SASL_CLIENT_ENABLEPREHASH = "Nirvana.sasl.client.enablePrehash";


    public static final boolean DEFAULT_NIRVANA_SASL_CLIENT_ENABLEPREHASH = false;


    public static final String NIRVANA_SASL_CLIENT_PREHASHTYPE = "Nirvana.sasl.client.prehashtype";
    public static final String SERVER_DIR = "SERVERDIR";
    public static final String SELECTOR_WAIT = "SelectorWait";
    /**
     * This default is an int, 60000, used with the SelectorWait key; the unit is set by the code
     * that reads it.
     */
    public static final int DEFAULT_SELECTOR_WAIT = 60000;
    public static final String TASK_CLEANUP = "TaskCleanup";
    /**
     * This value ends in an underscore, unlike the other keys.
     */
    public static final String ADAPTER_ = "adapter_";
    public static final String ENABLE_FIPS = "enableFIPS";
    /**
     * The keys from here to OS_VERSION are the standard JVM system property names for the proxy,
     * the Java runtime, the SSL key and trust stores, and the operating system.
     */
    public static final String HTTP_PROXY_HOST = "http.proxyHost";
    public static final String HTTP_PROXY_PORT = "http.proxyPort";
    public static final String INITIALISE = "initialise";
    public static final String INSTALL_DIR = "install_dir";
    public static final String JAVA_VENDOR = "java.vendor";
    public static final String JAVA_VENDOR_URL = "java.vendor.url";
    public static final String JAVA_VERSION = "java.version";
    public static final String JAVA_VM_VENDOR = "java.vm.vendor";
    public static final String JAVA_VM_NAME = "java.vm.name";
    public static final String JAVA_RUNTIME_VERSION = "java.runtime.version";
    public static final String JAVAX_NET_SSL_KEYSTORE = "javax.net.ssl.keyStore";
    public static final String JAVAX_NET_SSL_KEYSTORE_PASSWORD = "javax.net.ssl.keyStorePassword";
    public static final String JAVAX_NET_SSL_TRUSTSTORE = "javax.net.ssl.trustStore";
    public static final String JAVAX_NET_SSL_TRUSTSTORE_PASSWORD = "javax.net.ssl.trustStorePassword";
    public static final String OS_ARCH = "os.arch";
    public static final String OS_NAME = "os.name";
    public static final String OS_VERSION = "os.version";

    /**
     * fFileSpaceMonitoring reads this key with its boolean default of true, both when that class
     * loads and whenever enableDiskScan is called.
     */
    public static final String DISK_USAGE_SCAN_ENABLE = "DISK_USAGE_SCAN_ENABLE";
    public static final boolean DEFAULT_DISK_USAGE_SCAN_ENABLE = true;

}
