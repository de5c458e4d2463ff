/*
 * Adapts an fEventOutputStream to java.io.DataOutput by mapping each DataOutput call onto one of
 * the stream's typed writes. Chars travel as shorts and UTF strings go through writeString. These
 * choices match the reads PrimitiveTypeInputStream makes, so the two classes must change together.
 */
package com.zallador.um.modules.io;

import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.DataOutput;
import java.io.IOException;

/**
 * DataOutput view of an event output stream, given to Event.write: each value is written with the
 * stream's own typed writes (compact ints and longs, length-prefixed strings), and
 * PrimitiveTypeInputStream reads them back in the same order.
 */
public class PrimitiveTypeOutputStream implements DataOutput {

    private final fEventOutputStream myOut;

    public PrimitiveTypeOutputStream(fEventOutputStream out) {
        myOut = out;
    }

    public void write(int b) throws IOException {
        // Only the low 8 bits are written, so 0x1FF writes 0xFF.
        myOut.writeByte((byte) b);
    }

    public void write(byte[] b) throws IOException {
        myOut.write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        myOut.write(b, off, len);
    }

    public void writeBoolean(boolean v) throws IOException {
        myOut.writeBoolean(v);
    }

    public void writeByte(int v) throws IOException {
        myOut.writeByte((byte) v);
    }

    public void writeShort(int v) throws IOException {
        myOut.writeShort((short) v);
    }

    public void writeChar(int v) throws IOException {
        // A char is stored as a short, which PrimitiveTypeInputStream.readChar casts back; 'A'
        // writes 65.
        myOut.writeShort((short) v);
    }

    public void writeInt(int v) throws IOException {
        myOut.writeInt(v);
    }

    public void writeLong(long v) throws IOException {
        myOut.writeLong(v);
    }

    public void writeFloat(float v) throws IOException {
        myOut.writeFloat(v);
    }

    public void writeDouble(double v) throws IOException {
        myOut.writeDouble(v);
    }

    public void writeBytes(String s) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            myOut.writeByte((byte) s.charAt(i));
        }
    }

    public void writeChars(String s) throws IOException {
        // Goes through writeChar, so each char is one short, again with no count written before
        // them.
        for (int i = 0; i < s.length(); i++) {
            writeChar(s.charAt(i));
        }
    }

    public void writeUTF(String s) throws IOException {
        // Read back by PrimitiveTypeInputStream.readUTF through the stream's readString.
        myOut.writeString(s);
    }
}
