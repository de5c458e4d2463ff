/*
 * Keeps the process-wide security identities in one eagerly created instance. These are the admin
 * subjects read from a security file when the class loads, the default super users built on first
 * use, and the shared everyone user and group. Each super user pairs the user.name property with
 * one local host name, while the admin list is fixed once loaded.
 */
package com.zalvavio.foundation.security;

import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.foundation.utils.fReverseDNSUtility;
import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class fSecurityManager {
   private static final String sDefaultUsername = "anonymous";

   /**
    * Created at class load, so loadAdmins runs then and the file is read only once.
    */
   private static final fSecurityManager myInstance = new fSecurityManager();

   private final Vector<fSubject> msAdmins;

   private fSubject msEveryoneUser;

   private volatile List<fSubject> msDefaultSuperUser;

   private fAclGroup everyoneGroup;

   public static fSecurityManager getInstance() {
      return myInstance;
   }

   private fSecurityManager() {
      msAdmins = loadAdmins();
   }

   public void init() {
      getSuperUsers();
   }

   /**
    * Takes the first local host's subject; with no local hosts the list is empty and get(0) throws
    * IndexOutOfBoundsException.
    */
   public fSubject getDefaultSuperUser() {
      return getSuperUsers().get(0);
   }

   private final Object suLock = new Object();

   /**
    * Double-checked locking: the volatile field is assigned only after the whole list is built, so
    * readers never see a partial list. For user bob and hosts h1 and h2 the list holds bob@h1 then
    * bob@h2.
    */
   List<fSubject> getSuperUsers() {
      if (msDefaultSuperUser == null) {
         synchronized (suLock) {
            if (msDefaultSuperUser == null) {
               List<fSubject> localMsDefaultSuperUser = new LinkedList<>();
               String defaultUsername = fSystemConfiguration.getProperty("user.name", sDefaultUsername);
               // A blank user.name such as "  " falls back to anonymous.
               if (!defaultUsername.equals(sDefaultUsername) && defaultUsername.trim().length() == 0) {
                  defaultUsername = sDefaultUsername;
               }

               for (String host : fReverseDNSUtility.getLocalHosts()) {
                  Vector<fPrincipal> principals = new Vector<>();
                  principals.add(new fPrincipal(defaultUsername + "@" + host));
                  localMsDefaultSuperUser.add(new fSubject(principals));
               }
               msDefaultSuperUser = localMsDefaultSuperUser;
            }
         }

      }
      return msDefaultSuperUser;
   }

   public fSubject getEveryoneUser() {
      if (msEveryoneUser == null) {
         Vector<fPrincipal> principals = new Vector<>();
         principals.add(new fPrincipal("*@*"));
         msEveryoneUser = new fSubject(principals);
      }
      return msEveryoneUser;
   }

   public Vector<fSubject> getAdmins() {
      return msAdmins;
   }

   /**
    * Each trimmed line that is non-empty and does not start with '#' becomes a one-principal
    * subject, lowercased by fPrincipal. Read errors are logged and the entries read so far are
    * kept; a failed close is only logged at info level.
    */
   private static Vector<fSubject> loadAdmins() {
      Vector<fSubject> admins = new Vector<>();
      // The SECURITYFILE property overrides the environment's default location; a null name or a
      // missing file gives an empty list.
      String fileName = fSystemConfiguration.getProperty("SECURITYFILE", fEnvironment.getSecurityFileLocation());
      if (fileName != null) {
         File adminFile = new File(fileName);
         if (fFile.exists(adminFile)) {
            BufferedReader r = null;
            try {
               FileReader fr = new FileReader(adminFile);
               r = new BufferedReader(fr);
               String line;
               while ((line = r.readLine()) != null) {
                  line = line.trim();
                  if (line.length() > 0 && line.charAt(0) != '#') {
                     Vector<fPrincipal> prin = new Vector<>();
                     prin.add(new fPrincipal(line));
                     fSubject adminEntry = new fSubject(prin);
                     admins.add(adminEntry);
                  }
               }
            } catch (Exception e) {
               fConstants.logger.error(e);
            } finally {
               try {
                  if (r != null) {
                     r.close();
                  }
               } catch (Exception ex) {
                  fConstants.logger.info("close failed on " + fileName + " - " + ex);
               }
            }
         }
      }
      return admins;
   }

   public fAclGroup getEveryoneGroup() {
      if (everyoneGroup == null) {
         ArrayList<fSubject> everyone = new ArrayList<fSubject>();
         // The single member is the subject "*@*", the same principal name that getEveryoneUser
         // uses.
         everyone.add(new fSubject("*", "*"));
         everyoneGroup = new fAclGroup("Everyone", everyone);
      }
      return everyoneGroup;
   }
}
