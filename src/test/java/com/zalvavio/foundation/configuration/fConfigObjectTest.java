/*
 * Tests a configuration group from start to finish. Creating it registers it with fConfigManager
 * and writes its file under the data directory. Changes reach listeners only when the call asks
 * for notification, values survive a reload, and an unknown group name throws.
 */
package com.zalvavio.foundation.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalvavio.foundation.utils.fEnvironmentProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A configuration group is stored in the data directory, found through fConfigManager and
 * tells its listeners of changes.
 */
public class fConfigObjectTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void groupNotifiesItsListenerOnChange() throws Exception
  {
    // The data directory is a JVM-wide system property. It is pointed at the temporary folder, and
    // the previous value, or its absence, is restored afterwards so other tests see it unchanged.
    String dataDir = System.getProperty(fEnvironmentProperties.DATA_DIR);
    System.setProperty(fEnvironmentProperties.DATA_DIR, tmp.getRoot().getPath());
    try
    {
      check();
    }
    finally
    {
      if (dataDir == null) System.clearProperty(fEnvironmentProperties.DATA_DIR);
      else System.setProperty(fEnvironmentProperties.DATA_DIR, dataDir);
    }
  }

  private void check() throws Exception
  {
    fConfigObject group = new fConfigObject("TestGroup", "test group", false, false);
    group.addKeyValuePair("MaxSize", "10", fConfigObject.fConfig_LONG, 0, 100, false);
    assertSame(group, fConfigManager.getGroup("TestGroup"));
    assertTrue(new File(tmp.getRoot(), "TestGroup.cfg").exists());

    final List<String> seen = new ArrayList<String>();
    fConfigurationListener listener = new fConfigurationListener()
    {
      public String getName() { return "watcher"; }
      public void configure(fConfigObject config) { seen.add(config.find("MaxSize").getValue()); }
    };
    fConfigManager.addConfigListener("TestGroup", listener);
    // Only a change with true as its last argument notifies the listener, so seen ends up holding
    // "20" alone. The "40" change comes after the listener is removed.
    group.changeKeyValuePair("MaxSize", "20", true);
    group.changeKeyValuePair("MaxSize", "30", false);
    fConfigManager.removeConfigListener("TestGroup", listener);
    group.changeKeyValuePair("MaxSize", "40", true);
    assertEquals(1, seen.size());
    assertEquals("20", seen.get(0));

    // A new group of the same name reads the stored file, which holds "40", so every change was
    // saved whatever its notify flag.
    fConfigObject reloaded = new fConfigObject("TestGroup", "test group", false, false);
    assertEquals("40", reloaded.find("MaxSize").getValue());
    try
    {
      fConfigManager.getGroup("NoSuchGroup");
      fail();
    }
    catch (fConfigException expected)
    {
    }
  }
}
