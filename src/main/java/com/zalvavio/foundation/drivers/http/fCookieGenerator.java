/*
 * Generates random session cookie strings and small random interface identifiers from one shared
 * SecureRandom. A cookie holds 4 check bytes, then 4 CRC bytes, then random bytes. It is
 * Base64-encoded with trailing '=' removed, each '+' turned into '_', and the prefix prepended.
 */
package com.zalvavio.foundation.drivers.http;

import com.zalvavio.foundation.utils.Base64;

import java.security.SecureRandom;
import java.util.zip.CRC32;

public class fCookieGenerator
{

	public static int CookieSize = 14;
	private static final SecureRandom myRandom;
	public static final int RandomSaltSize = 512;

	static
	{
		myRandom = new SecureRandom();
	}

	public static String generateHardenedSessionId(String aPrefix, String aHost, String aRemoteAddr)
	{
		return generateHardenedSessionId(aPrefix, aHost, aRemoteAddr, CookieSize);
	}

	public static String generateHardenedSessionId(String aPrefix, String aHost, String aRemoteAddr, int size)
	{
		byte[] srcArray = new byte[RandomSaltSize];
		myRandom.nextBytes(srcArray);
		CRC32 crc = new CRC32();
		if (aHost != null)
		{
			crc.update(aHost.getBytes());
		}
		if (aRemoteAddr != null)
		{
			crc.update(aRemoteAddr.getBytes());
		}
		crc.update(srcArray);
		// getValue returns an unsigned 32-bit value, so the shift yields 0 and this is just the
		// CRC cast to int; for example 3000000000 becomes -1294967296.
		int crcValue = (int) ((crc.getValue() >> 32) + crc.getValue());
		long randLong = myRandom.nextLong();
		int checkValue = crcValue;
		// The multiplications wrap in int, mixing both halves of the random long into the check
		// value.
		checkValue = (checkValue * 39) + ((int) (randLong >> 32));
		checkValue = (checkValue * 39) + ((int) randLong);
		int index = 0;
		// size must be at least 8 to hold the check and CRC bytes. At the default 14, six bytes
		// are random, and standard Base64 gives 20 characters ending in one '=', which is stripped
		// to leave 19.
		byte[] cookieBytes = new byte[size];
		cookieBytes[index++] = (byte) ((checkValue >> 24) & 0xff);
		cookieBytes[index++] = (byte) ((checkValue >> 16) & 0xff);
		cookieBytes[index++] = (byte) ((checkValue >> 8) & 0xff);
		cookieBytes[index++] = (byte) ((checkValue) & 0xff);
		cookieBytes[index++] = (byte) ((crcValue >> 24) & 0xff);
		cookieBytes[index++] = (byte) ((crcValue >> 16) & 0xff);
		cookieBytes[index++] = (byte) ((crcValue >> 8) & 0xff);
		cookieBytes[index++] = (byte) ((crcValue) & 0xff);

		for (int z = index; z < cookieBytes.length; z++)
		{
			cookieBytes[z] = (byte) myRandom.nextInt();
		}
		String cookie = Base64.encode(cookieBytes);
		while (cookie.endsWith("="))
		{
			cookie = cookie.substring(0, cookie.length() - 1);
		}
		int plusIndex = cookie.indexOf("+");
		while (plusIndex != -1)
		{
			cookie = cookie.substring(0, plusIndex) + "_" + cookie.substring(plusIndex + 1);
			plusIndex = cookie.indexOf("+");
		}
		return aPrefix + cookie;
	}

	public static int getInterfaceIdentifier()
	{
		int val = 0;
		while (val == 0)
		{
			int rand = myRandom.nextInt();
			// rand % 4096 lies in -4095..4095, so abs gives 0..4095, and the loop rejects 0,
			// leaving 1..4095.
			val = Math.abs(rand % 4096);
		}
		return val;
	}
}
