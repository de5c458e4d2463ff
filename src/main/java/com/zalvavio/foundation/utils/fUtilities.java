package com.zalvavio.foundation.utils;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class fUtilities
{
    public static final Character[] INVALID_WINDOWS_SPECIFIC_CHARS = {'\"', '*', ':', '<', '>', '?', '\\', '|', 127, '/'};
    public static final Character[] INVALID_UNIX_SPECIFIC_CHARS = {'\000', '/'};
    /**
     * Finds the next power of two that will hold the supplied minimum int
     * @param min the min power of 2 required
     * @return the next power of 2 up from min
     */
    public static int findNextPowerOfTwo(int min)
    {
        // Inputs at or above 2^30 are clamped to 2^30, the largest power of two an int holds;
        // looping further would shift the one bit into the sign bit and never end.
        if (min >= 0x40000000)
            return 0x40000000;

        // A min of zero or below returns 1, since the loop never runs.
        int capacity = 1;
        while (capacity < min)
        {
            capacity <<= 1;
        }

        return capacity;
    }
    
    public static long getMemoryAddress(ByteBuffer buf)
    {
        try
        {
            // Reflects on the buffer's runtime class for a no-argument method named address; a
            // buffer class without one throws, and that is rethrown unchecked.
            Method m = buf.getClass().getDeclaredMethod("address");
            m.setAccessible(true);
            return (Long)m.invoke(buf);
        } catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Returns a duration between the specified date and the current date i.e
     * new Date()
     * @param start the Date to compare with new Date()
     * @return a duration "[days ]HH:MM:SS.mmm"
     */
    public static String convertDateToDuration(Date start)
    {
        return convertDatesToDuration(start, new Date());
    }

    /**
     * Returns a duration between the specified dates
     * @param start the start Date
     * @param end the end Date
     * @return a duration "[days ]HH:MM:SS.mmm"
     */
    public static String convertDatesToDuration(Date start, Date end)
    {
        // The order of the two dates does not matter, since a negative difference is flipped to
        // positive.
        long diff = start.getTime() - end.getTime();
        if( diff < 0 )diff *= -1;
        return convertDuration(diff);
    }
    
    public static String convertDuration( long runtime)
    {
        // Whole days, at 86,400,000 ms each; the days part is left out when zero, so 90,061,001 ms
        // becomes "1 01:01:01.001".
        long val = runtime / (60 * 60 * 1000 * 24);
        StringBuffer buf = new StringBuffer();
//      lets just add the days if we have some
        if( val != 0)buf = buf.append("").append(val).append(" ");
        
        val = runtime % (60 * 60 * 1000 * 24);
        // Hours are always written with at least two digits, even when zero, giving "00:..." for
        // durations under an hour.
        buf = buf.append(zeroFill(val / (60 * 60 * 1000), false)).append(":");
        
        val = val % (60 * 60 * 1000);
        buf = buf.append(zeroFill(val / (60 * 1000), false)).append(":");
        
        val = val % (60 * 1000);
        buf = buf.append(zeroFill(val / 1000, false)).append(".");
        buf = buf.append(zeroFill(val % 1000, true));
        
        return buf.toString();
    }
    
    public static String zeroFill( long num, boolean threeDigits)
    {
        if (threeDigits)
        {
            // Pads only up to three digits, to match the millisecond field, which is always below
            // 1000 here.
            if( num < 10)return "00"+num;
            else if( num < 100 )return "0"+num;
            else return ""+num;
        }else
        {
            if( num < 10)return "0"+num;
            else return ""+num;
        }
    }
    
    public static String convertToUnits(long value)
    {
        long temp = value;
        String[] units = {"","KB","MB","GB"};
        int counter = 0;
        double intermediate = value;
        // Divides by 1024 at most three times, so anything at or above a terabyte is still shown
        // in GB.
        while( (temp/1024L) > 0 && counter < units.length - 1)
        {
            counter++;
            temp = temp/1024L;
            intermediate = intermediate/1024d;
        }
        // Truncates to one decimal rather than rounding, so 1,600 bytes gives "1.5 KB"; values
        // under 1024 get a trailing space and no unit.
        int front = (int)(intermediate * 10d);
        return "" + (((float)front)/10f) + " " + units[counter];
    }
    
    /**
     * Sorts the array in place, smallest string first, and returns it.
     */
    public static String[] sortDesc(String[] list)
    {
        int y = list.length;
        for( int x = y; x >= 0; x--)
        {
            for (int i = list.length-1; i > 0; i--)
            {
                // Bubble sort that swaps when the later element is smaller, so the array ends
                // smallest first despite the method name.
                if (0 > list[i].compareTo(list[i - 1]))
                {
                    String temp = list[i];
                    list[i] = list[i - 1];
                    list[i - 1] = temp;
                }
            }
        }
        return list;
    }
    
    /**
     * Sorts the array in place, largest string first, and returns it.
     */
    public static String[] sortAsc(String[] list)
    {
        for (int x = 0; x < list.length; x++)
        {
            for (int i = 0; i < list.length - 1; i++)
            {
                // Swaps when the earlier element is smaller, so the array ends largest first
                // despite the method name.
                if (0 > list[i].compareTo(list[i + 1]))
                {
                    String temp = list[i];
                    list[i] = list[i + 1];
                    list[i + 1] = temp;
                }
            }
        }
        return list;
    }
    
    /**
     * Returns the String keys of the table, ordered by sortAsc.
     */
    public static String[] sortHashKeyStrings(Hashtable hashMap)
    {
        String[] tempList = new String[hashMap.size()];
        Enumeration keys = hashMap.keys();
        for( int ctr=0;ctr<tempList.length;ctr++)
            tempList[ctr] = (String)keys.nextElement();
        return sortAsc(tempList);
    }
    
    public static String formFileNameFormat(String rInterfaceName, int index)
    {
        rInterfaceName = checkForIllegalSymbols(rInterfaceName);
    	// Drops the text from the last dot onward, so "a.b.c" becomes "a.b".
    	if (rInterfaceName.lastIndexOf('.') >= 0) {
    		rInterfaceName = rInterfaceName.substring(0,rInterfaceName.lastIndexOf('.'));
    	}
    	
    	// An empty remainder, such as for ".xml", gives just "descriptor_" plus the index.
    	if (rInterfaceName.equals(""))
    	{
    		rInterfaceName = "descriptor_" + index;
    	}
    	else
    	{
    		rInterfaceName = "descriptor_" + index + "_" + rInterfaceName; 
    	}
    	return rInterfaceName;
    }

	public static String checkForIllegalSymbols(String rInterfaceName)
	{
		String newRInterfaceName = rInterfaceName;
		//If windows and any of the invalid characters are in part of the rInterfaceName OR
		//If linux and any of the the invalid characters are in part of the rInterfaceName
		if((fEnvironment.isWindows() && 
		    Arrays.stream(INVALID_WINDOWS_SPECIFIC_CHARS).anyMatch(character -> rInterfaceName.contains(character.toString()))) ||
		    (fEnvironment.isLinux() && Arrays.stream(INVALID_UNIX_SPECIFIC_CHARS).anyMatch(illegalSymbol -> rInterfaceName.contains(illegalSymbol.toString())))) {

			newRInterfaceName = "InvalidName";
		}

		return newRInterfaceName;
	}
}
