/*
 * Holds JVM-specific helpers as static singletons, each starting as a built-in default and
 * replaced by a class loaded by reflection from a package named after the reported JVM version.
 * The static initialiser tries the URL helper, URL handler factory, SSL context factory and thread
 * waiter, each on its own so one failure does not block the rest. Buffer management and file
 * support are looked up lazily on access, and the HTTP settings factory is looked up at most once.
 * Socket creation and server driver selection delegate to a shared fDefaultSocketHelper.
 */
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
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;

import javax.net.ssl.SSLSocketFactory;

/**
 * Static entry point for JVM-version-specific helpers. Implementations are found by reflection
 * under com.zalvavio.foundation.drivers.jdk.<version>, with built-in defaults as fallback.
 */
public class fJDKHelper extends fJDKHelperBase
{
   public static long sNanoMultiplier = 1000000;
   
   /**
    * Returns the default waiter unless class initialisation loaded a version-specific one.
    */
   public static fThreadWait getThreadWaiter()
   {
     return myThreadWait;
   }
   
   public static void park(long aTimeInNanos)
   {
     myThreadWait.park(aTimeInNanos);
   }
   
   private static fURLHandlerFactory myURLHandlerFactory = new fDefaultHandlerFactory();
   private static final fDefaultSocketHelper mySocketHelper = new fDefaultSocketHelper();
   private static fHTTPSettingsFactory myFactory;
   private static fSSLContextFactory mySSLFactory = new fDefaultSSLContextFactory();
   /**
    * Set by loadFactory before its lookup, so a missing settings helper is searched for only once.
    */
   private static boolean hasDoneInit = false;
   private static fBufferManagement myBufferManagement = new fDefaultBufferManager();
   private static fThreadWait myThreadWait = new fDefaultThreadWait();
   private static fFileSupport myFileSupport = new fDefaultFileSupport();
   
   
   /**
    * Must stay below the field initialisers: static initialisation runs in textual order, so these
    * defaults exist first and are then replaced rather than overwriting loaded helpers.
    */
   static
   {
      setupEnvironmentInternal();
   }
   
   /**
    * 
    * Creates the URL handler for the given URL, falling back to the default
    * handler factory if the version specific one fails
    * 
    * @param aURL
    * @param aFactory
    * @return the URL handler
    * @throws IOException 
    */
   public static fURLHandler getURLHandler(URL aURL, SSLSocketFactory aFactory) throws IOException
   {
      // IOException is rethrown unchanged; any other failure from a version-specific factory
      // permanently swaps in the default factory and retries once, and the retry's own exceptions
      // propagate to the caller.
      try
      {
         return myURLHandlerFactory.getHandler(new fURL(aURL), aFactory);
      }
      catch (Throwable e)
      {
         if(e instanceof IOException)
         {
            throw (IOException)e;
         }
         if(!(myURLHandlerFactory instanceof fDefaultHandlerFactory))
         {
            myURLHandlerFactory = new fDefaultHandlerFactory();
            return myURLHandlerFactory.getHandler(new fURL(aURL), aFactory);    
         }
         // Reached only when the default factory itself failed, so there is nothing left to fall
         // back to.
         fConstants.logger.fatal(e);
         throw new IOException("Unable to create URL handler classes");
      }
      
   }

   /**
    * A null version falls back to the v1_5 package; a missing class or one not implementing
    * fCertGenerator yields null rather than an exception.
    */
   public static fCertGenerator getCertGenerator()
   {
      String tmpVersion = getVersion();
      if (tmpVersion == null)
         tmpVersion = "v1_5";
      String tmpClassName = null;
      try
      {
         tmpClassName = "com.zalvavio.foundation.drivers.jdk."+tmpVersion+".fCertGeneratorImpl";
         Object tmpObj = Class.forName(tmpClassName).getDeclaredConstructor().newInstance();
         if (!(tmpObj instanceof fCertGenerator))
            return null;
         try
         {
            fConstants.logger.info("Loading certificate generator helper for "+tmpVersion);
            return (fCertGenerator) tmpObj;
         }
         catch (Throwable e)
         {
            fConstants.logger.info("Unable to load certificate helper for JDK "+tmpVersion+", Exception follows ");
            fConstants.logger.info(e);
         }
      }
      catch (Exception e)
      {
         fConstants.logger.error("Error while loading and instantiating class "+tmpClassName);
         fConstants.logger.error(e);
      }
      return null;
   }

   /**
    * Intentionally empty; setup runs once from the static initialiser.
    */
   public static void setupEnvironment()
   {
      
   }
   
   /**
    * Each loader has its own try so one missing class does not stop the others; on failure the
    * field keeps its default.
    */
   private static void setupEnvironmentInternal()
   {
      String ver = getVersion();
      try
      {
         loadURLHelper(ver);
      }
      catch (Throwable e)
      {
         fConstants.logger.info("Unable to locate Environment Helper for JDK version "+ver+" exception follows");
         fConstants.logger.info(e);
      }
      try
      {
         loadURLFactory(ver);
      }
      catch (Throwable e)
      {
         fConstants.logger.info("Unable to locate URL Handler for JDK version "+ver+" exception follows");
         fConstants.logger.info(e);
      }
      try
      {
         loadSSLContextFactory(ver);
      }
      catch (Throwable e)
      {
         fConstants.logger.info("Unable to locate SSL Context Handler for JDK version "+ver+" exception follows");
         fConstants.logger.info(e);
      }
      try
      {
         loadDelayObject(ver);
      }
      catch (Throwable e)
      {
         fConstants.logger.info("Unable to locate Buffer Management Helper for JDK version "+ver+" exception follows");
         fConstants.logger.info(e);
      }
   }
   
   /**
    * Class lookup failures propagate to setupEnvironmentInternal, but errors inside the helper's
    * own setupEnvironment are logged here.
    */
   private static void loadURLHelper(String aJDKVersion) throws Exception
   {
      //Reflection ensures that the jar does not NEED to be part of the build path in order to operate
      Object tmpObj;
      if (aJDKVersion == null) return;
      String tmpclassname = "com.zalvavio.foundation.drivers.jdk." + aJDKVersion + ".fURLHelper";
      tmpObj = Class.forName(tmpclassname).getDeclaredConstructor().newInstance();
      if (tmpObj instanceof fInitialSetup)
      {
         try
         {
            fConstants.logger.info("Loading and executing JVM specific initialisation code for "+aJDKVersion);
            ((fInitialSetup) tmpObj).setupEnvironment();
            fConstants.logger.info("Completed JVM specific initialisation code for "+aJDKVersion);
         }
         catch (Throwable e)
         {
            fConstants.logger.info("Unable to set JDK Environment parameters for JDK "+aJDKVersion+", Exception follows ");
            fConstants.logger.info(e);
         }
      }
   }
   

   /**
    * The class name defaults to fSSLContext; the NSS crypto flag is checked last, so it wins when
    * both NSS flags are set.
    */
   private static void loadSSLContextFactory(String aJDKVersion) throws Exception
   {
      if (aJDKVersion == null)
      {
         mySSLFactory = new fDefaultSSLContextFactory();
      }
      String tmpclassname = "com.zalvavio.foundation.drivers.jdk." + aJDKVersion + ".fSSLContext";
      if(fDriverConstants.sUseNSSFIPS)
         tmpclassname = "com.zalvavio.foundation.drivers.jdk." + aJDKVersion + ".fNSSContext";
      if(fDriverConstants.sUseNSSCrypto)
         tmpclassname = "com.zalvavio.foundation.drivers.jdk." + aJDKVersion + ".fNSSSSLContext";
      // A class that is not an fSSLContextFactory throws ClassCastException before assignment,
      // leaving the previous factory in place.
      mySSLFactory = (fSSLContextFactory) Class.forName(tmpclassname).getDeclaredConstructor().newInstance();
   }
   
   
   /**
    * Replaces the waiter only when the loaded object implements fThreadWait; anything else is
    * silently ignored.
    */
   private static void loadDelayObject(String aJDKVersion) throws Exception
   {
      Object tmpObj= Class.forName("com.zalvavio.foundation.drivers.jdk." + aJDKVersion + ".fThreadWaitImpl").getDeclaredConstructor().newInstance();
      if (tmpObj instanceof fThreadWait)
      {
        myThreadWait = (fThreadWait) tmpObj;
      }
   }

   /**
    * Stores the loaded manager in the shared field, whereas loadNewBufferManager below returns a
    * separate instance to the caller.
    */
   private static void loadBufferManager(String aJDKVersion) throws Exception
   {
      myBufferManagement= (fBufferManagement) Class.forName("com.zalvavio.foundation.drivers.jdk." + aJDKVersion + ".fBufferManager").getDeclaredConstructor().newInstance();
   }
   
   private static fBufferManagement loadNewBufferManager(String aJDKVersion) throws Exception
   {
      return (fBufferManagement) Class.forName("com.zalvavio.foundation.drivers.jdk." + aJDKVersion + ".fBufferManager").getDeclaredConstructor().newInstance();
   }
   
   private static void loadURLFactory(String aJDKVersion) throws Exception
   {
      Object tmpObj;
      if (aJDKVersion == null) return;
      String tmpclassname = "com.zalvavio.foundation.drivers.jdk." + aJDKVersion + ".fURLHandlerFactory";
      tmpObj = Class.forName(tmpclassname).getDeclaredConstructor().newInstance();
      if (tmpObj instanceof fURLHandlerFactory)
      {
         myURLHandlerFactory = (fURLHandlerFactory) tmpObj;
      }
   }
   
   private static void loadFileSupport(String tmpver) throws ClassNotFoundException, InstantiationException, IllegalAccessException, NoSuchMethodException, InvocationTargetException
   {
     myFileSupport = (fFileSupport) Class.forName("com.zalvavio.foundation.drivers.jdk." + tmpver + ".fFileSupportImpl").getDeclaredConstructor().newInstance();
   }

   /**
    * While the default is still in place, every call retries the lookup and logs the failure
    * again.
    */
   private static fBufferManagement getBufferManagement()
   {
      if (myBufferManagement instanceof fDefaultBufferManager)
      {
         String ver = getVersion();
         try
         {
            loadBufferManager(ver);
         }
         catch (Throwable e)
         {
            fConstants.logger.info("Unable to locate Buffer Management Helper for JDK version "+ver+" exception follows");
            fConstants.logger.info(e);
         }
      }
      return myBufferManagement;
   }
   
   /**
    * Same lazy pattern: the version-specific class is tried on every call until one loads.
    */
   public static fFileSupport getFileSupport()
   {
     if (myFileSupport instanceof fDefaultFileSupport)
     {
       String tmpver = getVersion();
       try
       {
         loadFileSupport(tmpver);
       }
       catch (Throwable ex)
       {
         fConstants.logger.info("Unable to locate File Support Helper for JDK version "+tmpver+" exception follows");
         fConstants.logger.info(ex);
       }
     }
     
     return myFileSupport;
   }

   /**
    * Gives each caller its own version-specific instance, falling back to the shared manager if it
    * cannot be loaded.
    */
   public static fBufferManagement getNewBufferManagement()
   {
      String ver = getVersion();
      try
      {
         return loadNewBufferManager(ver);
      }
      catch (Throwable e)
      {
         fConstants.logger.info("Unable to locate Buffer Management Helper for JDK version "+ver+" exception follows");
         fConstants.logger.info(e);
         return getBufferManagement();
      }
   }
   
   /**
    * Socket setup and server driver creation pass straight through to the shared socket helper.
    */
   public static void setupSocket(Socket aNewSocket) throws IOException
   {
      mySocketHelper.setupSocket(aNewSocket);
   }
   

   public static void setupSocket(Socket aNewSocket, int aRC, int aSC) throws IOException
   {
      mySocketHelper.setupSocket(aNewSocket, aRC, aSC);
   }

   public static fServerDriver getServerDriver(String aString, fBaseDriverConfig aConfig, fAcceptHandler aHandler, fConnectionDetails.PROTOCOL_IDENTIFIER aProtoId) throws IOException
   {
      return mySocketHelper.getServerDriver(aString, aConfig, aHandler, aProtoId);
   }
   
   public static fServerDriver getSSLServerDriver(String aString, fBaseDriverConfig aConfig, fAcceptHandler aHandler, fConnectionDetails.PROTOCOL_IDENTIFIER aProtoId) throws IOException
   {
      return mySocketHelper.getSSLServerDriver(aString, aConfig, aHandler, aProtoId);
   }

   public static Socket createSocket(String aHost, int aPort) throws IOException
   {
      return mySocketHelper.createSocket(aHost, aPort);
   }
   

   /**
    * 
    * Applies the version specific URL parameters to the given connection,
    * loading the settings factory on first use.
    * 
    * @param aConnection
    */
   public static void setupURLTimeouts(HttpURLConnection aConnection, int aIncomingResponseTimeout)
   {
      // The settings helper is looked up at most once; if none is found myFactory stays null and
      // the connection is left unchanged.
      if (myFactory == null && !hasDoneInit)
      {
         loadFactory();
      }
      if (myFactory != null)
      {
         try
         {
            myFactory.setParameters(aConnection, aIncomingResponseTimeout);
         }
         catch (Throwable e)
         {
            fConstants.logger.info("Unable to set URL Parameters, Exception follows ");
            fConstants.logger.info(e);
         }
      }
   }
	
   /**
    * @return the fHTTPSettingsFactory implementation for this VM
    */
   public static fHTTPSettingsFactory getHTTPFactory()
   {
      if (myFactory == null && !hasDoneInit)
      {
         loadFactory();
      }
      return myFactory;
   }
   
   /**
    * Creates a new instance of the same fURLHelper class used by loadURLHelper, and keeps it only
    * if it implements fHTTPSettingsFactory.
    */
   private static void loadFactory()
   {
      hasDoneInit = true;
      String tmpver = getVersion();
      try
      {
         if(tmpver != null)
         {
            Object tmpObj;
            tmpObj = Class.forName("com.zalvavio.foundation.drivers.jdk." + tmpver + ".fURLHelper").getDeclaredConstructor().newInstance();
            if (tmpObj instanceof fHTTPSettingsFactory)
            {
               fConstants.logger.info("Loaded JVM specific network helper code for "+tmpver);
               myFactory =  (fHTTPSettingsFactory)tmpObj;
            }
         }
      }
      catch (Throwable e)
      {
         fConstants.logger.info("Unable to locate URL Helper for JDK version "+tmpver+" using generic default");
      }
   }


   public static Socket getProxySocket(fProxyInfo aInfo, URL aURL) throws IOException
   {
      return fProxyConnectFactory.getProxySocket(aInfo, aURL);
   }

   /**
    * Returns the factory chosen during class initialisation, or the default if that lookup failed.
    */
   public static fSSLContextFactory getSSLContextFactory()
   {
      return mySSLFactory;
   }
}
