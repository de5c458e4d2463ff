package com.zalvavio.foundation.drivers.jdk;

import com.zalvavio.foundation.drivers.configuration.fBaseDriverConfig;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fDriverConstants;
import com.zalvavio.foundation.drivers.fServerDriver;
import com.zalvavio.foundation.drivers.handlers.fAcceptHandler;
import com.zalvavio.foundation.drivers.jdk.URLHandler.fDefaultHandlerFactory;
import com.zalvavio.foundation.drivers.jdk.URLHandler.fURL;
import com.zalvavio.foundation.drivers.jdk.URLHandler.fURLHandler;
import com.zalvavio.foundation.drivers.jdk.URLHandler.fURLHandlerFactory;
import com.zalvavio.foundation.drivers.proxy.fProxyConnectFactory;
import com.zalvavio.foundation.fConstants;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;

import javax.net.ssl.SSLSocketFactory;

/**
 *  Java Helper for Jdk specfic stuff
 *
 *
 */
public class fJDKHelper extends fJDKHelperBase
{
	
    /**
     * Callers get whichever waiter is current at the moment of the call, so a reference taken
     * before the JDK-specific waiter replaced the default stays pointing at the default.
     */
    public static fThreadWait getThreadWaiter()
    {
        return myThreadWait;
    }
    
    /**
     * Timeout is in nanoseconds. It goes to the waiter current at the moment of the call.
     */
    public static void park(long nanos)
    {
        myThreadWait.park(nanos);
    }
    
	/**
	 * Starts as the generic factory. The static block may swap in a JDK-specific one, and
	 * getURLHandler reverts to this type after a non-IO failure.
	 */
	private static fURLHandlerFactory myURLHandlerFactory = new fDefaultHandlerFactory();
	private static fDefaultSocketHelper mySocketHelper = new fDefaultSocketHelper();
	private static fHTTPSettingsFactory myFactory;
	private static fSSLContextFactory mySSLFactory = new fDefaultSSLContextFactory();
	/**
	 * Set only by loadFactory, so a failed factory lookup is attempted once and not on every URL
	 * call.
	 */
	private static boolean hasDoneInit;
	private static fBufferManagement myBufferManagement;
	
	public static long       sNanoMultiplier   	= 1000000;
	
	private static fThreadWait myThreadWait;
	private static fFileSupport myFileSupport;
	
	/**
	 * Every default is assigned before setupEnvironmentInternal runs, so each loader that fails
	 * leaves its working default in place.
	 */
	static
	{
		hasDoneInit = false;
		myBufferManagement = new fDefaultBufferManager();
        myThreadWait = new fDefaultThreadWait();
		myFileSupport = new fDefaultFileSupport();
		setupEnvironmentInternal();
	}
	
	/**
	 *  Returns a URL Handler
	 * @param url the URL to construct the handler for
	 * @param socketFactory a socket factory for ssl 
	 * @return a URL handler
	 * @throws IOException
	 */
	public static fURLHandler getURLHandler(URL url, SSLSocketFactory socketFactory) throws IOException
	{
		// Any IOException from the factory is passed on unchanged. Any other Throwable from a
		// JDK-specific factory makes this fall back permanently to the default factory and retry
		// once.
		try
		{
			return myURLHandlerFactory.getHandler(new fURL(url),socketFactory);
		}
		catch (Throwable e)
		{
			if ( e instanceof IOException )
			{
				throw (IOException) e;
			}
			
			// The retry with the default factory is outside this try, so a second failure
			// propagates directly and cannot loop.
			if ( ! (myURLHandlerFactory instanceof fDefaultHandlerFactory))
			{
				myURLHandlerFactory = new fDefaultHandlerFactory();
				return myURLHandlerFactory.getHandler(new fURL(url),socketFactory);
			}
			fConstants.logger.fatal(e);

            throw new IOException("Unable to create URL handler classes");

		}
	}
	/**
	 * Return the JDK specific certificate generator
	 * @return the cert generator
	 */
	public static fCertGenerator getCertGenerator()
	{
		// getVersion already substitutes a default when it cannot match the running JVM. The null
		// check below only guards that contract.
		String jdkVersion = getVersion();
		if ( jdkVersion == null )
		{
			jdkVersion = "v1_5";
		}
		
		String className = null;
		try
		{
			className = "com.zalvavio.foundation.drivers.jdk." + jdkVersion + ".fCertGeneratorImpl";

			// Class.forName throws ClassNotFoundException rather than returning null, so a missing
			// package reaches the outer catch and the method returns null.
			Class< ? > environmentHelper = Class.forName(className);
			if ( environmentHelper == null )
			{
		        fConstants.logger.log("Unable to locate Environment Helper for JDK version " + jdkVersion);
				return null;
			}
			
			// only do this if its a instance of fCertGenerator
			Object instance = environmentHelper.newInstance();
			// A class of the right name that does not implement fCertGenerator is ignored silently
			// and gives null.
			if ( ! (instance instanceof fCertGenerator))
			{
				return null;
			}
			try
			{
		        fConstants.logger.info("Loading certificate generator helper for " + jdkVersion);

		        return (fCertGenerator) instance;
                
			}
			catch (Throwable e)
			{
		        fConstants.logger.info("Unable to load certificate helper for JDK " + jdkVersion + ", Exception follows ");
		        fConstants.logger.info(e);
			}
		}
		catch (Exception e)
		{
	        fConstants.logger.error("Error while loading and instantiating class " + className);
	        fConstants.logger.error(e);
		}
		return null;
	}
	
	/**
	 * Does nothing; the environment is set up when the class is initialised
	 */
	public static void setupEnvironment()
	{
	}
	
	/**
	 * Attempts to apply any settings to the system to make future socket creation have the correct settings
	 */
	private static void setupEnvironmentInternal()
	{
		String jdkVersion = getVersion();
		try
		{
			loadURLHelper(jdkVersion);
		}
		catch (Throwable e)
		{
	        fConstants.logger.info("Unable to locate Environment Helper for JDK version " + jdkVersion + " exception follows");
	        fConstants.logger.info(e);
		}
		
		try
		{
			loadURLFactory(jdkVersion);
		}
		catch (Throwable e)
		{
	        fConstants.logger.info("Unable to locate URL Handler for JDK version " + jdkVersion + " exception follows");
	        fConstants.logger.info(e);
		}

		try
		{
			loadSSLContextFactory(jdkVersion);
		}
		catch (Throwable e)
		{
	        fConstants.logger.info("Unable to locate SSL Context Handler for JDK version "+ jdkVersion + " exception follows");
	        fConstants.logger.info(e);
		}
		
		// This loads the thread waiter, not the buffer manager. The buffer manager is loaded
		// lazily in getBufferManagement.
		try
		{
			loadDelayObject(jdkVersion);
		}
		catch (Throwable e)
		{
	        fConstants.logger.info("Unable to locate Buffer Management Helper for JDK version " + jdkVersion + " exception follows");
	        fConstants.logger.info(e);
		}
		
	}

	/**
	 * Load the Environment Helper code
	 * @param jdkVersion
	 * @throws Exception 
	 */
	@SuppressWarnings("unchecked")
	private static void loadURLHelper(String jdkVersion) throws Exception
	{
		if ( jdkVersion == null )
		{
			return;
		}
		
		// Only a fURLHelper that implements fInitialSetup has its setupEnvironment run. Failures
		// inside it are logged and swallowed.
		Class< ? > environmentHelper = Class.forName("com.zalvavio.foundation.drivers.jdk." + jdkVersion + ".fURLHelper");
		if ( environmentHelper != null)
		{
			// only do this if its a instance of fInitialSetup
			Object instance = environmentHelper.newInstance();
			if ( instance instanceof fInitialSetup)
			{
				try
				{
			        fConstants.logger.info("Loading and executing JVM specific initialisation code for " + jdkVersion);
			        ( (fInitialSetup) instance).setupEnvironment();
			        fConstants.logger.info("Completed JVM specific initialisation code for " + jdkVersion); 
				}
				catch (Throwable e)
				{
			        fConstants.logger.info("Unable to set JDK Environment parameters for JDK " + jdkVersion + ", Exception follows ");
			        fConstants.logger.info(e);
				}
			}
		}
		else
		{
	        fConstants.logger.log("Unable to locate Environment Helper for JDK version " + jdkVersion);
		}
	}

	@SuppressWarnings("unchecked")
	private static void loadSSLContextFactory(String jdkVersion) throws Exception
	{
		// There is no return after the null branch, so the class name below is still built with
		// the text "null". Class.forName then throws, and the caller's catch keeps the default
		// assigned here.
		if ( jdkVersion == null)
		{
			mySSLFactory = new fDefaultSSLContextFactory();
		}
		
		String className = "com.zalvavio.foundation.drivers.jdk." + jdkVersion + ".fSSLContext";
		// When both flags are set, sUseNSSCrypto wins because it is checked last.
		if ( fDriverConstants.sUseNSSFIPS)
		{
			className = "com.zalvavio.foundation.drivers.jdk." + jdkVersion + ".fNSSContext";
		}
		if ( fDriverConstants.sUseNSSCrypto)
		{
			className = "com.zalvavio.foundation.drivers.jdk." + jdkVersion + ".fNSSSSLContext";
		}
		
		Class< ? > environmentHelper = Class.forName(className);		
		if ( environmentHelper != null)
		{
			// The cast is unchecked, so a class that does not implement fSSLContextFactory throws
			// ClassCastException. That is caught by setupEnvironmentInternal and leaves
			// mySSLFactory unchanged.
			mySSLFactory = (fSSLContextFactory) environmentHelper.newInstance();
		}
		else
		{
			mySSLFactory = new fDefaultSSLContextFactory();
		}
	}	
	
	
	/**
	 * Load the Thread Wait code
	 * @param jdkVersion
	 * @throws Exception 
	 */
	@SuppressWarnings("unchecked")
    private static void loadDelayObject(String jdkVersion) throws Exception
	{
		// There is no null guard, but getVersion never returns null, so the name always has a
		// version segment.
		Class< ? > environmentHelper = Class.forName("com.zalvavio.foundation.drivers.jdk." + jdkVersion + ".fThreadWaitImpl");
		if ( environmentHelper != null)
		{
			// only do this if its a instance of fThreadWait
			Object instance = environmentHelper.newInstance();
			if ( instance instanceof fThreadWait)
			{
					myThreadWait = (fThreadWait) instance; 
			}
		}
	}

	/**
	 * Load the Buffer Manager code
	 * @param jdkVersion
	 * @throws Exception 
	 */
	@SuppressWarnings("unchecked")
    private static void loadBufferManager(String jdkVersion) throws Exception
	{
		Class< ? > environmentHelper = Class.forName("com.zalvavio.foundation.drivers.jdk." + jdkVersion + ".fBufferManager");
		if ( environmentHelper != null)
		{
			myBufferManagement = (fBufferManagement) environmentHelper.newInstance();
		}
	}
	/**
	 * Load the Buffer Manager code
	 * @param jdkVersion
	 * @throws Exception 
	 */
	@SuppressWarnings("unchecked")
    private static fBufferManagement loadNewBufferManager(String jdkVersion) throws Exception
	{
		// Unlike loadBufferManager, this returns a fresh instance on every call and leaves the
		// shared myBufferManagement untouched.
		Class< ? > environmentHelper = Class.forName("com.zalvavio.foundation.drivers.jdk." + jdkVersion + ".fBufferManager");
		if ( environmentHelper != null)
		{
			return (fBufferManagement) environmentHelper.newInstance();
		}
		return null;
	}
	
	
	/**
	 * Load the URL Handler Factory code
	 * @param jdkVersion
	 * @throws Exception 
	 */
	@SuppressWarnings("unchecked")
	private static void loadURLFactory(String jdkVersion) throws Exception
	{
		if ( jdkVersion == null )
		{
			return;
		}
		
		Class< ? > environmentHelper = Class.forName("com.zalvavio.foundation.drivers.jdk." + jdkVersion + ".fURLHandlerFactory");
		if ( environmentHelper != null)
		{
			// only do this if its a instance of fURLHandlerFactory
			Object instance = environmentHelper.newInstance();
			if ( instance instanceof fURLHandlerFactory)
			{
					myURLHandlerFactory = (fURLHandlerFactory) instance; 
			}
		}
		else
		{
			fConstants.logger.info("Unable to locate URL Handler code for JDK version " + jdkVersion + " Using generic default");
		}
	}	
	
	
	/**
	 * Load the File Support code
	 * @param jdkVersion
	 * @throws ClassNotFoundException 
	 * @throws IllegalAccessException 
	 * @throws InstantiationException 
	 */
	@SuppressWarnings("unchecked")
	private static void loadFileSupport(String jdkVersion) throws ClassNotFoundException, InstantiationException, IllegalAccessException
	{
		Class< ? > environmentHelper;
		environmentHelper = Class.forName("com.zalvavio.foundation.drivers.jdk." + jdkVersion + ".fFileSupportImpl");
		if ( environmentHelper != null)
		{
			myFileSupport = (fFileSupport) environmentHelper.newInstance();
		}
	}	
	
	/**
	 * Returns the global buffer mangement implementation
	 * @return the buffer mangement implementation
	 */
	private static fBufferManagement getBufferManagement()
	{
		// Loading is attempted lazily and only while the default is still in place. After a failed
		// load it is retried on every call.
		if ( myBufferManagement instanceof fDefaultBufferManager)
		{
			String jdkVersion = getVersion();
			try
			{
				loadBufferManager(jdkVersion);
			}
			catch (Throwable e)
			{
		        fConstants.logger.info("Unable to locate Buffer Management Helper for JDK version " + jdkVersion + " exception follows");
		        fConstants.logger.info(e);
			}
		}
		return myBufferManagement;
	}
	
	/**
	 * Returns the global File Support implementation
	 * @return the File Support implementation
	 */
	public static fFileSupport getFileSupport()
	{
		// Same lazy pattern as buffer management: the JDK-specific load is retried on each call
		// until it succeeds.
		if ( myFileSupport instanceof fDefaultFileSupport)
		{
			String jdkVersion = getVersion();
			try
			{
				loadFileSupport(jdkVersion);
			}
			catch (Throwable e)
			{
		        fConstants.logger.info("Unable to locate File Support Helper for JDK version " + jdkVersion + " exception follows");
		        fConstants.logger.info(e);
			}
		}
		return myFileSupport;
	}
	
	public static fBufferManagement getNewBufferManagement()
	{
		String jdkVersion = getVersion();
		try
		{
			// Each call tries for a private instance first. If that fails, it falls back to the
			// shared, possibly lazily loaded, manager.
			fBufferManagement buffer = loadNewBufferManager(jdkVersion);
			if ( buffer != null)
			{
				return buffer;
			}
		}
		catch (Throwable e)
		{
	        fConstants.logger.info("Unable to locate Buffer Management Helper for JDK version " + jdkVersion + " exception follows");
	        fConstants.logger.info(e);
		}
		return getBufferManagement();
	}
		
	/**
	 * Sets up /tuning a socket in site
	 * @param socket the socket to apply the settings to
	 * @throws IOException
	 */
	public static void setupSocket(Socket socket) throws IOException
	{
		mySocketHelper.setupSocket(socket);
	}	
	
	/**
	 * Sets up /tuning a socket
	 * @param socket the socket to apply the settings to
	 * @param inBufferSize set the inbound buffer size
	 * @param outBufferSize set the outbound buffer size
	 * @throws IOException
	 */
	public static void setupSocket(Socket socket, int inBufferSize, int outBufferSize) throws IOException
	{
		mySocketHelper.setupSocket(socket, inBufferSize, outBufferSize);
	}	
	

	public static fServerDriver getServerDriver(fBaseDriverConfig config, fAcceptHandler accept, fConnectionDetails.PROTOCOL_IDENTIFIER rnameConnection) throws IOException
	{
		return mySocketHelper.getServerDriver(config, accept, rnameConnection);
	}
	
	/**
	 * Get the ssl rnameservice from the helper
	 * @param config
	 * @param accept
	 * @param rnameConnection
	 * @return
	 * @throws IOException
	 */
	public static fServerDriver getSSLServerDriver(fBaseDriverConfig config, fAcceptHandler accept, fConnectionDetails.PROTOCOL_IDENTIFIER rnameConnection) throws IOException
	{
		return mySocketHelper.getSSLServerDriver(config, accept, rnameConnection);
	}
	
	/**
	 * Creates a non ssl socket
	 * @param host the host to connect to
	 * @param port the port
	 * @return a construct connect socket
	 * @throws IOException
	 */
	public static Socket createSocket(String host, int port) throws IOException
	{
		return mySocketHelper.createSocket(host, port);
	}
	
	
	
	/** 
	 * Set timouts on a URI connection if we can
	 */
	public static void setupURLTimeouts(HttpURLConnection con, int timeout)
	{
		// hasDoneInit limits the lookup to one attempt. Without a JDK-specific factory, timeouts
		// are silently not applied.
		if ( myFactory == null && ! hasDoneInit )
		{
			loadFactory();
		}
		
		if ( myFactory != null )
		{
			try
			{
				myFactory.setParameters(con, timeout);
			}
			catch (Throwable e)
			{
		        fConstants.logger.info("Unable to set URL Parameters, Exception follows ");
		        fConstants.logger.info(e);
			}
		}
	}

	
	/**
	 * Returns a URL HTTP Helper instance, or null if one cannot be found
	 * @return an instance to manipulate the URL settings to find the HTTP connection, null if unable to create instance because of JDK version.
	 */
	public static fHTTPSettingsFactory getHTTPFactory()
	{
		if ( myFactory == null && ! hasDoneInit )
		{
			loadFactory();
		}
		return myFactory;
	}
	
	
	/**
	 * Load the settings factory
	 */
	private static void loadFactory()
	{
		// This is set before the lookup, so an exception still counts as done and the load is
		// never retried.
		hasDoneInit = true;
		String jdkVersion = getVersion();
		try
		{
			if ( jdkVersion != null)
			{
				Class< ? > factoryClass = Class.forName("com.zalvavio.foundation.drivers.jdk." + jdkVersion + ".fURLHelper");
				if ( factoryClass != null)
				{
					Object instance = factoryClass.newInstance();
					// The same fURLHelper class also serves as the fInitialSetup in loadURLHelper.
					// It is used here only if it implements fHTTPSettingsFactory.
					if ( instance instanceof fHTTPSettingsFactory)
					{
				        fConstants.logger.info("Loaded JVM specific network helper code for " + jdkVersion);
				        myFactory = (fHTTPSettingsFactory) instance;
					}
				}
		        else
		        {
			        fConstants.logger.info("Unable to locate URL Helper for JDK version " + jdkVersion);
		        }
			}
		}
		catch (Throwable e)
		{
	        fConstants.logger.info("Unable to locate URL Helper for JDK version " + jdkVersion + " using generic default");
		}
	}
	
	public static Socket getProxySocket(final fProxyInfo proxyDetails, final URL url) throws IOException
	{
		return fProxyConnectFactory.getProxySocket(proxyDetails, url);
	}
	
	/**
	 * Return the SSL Context Factory
	 * @return the ssl context factory
	 */
	public static fSSLContextFactory getSSLContextFactory()
	{
		return mySSLFactory;
	}
	
}
