/*
 * Adapts an fEventInputStream to java.io.DataInput by forwarding each typed read to the matching
 * read of the wrapped stream. Raw byte reads loop until the requested count arrives or the stream
 * ends. The unsigned and char reads reinterpret the signed values the stream returns, so each
 * value comes back with the encoding PrimitiveTypeOutputStream gave it.
 */
package com.zallador.um.modules.io;

import com.zalvavio.foundation.io.fEventInputStream;

import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;

/**
 * DataInput view of an event input stream, given to Event.read: reads back what
 * PrimitiveTypeOutputStream wrote, value by value.
 */
public class PrimitiveTypeInputStream implements DataInput {

    private final fEventInputStream myIn;

    public PrimitiveTypeInputStream(fEventInputStream in) {
        myIn = in;
    }

    public void readFully(byte[] b) throws IOException {
        readFully(b, 0, b.length);
    }

    /**
     * Loops because one read may return fewer bytes than asked; a negative count means the stream
     * ended before len bytes arrived, which is reported as EOFException rather than a short array.
     */
    public void readFully(byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            int n = myIn.read(b, off, len);
            if (n < 0) {
                throw new EOFException();
            }
            off += n;
            len -= n;
        }
    }

    /**
     * Skips by reading into a scratch array of n bytes, so it either skips exactly n or throws
     * EOFException; an n of zero reads nothing and returns 0.
     */
    public int skipBytes(int n) throws IOException {
        readFully(new byte[n]);
        return n;
    }

    public boolean readBoolean() throws IOException {
        return myIn.readBoolean();
    }

    public byte readByte() throws IOException {
        return myIn.readByte();
    }

    public int readUnsignedByte() throws IOException {
        // Masks off the sign extension, so a stored byte of -1 reads as 255.
        return myIn.readByte() & 0xff;
    }

    public short readShort() throws IOException {
        return myIn.readShort();
    }

    public int readUnsignedShort() throws IOException {
        return myIn.readShort() & 0xffff;
    }

    public char readChar() throws IOException {
        return (char) myIn.readShort();
    }

    public int readInt() throws IOException {
        return myIn.readInt();
    }

    public long readLong() throws IOException {
        return myIn.readLong();
    }

    public float readFloat() throws IOException {
        return myIn.readFloat();
    }

    public double readDouble() throws IOException {
        return myIn.readDouble();
    }

    /**
     * Bytes up to a line feed (a carriage return before it is dropped), or null at end of stream.
     */
    public String readLine() throws IOException {
        StringBuilder line = new StringBuilder();
        try {
            char c;
            // Each byte becomes one char in the range 0 to 255, so multi-byte text is not decoded;
            // the line feed is consumed but not kept.
            while ((c = (char) (myIn.readByte() & 0xff)) != '\n') {
                line.append(c);
            }
        } catch (EOFException e) {
            // End of stream after some bytes returns them as the last line; only end of stream
            // with nothing read gives null.
            if (line.length() == 0) {
                return null;
            }
        }
        int last = line.length() - 1;
        // Example: the bytes a, b, CR, LF give "ab", while a, b, LF also give "ab".
        if (last >= 0 && line.charAt(last) == '\r') {
            line.setLength(last);
        }
        return line.toString();
    }

    public String readUTF() throws IOException {
        return myIn.readString();
    }
}
