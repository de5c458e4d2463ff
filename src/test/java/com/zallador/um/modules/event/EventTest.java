/*
 * Checks that an Event subclass's proxy carries the subclass's own write and read through the
 * event streams. The proxy writes two records in a row, so each record must end exactly where the
 * next one begins.
 */
package com.zallador.um.modules.event;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.junit.Test;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.io.fStreamFactory;

/**
 * An Event's proxy writes the event's fields to an event stream and reads them back.
 */
public class EventTest
{
  static class Trade extends Event
  {
    String symbol;
    long quantity;
    double price;
    boolean buy;
    char side;
    /**
     * read fills this array with readFully, which reads exactly its length, so a fresh copy must
     * already hold a 3-byte array to match the 3 bytes that write sends.
     */
    byte[] note = new byte[3];

    public int getID() { return 42; }

    public boolean isPersistent() { return true; }

    public void write(DataOutput to) throws IOException
    {
      to.writeUTF(symbol);
      to.writeLong(quantity);
      to.writeDouble(price);
      to.writeBoolean(buy);
      to.writeChar(side);
      to.write(note);
    }

    public void read(DataInput from) throws IOException
    {
      symbol = from.readUTF();
      quantity = from.readLong();
      price = from.readDouble();
      buy = from.readBoolean();
      side = from.readChar();
      from.readFully(note);
    }
  }

  @Test
  public void writesAndReadsItsFields() throws IOException
  {
    Trade trade = new Trade();
    trade.symbol = "ZVL";
    trade.quantity = -1234567890123L;
    trade.price = 12.5;
    trade.buy = true;
    // A non-ASCII char, a negative long beyond int range and a negative byte check that no value
    // is narrowed or loses its sign on the way through.
    trade.side = '\u00e9';
    trade.note = new byte[] { 1, -2, 3 };
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    fEventOutputStream out = new fEventOutputStream(bytes, true);
    trade.getProxy().writeExternal(out);
    // Writing the same proxy twice lets the loop below confirm that the second read starts where
    // the first one stopped.
    trade.getProxy().writeExternal(out);
    out.flush();

    fEventInputStream in = fStreamFactory.createInputStream(new ByteArrayInputStream(bytes.toByteArray()), null, true);
    for (int i = 0; i < 2; i++)
    {
      Trade copy = new Trade();
      copy.getProxy().readExternal(in);
      assertEquals("ZVL", copy.symbol);
      assertEquals(-1234567890123L, copy.quantity);
      assertEquals(12.5, copy.price, 0.0);
      assertTrue(copy.buy);
      assertEquals('\u00e9', copy.side);
      assertArrayEquals(new byte[] { 1, -2, 3 }, copy.note);
    }
  }
}
