/*
 * Names the ASCII byte values of the control characters, separators, upper-case letters and
 * digits, so byte-level code can compare raw request bytes against them without building Strings.
 */
package com.zalvavio.foundation.drivers.http;

class AsciiTable {
	static final int LOWER_CASE_OFFSET = 32;//The upper case characters are 65-90 adding this offset place them as 97-122 which are lowercase
	
	/**
	 * A carriage return followed by a line feed ends each HTTP header line.
	 */
	static final byte sReturn = '\r';
	static final byte sLineFeed = '\n';
	static final byte COLON = ':';
	static final byte SPACE = ' ';
	static final byte HORIZONTAL_TAB = '\t';
	static final byte QUESTION_MARK = '?';
	static final byte AMPERSAND = '&';
	
	/**
	 * The letters run from 65 to 90 with no gaps, so adding LOWER_CASE_OFFSET to any of them gives
	 * its lower-case byte, e.g. 'G' 71 becomes 'g' 103.
	 */
	static final byte A = 'A';
	static final byte B = 'B';
	static final byte C = 'C';
	static final byte D = 'D';
	static final byte E = 'E';
	static final byte F = 'F';
	static final byte G = 'G';
	static final byte H = 'H';
	static final byte I = 'I';
	static final byte J = 'J';
	static final byte K = 'K';
	static final byte L = 'L';
	static final byte M = 'M';
	static final byte N = 'N';
	static final byte O = 'O';
	static final byte P = 'P';
	static final byte Q = 'Q';
	static final byte R = 'R';
	static final byte S = 'S';
	static final byte T = 'T';
	static final byte U = 'U';
	static final byte V = 'V';
	static final byte W = 'W';
	static final byte X = 'X';
	static final byte Y = 'Y';
	static final byte Z = 'Z';
	
	/**
	 * The digits run from 48 to 57 with no gaps, so subtracting NUMERAL_0 from a digit byte gives
	 * its value, e.g. '7' 55 minus 48 is 7.
	 */
	static final byte NUMERAL_0 = '0';
	static final byte NUMERAL_1 = '1';
	static final byte NUMERAL_2 = '2';
	static final byte NUMERAL_3 = '3';
	static final byte NUMERAL_4 = '4';
	static final byte NUMERAL_5 = '5';
	static final byte NUMERAL_6 = '6';
	static final byte NUMERAL_7 = '7';
	static final byte NUMERAL_8 = '8';
	static final byte NUMERAL_9 = '9';
}
