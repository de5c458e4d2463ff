/*
 * Checks that the static audit log stores events through a persistent event manager in a temporary
 * folder and reports to its listeners only the types its mask lets through. The mask and the
 * listener are shared static state, so both are reset in the finally block before the audit output
 * is stopped.
 */
package com.zalvavio.foundation.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.persist.fPersistantEventManager;
import com.zalvavio.foundation.store.StoreTestEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * fAudit stores what its mask lets through and tells its listeners.
 */
public class fAuditTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** A stored event that keeps the dictionary fAudit gives it */
  static class AuditEvent extends StoreTestEvent
  {
    private fEventDictionary dict;
    AuditEvent() { super(0, "audit", true, 0); }
    public void setDictionary(fEventDictionary d) { dict = d; }
    public fEventDictionary getDictionary() { return dict; }
  }

  @Test
  public void auditTellsItsListener() throws Exception
  {
    StoreTestEvent.Factory factory = new StoreTestEvent.Factory()
    {
      // Whatever id is read back, the factory builds an AuditEvent, so stored audit events can
      // keep the dictionary fAudit sets on them.
      public fBaseEvent getEvent(int id) { return new AuditEvent(); }
    };
    String file = new File(tmp.getRoot(), "audit").getPath();
    fAudit.setOut(new fPersistantEventManager(file, factory), factory, 1, file);
    final List<String> seen = new ArrayList<String>();
    fAuditListener listener = new fAuditListener()
    {
      public void report(fBaseEvent event) { seen.add(fAudit.eventToString(event)); }
    };
    fAudit.log.addListener(listener);
    try
    {
      fAudit.log.audit("bob@host", "/orders", fAudit.sChannel, fAudit.sCreate);
      // Every bit set except the one at position sQueue, so the queue delete below is filtered out
      // while channel and ACL events still pass.
      fAudit.log.setAuditMap(~(1 << fAudit.sQueue));
      fAudit.log.audit("bob@host", "/q", fAudit.sQueue, fAudit.sDelete);
      fAudit.log.audit("bob@host", "/orders", fAudit.sChanACL, fAudit.sModify, 1L, 3L);
    }
    finally
    {
      fAudit.log.delListener(listener);
      // -1 has all bits set and lets every type through again for other tests.
      fAudit.log.setAuditMap(-1);
      fAudit.stop();
    }
    // Two reports: the channel create and the ACL modify; the masked queue delete never reaches
    // the listener.
    assertEquals(2, seen.size());
    assertTrue(seen.get(0), seen.get(0).endsWith("Channel Create  by bob@host  on /orders "));
    // The two trailing longs given to audit appear as the old and new permissions in the text.
    assertTrue(seen.get(1), seen.get(1).endsWith("ChannelACL Modify  by bob@host  on /orders  Old Perms [1] New Perms [3]"));
  }
}
