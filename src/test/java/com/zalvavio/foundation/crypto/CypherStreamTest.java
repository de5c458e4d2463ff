/*
 * Checks that fCypherOutputStream creates the named key file and hides the plain text. It also
 * checks that fCypherInputStream reads the data back with that key file, using a text longer than
 * one cipher block.
 */
package com.zalvavio.foundation.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Data written through fCypherOutputStream with a new key file reads back through
 * fCypherInputStream with that key file.
 */
public class CypherStreamTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void keyFileStreamsRoundTrip() throws Exception
  {
    String keyFile = new File(tmp.getRoot(), "des.key").getPath();
    byte[] plain = "a message longer than one cipher block".getBytes(StandardCharsets.UTF_8);
    ByteArrayOutputStream sealed = new ByteArrayOutputStream();
    try (fCypherOutputStream out = new fCypherOutputStream(sealed, keyFile))
    {
      out.write(plain);
    }
    assertTrue(new File(keyFile).exists());
    // ISO-8859-1 maps each byte to one char, so any byte sequence decodes, and a plain-text word
    // would show up if it had been written unencrypted.
    assertFalse(new String(sealed.toByteArray(), StandardCharsets.ISO_8859_1).contains("message"));

    ByteArrayOutputStream back = new ByteArrayOutputStream();
    try (fCypherInputStream in = new fCypherInputStream(new ByteArrayInputStream(sealed.toByteArray()), keyFile))
    {
      // One single-byte read before transferTo exercises both read paths and checks that available
      // still reports the bytes left.
      back.write(in.read());
      assertTrue(in.available() > 0);
      in.transferTo(back);
    }
    assertArrayEquals(plain, back.toByteArray());
  }
}
