/*
 * Checks how fAclList answers permission requests, with rights held as bit masks. Entries can name
 * an exact subject, a user@* pattern, a *@host pattern, a *@* catch-all, or a registered group.
 * checkPerms must grant a request only when the matching entry covers every requested bit. A third
 * test writes an fDefaultPermission through fEventOutputStream and reads it back through
 * fEventInputStream to show the mask survives.
 */
package com.zalvavio.foundation.security;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

/**
 * ACL checks: an fAclList grants the rights of the best matching entry (exact subject, group,
 * user@* , *@host, then *@*) and refuses the rest.
 */
public class fAclListTest
{
  /**
   * Each plain right is its own bit, so masks combine with |; for example READ | PUBLISH is 5.
   * FULL (8) shares no bit with the others, yet the group test expects it to cover WRITE |
   * PUBLISH.
   */
  private static final long READ = 1, WRITE = 2, PUBLISH = 4, FULL = 8;

  @Test
  public void grantsAndRefuses()
  {
    fAclList acl = new fAclList();
    acl.add(new fSubject("alice@hosta"), READ | PUBLISH);
    acl.add(new fSubject("bob@*"), WRITE);
    // The three entries cover an exact subject, any host for one user, and any user on one host.
    acl.add(new fSubject("*@trusted"), READ);

    assertTrue(acl.checkPerms(new fSubject("alice@hosta"), PUBLISH));
    assertTrue(acl.checkPerms(new fSubject("alice@hosta"), READ | PUBLISH));
    assertFalse(acl.checkPerms(new fSubject("alice@hosta"), WRITE));
    // The subject alice@hostb matches none of the entries: it is not the exact alice@hosta, not
    // bob@*, and not on host trusted.
    assertFalse("alice is only known on hosta", acl.checkPerms(new fSubject("alice@hostb"), READ));
    assertTrue(acl.checkPerms(new fSubject("bob@anywhere"), WRITE));
    assertTrue(acl.checkPerms(new fSubject("eve@trusted"), READ));
    // Through *@trusted, eve gets READ and nothing more.
    assertFalse(acl.checkPerms(new fSubject("eve@trusted"), WRITE));

    // The catch-all is added only after the checks above, so they ran without it.
    acl.add(new fSubject("*@*"), READ);
    assertTrue("everyone may read now", acl.checkPerms(new fSubject("eve@elsewhere"), READ));
    assertFalse(acl.checkPerms(new fSubject("eve@elsewhere"), WRITE));
  }

  @Test
  public void groupGrantsUntilDeregistered()
  {
    fAclList acl = new fAclList();
    // The group has one member, and the ACL entry names the group rather than the subject.
    fAclGroup admins = new fAclGroup("admins", Arrays.asList(new fSubject("carol@hostc")));
    acl.add(new fAclEntry(admins, FULL));

    assertTrue("full rights include every right", acl.checkPerms(new fSubject("carol@hostc"), WRITE | PUBLISH));
    assertFalse(acl.checkPerms(new fSubject("dave@hostc"), READ));

    // Deregistering is expected both to drop the group from lookup by name and to take away its
    // members' rights.
    admins.deregister();
    assertNull(acl.find("admins"));
    assertFalse(acl.checkPerms(new fSubject("carol@hostc"), READ));
  }

  @Test
  public void permissionKeepsItsMaskWhenWrittenAndRead() throws Exception
  {
    // The empty mask 0 is included so that a permission with no rights must round-trip too.
    for (long mask : new long[] {PUBLISH, 0})
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      fEventOutputStream out = new fEventOutputStream(bytes);
      new fDefaultPermission(mask).writeExternal(out);
      // Flushing pushes any buffered bytes into the byte array before toByteArray copies it.
      out.flush();
      fDefaultPermission read = new fDefaultPermission();
      read.readExternal(new fEventInputStream(new ByteArrayInputStream(bytes.toByteArray())));
      assertEquals(mask, read.getMask());
    }
  }
}
