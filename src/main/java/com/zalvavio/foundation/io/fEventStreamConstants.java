package com.zalvavio.foundation.io;

import java.io.IOException;

public class fEventStreamConstants
{
	/**
	 * Encode a long value using a compact encoding
	 * It's is guaranteed that it will fit 10 bytes.
	 * However, likely a smaller byte array is used.
	 * This is why this method returns the number of 
	 * bytes used.
	 * The first byte holds a continuation flag (0x80), a sign flag (0x40)
	 * and 6 value bits; each following byte holds a continuation flag
	 * and 7 value bits. Negative values are stored inverted.
	 * @param sourceValue the value to encode
	 * @param data the buffer receiving the encoded bytes
	 * @return the number of bytes used
	 */
	static int encodeCompressed(long sourceValue, byte[] data)
	{
		// Puts the sign bit at bit 6, the sign flag of the first byte.
		long mask = (sourceValue >>> 63) << 6; // Sign bit

		if( mask != 0L )
		{
			// Inverting a negative value makes it small and non negative, so -1 encodes as the
			// single byte 0x40.
			sourceValue = sourceValue ^ (0xFFFFFFFFFFFFFFFFL);
		}

		// The first byte carries the sign flag and the low 6 bits; later bytes carry 7 bits each.
		long index = mask | (sourceValue & 0x3FL);

		long toWrite =  sourceValue >>> 6;
		int i = 0;

		// The loop emits the pending byte with the continuation flag only while higher bits
		// remain, so the last byte never has the flag. Example: 100 gives 0xA4 then 0x01.
		while( toWrite != 0L )
		{
			data[i++] = (byte) (index | EVENT_NUMBER_FLAG);
			index  = 	(toWrite & 0x7FL);
			toWrite >>>= EVENT_NUMBER_SHIFT;
		}

		data[i++] = (byte)index;
		return i;
	}
	/**
	 * Reads one byte at a time into buffer[0], so buffer needs at least one element. Example: 0xA4
	 * 0x01 gives 36 + (1 << 6) = 100.
	 */
	static long decodeCompressed(byte[] buffer, fEventInputStream stream ) throws IOException
	{
		long result = 0L;
		stream.readComplete(buffer, 0, 1);
		result = buffer[0] & 0x3F;
		boolean moreToRead = (buffer[0] & 0x80) != 0;
		boolean bNeedsNegation = (buffer[0] & 0x40) != 0;
		int indexCount = 6;


		while( moreToRead )
		{
			stream.readComplete(buffer, 0, 1);
			moreToRead = (buffer[0] & 0x80) != 0;
			// Bits are added at increasing offsets of 6, 13, 20 and so on, the order
			// encodeCompressed emits them.
			result += (((long)(buffer[0] & 0x7F)) << indexCount);
			indexCount +=7;
		}

		// The sign flag from the first byte undoes the inversion applied during encoding.
		if( bNeedsNegation )
			result = result ^ 0xFFFFFFFFFFFFFFFFL;

		return result;
	}
	private final static int EVENT_NUMBER_SHIFT = 7;
	private final static long EVENT_NUMBER_FLAG = 0x80L;			
	private static final long MAX_BITS = 0xff;
	private static final int BYTE_WIDTH = 8;
	private static final int BYTE_SHIFT = 56;

	static final int MAX_COMPACT_SIZE = 10;


	/**
	 * Encodes a long value big endian into a specific number of bytes. 
	 * If size = 8, the data is encoded on 8 bytes
	 * If size = 4, the data is encoded on 4 bytes
	 * Otherwise the data is encoded on 2 bytes
	 * 
	 * i.e., if size = 4 and data is 00000000 00000000 00000100 01001011 
	 * It will be encoded as:
	 *       byte[0]    byte[1]    byte[2]    byte[3] 
	 *     | 00000000 | 00000000 | 00000100 | 01001011 |
	 *     
	 * @param data the value to encode
	 * @param size the number of bytes to use
	 * @param buf the buffer receiving the encoded bytes
	 */
	public static void encodeNative( long data, int size, byte[]buf )
	{
		// Any size other than 8 or 4 is treated as 2; buf must hold at least size bytes.
		int shift = BYTE_SHIFT;
		if( size == 8 )
		{
			for( int i=0;shift >=0; shift -=BYTE_WIDTH,i++)
			{
				buf[i] = (byte)((data >>> shift) & MAX_BITS);
			}
		}
		else if( size == 4 )
		{
			shift = 24;
			for( int i=0;shift >=0; shift -=BYTE_WIDTH,i++)
			{
				buf[i] = (byte)((data >>> shift) & MAX_BITS);
			}
			
		}
		else
		{
			shift = 8;
			for( int i=0;shift >=0; shift -=BYTE_WIDTH,i++)
			{
				buf[i] = (byte)((data >>> shift) & MAX_BITS);
			}
		}
	}
	/**
	 * Decodes a byte[] containing a number onto size and returns
	 * it as a long. 0x01,0x01,0x01,0x01 ==> 16843009 (size = 4) 
	 * 
	 * @param size the number of bytes holding the value
	 * @param data the encoded bytes
	 * @return the decoded value
	 */
	public static long decodeNative( int size, byte[]data )
	{
		// Size 4 and 2 results are not sign extended, so bytes 0xFF 0xFF with size 2 decode to
		// 65535, not -1.
		long result = 0;
		int shift = BYTE_SHIFT;
		if( size == 8 )
		{
			for( int i=0;shift >=0; shift -=BYTE_WIDTH,i++)
			{
				result = result | (((data[i] & 0xffL)) << shift);
			}
		}
		else if( size == 4 )
		{
			shift = 24;
			for( int i=0;shift >=0; shift -=BYTE_WIDTH,i++)
			{
				result = result | (((data[i] & 0xffL)) << shift);
			}			
		}
		else
		{
			shift = 8;
			for( int i=0; shift >=0; shift -=BYTE_WIDTH,i++)
			{
				result = result | (((data[i] & 0xffL)) << shift);
			}			
		}
		return result;
	}
}
