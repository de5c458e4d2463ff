/*
 * Builds the wire form of a JAAS login message by hand and reads it back. An object is
 * Java-serialized, the bytes are written with fEventOutputStream.writeByteArray, and the result is
 * fed to JaasClientMessage.readExternal. The test expects a SagCredentials to come back with its
 * user name, password and extended property intact. Any other serialized type must be refused with
 * an IOException.
 */
package com.zalvavio.foundation.security.login.events.jaas;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;

import org.junit.Test;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zallador.security.jaas.login.SagCredentials;

/**
 * A JAAS login message carries the client's credentials as a serialized object in a byte array.
 */
public class JaasClientMessageTest
{
  /**
   * Takes any object so the same path can send both credentials and a type the message must
   * refuse.
   */
  private static JaasClientMessage read(Object sent) throws IOException
  {
    ByteArrayOutputStream serialized = new ByteArrayOutputStream();
    // Try-with-resources closes the ObjectOutputStream, which flushes it, so the serialized bytes
    // are complete before toByteArray.
    try (ObjectOutputStream oos = new ObjectOutputStream(serialized))
    {
      oos.writeObject(sent);
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    fEventOutputStream out = new fEventOutputStream(bytes);
    // The serialized form is wrapped as one byte array, the form readExternal reads.
    out.writeByteArray(serialized.toByteArray());
    out.flush();
    JaasClientMessage message = new JaasClientMessage();
    message.readExternal(new fEventInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    return message;
  }

  @Test
  public void credentialsAreReadAndNothingElse() throws Exception
  {
    SagCredentials creds = new SagCredentials();
    creds.setUserName("alice");
    creds.setPassword("secret".toCharArray());
    creds.setExtendedProperty("UM_REMOTE_HOST", "hosta");
    SagCredentials read = read(creds).getCredentials();
    assertEquals("alice", read.getUserName());
    assertArrayEquals("secret".toCharArray(), read.getPassword());
    assertEquals("hosta", read.getExtendedProperty("UM_REMOTE_HOST"));

    try
    {
      // File is Serializable, so serialization succeeds here and any refusal has to come from
      // readExternal.
      read(new File("alice"));
      fail("an object other than credentials was read");
    }
    catch (IOException expected)
    {
    }
  }
}
