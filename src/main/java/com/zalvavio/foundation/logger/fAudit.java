package com.zalvavio.foundation.logger;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fBaseEventFactory;
import com.zalvavio.foundation.persist.fPersistantEventManager;

import java.io.File;
import java.util.Date;
import java.util.Vector;

/**
 * The audit log
 */
public final class fAudit 
{
	//We need to.
	//Store the events through persistence to see what is happening
	//Maintain a cache for reporting purposes
	//

    public static final String[] sTypes = 
    	 {
			 "Realm", 
			 "Channel", 
			 "Queue", 
			 "", 
			 "Join", 
			 "RealmACL", 
			 "QueueACL", 
			 "ChannelACL", 
			 "", 

			 "RealmSuccess", 
			 "RealmFailure", 

			 "ChannelSuccess", 
			 "ChannelFailure", 

			 "QueueSuccess", 
			 "QueueFailure", 

			 "", 
			 "", 

			 "JoinSuccess", 
			 "JoinFailure",
			 
			 "Interface",
			 "SecurityGroup",
			 "SecurityGroupMember"
   		 };
   
   public static final String[] sOperations = 
   			{ 
			    "Create",
			    "Delete",
			    "Modify",
			    "Access",
			    "Start",
			    "Stop",
			    "Add",
			    "Remove",
			    "ServerRemove"
   			};

   /**
    * Each type constant is both an index into sTypes and a bit position in the audit mask. The
    * larger steps skip the blank sTypes entries, e.g. sJoin is 4 because entry 3 is empty.
    */
   public static final int sRealm = 0;
   public static final int sChannel = sRealm + 1;
   public static final int sQueue = sChannel + 1;
   public static final int sJoin = sQueue + 2;
   public static final int sRealmACL = sJoin + 1;
   public static final int sQueueACL = sRealmACL + 1;
   public static final int sChanACL = sQueueACL + 1;

   public static final int sRealmSuccess = sChanACL + 2;
   public static final int sRealmFailure = sRealmSuccess + 1;

   public static final int sChannelSuccess = sRealmFailure + 1;
   public static final int sChannelFailure = sChannelSuccess + 1;

   public static final int sQueueSuccess = sChannelFailure + 1;
   public static final int sQueueFailure = sQueueSuccess + 1;
  
   /**
    * The step of 3 skips the two blank entries at 15 and 16, so sJoinSuccess is 17 and
    * sGroupMembers is 21, the last entry of sTypes.
    */
   public static final int sJoinSuccess = sQueueFailure + 3;
   public static final int sJoinFailure = sJoinSuccess + 1;
   
   public static final int sInterface = sJoinFailure + 1;
   public static final int sGroup = sInterface + 1;
   public static final int sGroupMembers = sGroup + 1;

   
   /**
    * Operation constants index sOperations, 0 to 8, so a new constant needs a matching name there.
    */
   public static final int sCreate = 0;
   public static final int sDelete = sCreate + 1;
   public static final int sModify = sDelete + 1;
   public static final int sAccess = sModify + 1;
   public static final int sStart = sAccess + 1;
   public static final int sStop = sStart + 1;  
   public static final int sAdd = sStop + 1;
   public static final int sRemove = sAdd + 1;
   public static final int sServerRemove = sRemove + 1;


  //Field Headers 
  private static final byte[] TS = "TS".getBytes();
  private static final byte[] TSB = "TSB".getBytes();
   private static final byte[] SUB = "SUB".getBytes();
   private static final byte[] OBJ = "OBJ".getBytes();
   private static final byte[] TYPE = "TYPE".getBytes();
   private static final byte[] OP = "OP".getBytes();
  private static final byte[] OLD = "OLD".getBytes();
  private static final byte[] NEW = "NEW".getBytes();

  private fPersistantEventManager eventMgr = null;
  private fBaseEventFactory factory = null;

  /**
   * Listeners are called synchronously from audit, in the order they were added.
   */
  private final Vector myListeners = new Vector();
  
  //Caching events
  private final fBaseEvent[] myHistory = new fBaseEvent[20];
  private int myHistoryIdx = 0;
  private int myHistorySize = 0;
  private int myCacheClearedCount = 0;
  
  //Maximum number of entries to store before rolling over
  private static int sMyMaxAuditEntries = 100000;
  
  //What to audit
  private int myAuditMask = -1;
  
  
  
  /**
   * Sets the maximum audit entries before rollover
   * 
   * @param aValue the number of entries
   */
  public static void setMaxAuditEntries(int aValue)
  {
	  // This is static, so it applies to the shared instance. It is checked after every audited
	  // event, not when it is set.
	  fAudit.sMyMaxAuditEntries = aValue;
  }
  
  /**
   * Gets the number of entries stored before rollover
   * 
   * @return the number of entries stored
   */
  public static int getMaxAuditEntries()
  {
	  return sMyMaxAuditEntries;
  }
  
  /**
   * Adds an Audit listener to this audit
   * 
   * @param aListener the listener to add
   */
  public final synchronized void addListener(fAuditListener aListener)
  {
	  myListeners.addElement(aListener);
  }
  
  /**
   * Removes an Audit listener to this audit
   * 
   * @param aListener the listener to remove
   */
  public final synchronized void delListener(fAuditListener aListener)
  {
	  myListeners.removeElement(aListener);
  }
  
  private int myEventType;

  /**
   * Sets the output
   * 
   * @param aManager the event manager to use
   * @param aFactory the event factory to use
   * @param aType the type of event to store
   * @param aFileName the file to store events in
   */
  public static void setOut(fPersistantEventManager aManager, fBaseEventFactory aFactory, int aType, String aFileName) 
  {
		// auditMaintenance builds its file names from this static field, so it is set before the
		// shared instance is created.
		fAudit.myFileName = aFileName;
      // Only the first call creates the shared instance. Later calls just replace its persistence
      // settings.
      if(log == null) log = new fAudit(myFileName);
      log.setPersistence(aManager, aFactory, aType);
  }

  /**
   * Stops the audit and closes down
   */
  public static void stop()
  {
	  // log is null until setOut or an audit call has created it.
	  log.close();
  }

  private void close()
  {
	  eventMgr.close();
  }

  
  private void setPersistence(fPersistantEventManager aManager, fBaseEventFactory aFactory, int aEventType)
  {
	  eventMgr = aManager;
	  factory = aFactory;
	  myEventType = aEventType;
  }
  
  /**
   * Set the auditing mask
   * 
   * @param aMask the audit mask 
   */
  public final void setAuditMap(int aMask)
  {
	  // Bit n enables type n, e.g. 1 << sChannel, and the initial -1 sets every bit so all types
	  // are audited. Types must stay below 32, because Java uses only the low five bits of a shift
	  // count.
	  myAuditMask = aMask;
  }
  
  /**
   * Returns the current audit mask
   * 
   * @return the current mask
   */
  public final int getAuditMap()
  {
	  return myAuditMask;
  }
  
  /**
   * Audits an event
   * 
   * @param aSubject the subject of the audit
   * @param aObject the object of the audit
   * @param aType the audit type
   * @param aOperation the audit operation
   */
  public final synchronized void audit(String aSubject, String aObject, int aType, int aOperation)  
  {
	  //Are we allowing this to be audited 
	  
	  if ((myAuditMask & (1 << (aType))) == 0) return;
	  
  try
  {
		// TS is a shared string that is refreshed only after more than 1000 fTimer ticks have
		// passed, so events close together share it. TSB holds the exact millisecond time.
		if((sLastDateChg + 1000) < fTimer.getTicks())
		{
			sLastDateChg = fTimer.getTicks();
			sDateStr = new Date().toString();
		}
		//Create the event and store it
      if(log == null)
      {
			// The shared instance is created here on first use. The event below still goes through
			// this instance's factory and eventMgr, which setOut must already have set.
			myFileName = "audit.mem";
			log = new fAudit(myFileName);
      }
      
      fEventDictionary tDic = new fEventDictionary();
      tDic.put(TS, sDateStr);
      tDic.put(TSB, System.currentTimeMillis());
      
      tDic.put(SUB, aSubject);
      tDic.put(OBJ, aObject);
      tDic.put(TYPE, aType);
      tDic.put(OP, aOperation);
      fBaseEvent newEV = factory.getEvent(myEventType);
      newEV.setDictionary(tDic);
      // Key allocation is serialised on the eventMgr monitor, which is the same monitor
      // replayAudit holds while it reads.
      synchronized (eventMgr)
      {
	      newEV.setKey(eventMgr.getNextKey());        	  
      }
      
      eventMgr.putEvent(newEV);

      
      // This is a ring of 20: the index wraps to 0 and the size stops at 20. After 25 events the
      // size is 20, the index is 5, and slot 5 holds the oldest entry, the sixth event.
      synchronized (myHistory)
      {
    	  //Store it in the history
    	  myHistory[myHistoryIdx] = newEV;
          myHistoryIdx++;
          if(myHistorySize < myHistory.length) myHistorySize++;
    	  if(myHistoryIdx == myHistory.length) myHistoryIdx = 0;
	}      
      
      // A listener that throws stops the loop and skips checkAuditFile. The catch below prints the
      // trace, and the event stays stored.
      updateListeners(newEV);
      checkAuditFile();
  }
  catch (Exception e) { e.printStackTrace(); }
  }

  /**
   * Audits an event
   * 
   * @param aSubject the subject of the audit
   * @param aObject the object of the audit
   * @param aType the audit type
   * @param aOperation the audit operation
   * @param aOldPers the old permissions
   * @param aNewPerm the new permissions
   */
  public final synchronized void audit(String aSubject, String aObject, int aType, int aOperation, long aOldPers, long aNewPerm)  
  {
	  //Are we allowing this to be audited 
	  if ((myAuditMask & (1 << (aType))) == 0) return;
	  
  // Unlike the four-argument form, a failure here is dropped without any output.
  try
  {
	  if((sLastDateChg + 1000) < fTimer.getTicks())
	  {
		  sLastDateChg = fTimer.getTicks();
		  sDateStr = new java.util.Date().toString();
	  }
  //Create the event and store it
    if(log == null)
    {
	  myFileName = "audit.mem";
	  log = new fAudit(myFileName);
    }
    
    fEventDictionary tDic = new fEventDictionary();
    tDic.put(TS, sDateStr);
    tDic.put(TSB, System.currentTimeMillis());
    
    
    tDic.put(SUB, aSubject);
    tDic.put(OBJ, aObject);
    tDic.put(TYPE, aType);
    tDic.put(OP, aOperation);
    // eventToString prints Old and New Perms only when these keys are present. The five-argument
    // form stores OLD only.
    tDic.put(OLD, aOldPers);
    tDic.put(NEW, aNewPerm);
    
    fBaseEvent newEV = factory.getEvent(myEventType);
    newEV.setDictionary(tDic);
    synchronized (eventMgr)
    {
    	newEV.setKey( eventMgr.getNextKey() );        	  
    }
    eventMgr.putEvent(newEV);
    
    
    synchronized (myHistory)
    {
  	  //Store it in the history
  	  myHistory[myHistoryIdx] = newEV;
        myHistoryIdx++;
        if(myHistorySize < myHistory.length) myHistorySize++;
  	  	if(myHistoryIdx == myHistory.length) myHistoryIdx = 0;
	}      
    updateListeners(newEV);
    checkAuditFile();
  }
  catch (Exception ex)
  {
  }
  }

  /**
   * Returns if this audit will store this type of audit
   * 
   * @param aType the type to check
   * @return if we will log this one
   */
  public final boolean willAudit(int aType)
  {
	  // This is the same bit test as audit, so callers can skip building arguments for types that
	  // would be dropped.
	  return ((myAuditMask & (1 << (aType))) != 0);
  }

  /**
   * Audits an event
   * 
   * @param aSubject the subject of the audit
   * @param aObject the object of the audit
   * @param aType the audit type
   * @param aOperation the audit operation
   * @param aOldPers the old permissions
   */
  public final synchronized void audit(String aSubject, String aObject, int aType, int aOperation, long aOldPers)  
  {
	  //Are we allowing this to be audited 
	  if ((myAuditMask & (1 << (aType))) == 0) return;
	  
  try
  {
		if((sLastDateChg + 1000) < fTimer.getTicks())
		{
			sLastDateChg = fTimer.getTicks();
			sDateStr = new java.util.Date().toString();
		}
		//Create the event and store it
      if(log == null)
      {
		  myFileName = "audit.mem";
		  log = new fAudit(myFileName);
      }
      
      fEventDictionary tDic = new fEventDictionary();
      tDic.put(TS, sDateStr);
      tDic.put(TSB, System.currentTimeMillis());
      
      
      tDic.put(SUB, aSubject);
      tDic.put(OBJ, aObject);
      tDic.put(TYPE, aType);
      tDic.put(OP, aOperation);
      tDic.put(OLD, aOldPers);
      
      fBaseEvent newEV = factory.getEvent(myEventType);
      newEV.setDictionary(tDic);
      synchronized (eventMgr)
      {
    	  newEV.setKey(eventMgr.getNextKey());        	  
      }
      eventMgr.putEvent(newEV);
      
      synchronized (myHistory)
      {
    	  //Store it in the history
    	  myHistory[myHistoryIdx] = newEV;
          myHistoryIdx++;
       if(myHistorySize < myHistory.length) myHistorySize++;
    	  if(myHistoryIdx == myHistory.length) myHistoryIdx = 0;
	}      
    
      updateListeners(newEV);
      checkAuditFile();
  }
  catch (Exception ex)
  {
  }
  }

  private void checkAuditFile()
  {
	  // Every 100th audited event releases store space once and then restarts the count.
	  myCacheClearedCount++;
	  if(myCacheClearedCount == 100)
	  {
		  eventMgr.releaseStoreSpace(true);
		  myCacheClearedCount = 0;
	  }
	  //See if we have filled out our permissions log
	  if(eventMgr.size() > sMyMaxAuditEntries)
	  {
		  //Roll it over
		  eventMgr.releaseStoreSpace(true);
		  // Once size() passes sMyMaxAuditEntries (100000 unless changed), the store is released
		  // and then archived and replaced by a new store.
		  auditMaintenance();
	  }  
  }

  private void updateListeners(fBaseEvent aEvent)
  {
	  // This runs from the synchronized audit, so add/delListener cannot change the vector during
	  // the loop.
	  for(int i=0;i<myListeners.size();i++)
	  {
		  fAuditListener tLsn = (fAuditListener) myListeners.elementAt(i);
		  tLsn.report(aEvent);
	  }
  }

  public static fAudit log = null;

  private static String sDateStr = new Date().toString();
  private static long sLastDateChg = fTimer.getTicks();

  private static String myFileName = null;

  /**
   * The default constructor
   * 
   * @param aFilename the file to store in
   */
  protected fAudit(String aFilename) 
  { 
	try
	{
		File file = new File (myFileName+".mem");
	  }
	  catch (Exception e)
	  {
		  e.printStackTrace();
	  }

      
  }

  public static void archiveAudit()
  {
	  log.auditMaintenance();
  }
  
  public static long getNumEntries()
  {
	  // This fails while log is null, as do archiveAudit and getSpace.
	  return log.eventMgr.size();
  }
  public static long getSpace()
  {
	  // The result is in kilobytes by integer division, so 1536 bytes reports 1.
	  return log.eventMgr.usedSpace() / 1024;
  }
  
  private void auditMaintenance()
  {
    // When this is the shared instance, audit already holds this monitor, so the nested lock is
    // simply re-entered.
    synchronized (log)
    {
      try
      {
    File file = new File (myFileName+".mem");

    // Nothing is rotated unless myFileName + ".mem" exists. In that case eventMgr stays open.
    if(fFile.exists(file))
    {
      //Shutdown the event manager
      eventMgr.close();

      //Back up the current file with a timestamp suffix
      String timeStamp = new Date(System.currentTimeMillis()).toString().replace(' ', '-').toString().replace(':', '-');
      file.renameTo(new File(myFileName+"_"+timeStamp+".mem"));

      //Create a new file
      eventMgr = new fPersistantEventManager(myFileName, factory);
    }
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
  }
  }

  /**
   * Returns the events stored in the history, oldest first
   * 
   * @return the events in the history
   */
  public final fBaseEvent[] getHistory()
  {
	  fBaseEvent[] tEvs = new fBaseEvent[myHistorySize];
	  synchronized (myHistory)
	  {
		  // Until the ring is full, the oldest event is at slot 0. Once it is full, the oldest is
		  // at myHistoryIdx, the next slot to be overwritten, so the order is e.g. slots 5..19
		  // then 0..4.
		  int idx = myHistoryIdx;
		  if(myHistorySize != myHistory.length) idx = 0;
		  for(int i=0;i<myHistorySize;i++)
		  {
			  if(idx == myHistory.length) idx = 0;
			  tEvs[i] = myHistory[idx];
			  idx++;
		  }
	  }
	  
	  return tEvs;
  }

  /**
   * Replays an audit log
   * 
   * @return the event array
   */
  public final fBaseEvent[] replayAudit(  )
  {
    long numEvents;
    fBaseEvent[] returnArray;

    synchronized (eventMgr)
    {
      numEvents = eventMgr.getNoEvents();
      returnArray = new fBaseEvent[(int)numEvents];

      long firstKey = eventMgr.getFirstStoredKey();
      long localStore =  firstKey;

      // The range includes the last stored key.
      while (localStore < eventMgr.getLastStoredKey()+1)
      {
        fBaseEvent event = eventMgr.getEvent(localStore);
        // Array positions are counted from the first stored key, so this relies on stored keys
        // running contiguously from the first key.
        returnArray[(int)(localStore - firstKey)] = event;
        localStore++;
      }

    }

    return returnArray;		
  }
  
  /**
   * Helper function 
   * 
   * @param aEvent the event to convert
   * 
   * @return the string represintation of the event
   */
  public static String eventToString(fBaseEvent aEvent)
  {
	  String msg = "";
	  fEventDictionary tDic = aEvent.getDictionary();
      msg += tDic.getString(TS)  + " ";
      
      // TYPE and OP are used as indexes, so they must lie within sTypes and sOperations.
      msg += sTypes[tDic.getInt(TYPE)]  + " ";
      msg += sOperations[(tDic.getInt(OP))]  + " ";
      msg += " by " + tDic.getString(SUB)  + " ";
      msg += " on " +  tDic.getString(OBJ)  + " ";
      
      if (tDic.containsKey("OLD"))
      {
        msg += " Old Perms [" + tDic.getLong(OLD) + "]";
      }
      if (tDic.containsKey("NEW"))
      {
    	  msg += " New Perms [" + tDic.getLong(NEW) + "]";
      }
      return msg;
  }

}
