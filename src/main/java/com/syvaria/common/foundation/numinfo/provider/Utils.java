/*
 * Static helpers for digit arrays and packed ints. They split a string on one character, convert
 * between digit characters, digit bytes and ints, test whether a number lies in an inclusive
 * range, and read or write the high and low 16-bit halves of an int.
 */
package com.syvaria.common.foundation.numinfo.provider;

import java.util.ArrayList;
import java.util.List;

public final class Utils {

	/**
	 * Place values for turn2Int, which caps a digit array at nine digits because a tenth index
	 * would fall outside this array.
	 */
	private static final int[] POW_10 = { 1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000 };
	
	/**
	 * spliting int a string array from the given string.
	 * 
	 * @param text
	 * @param delimiter
	 * @return String array
	 * */
	public static String[] splits(String text, char delimiter) {
		// Returns null for null or empty text or a '\0' delimiter. Each delimiter closes one
		// piece, so ",a" gives "" and "a", but a trailing delimiter adds no empty last piece: "a,"
		// gives only "a". Text without the delimiter comes back whole as one element.
		String[] result = null;
		if (text != null && delimiter != '\0' && text.length() > 0) {
			List<String> list = new ArrayList<String>();
			int cur = 0;
			int i = 0;
			for (; i < text.length(); i++) {
				if (text.charAt(i) == delimiter) {
					list.add(text.substring(cur, i));
					if (i + 1 > text.length()) {
						cur = text.length();
					}
					else {
						cur = i + 1;
					}
				}
			}

			if (cur > 0 && cur != i) {
				list.add(text.substring(cur));
			}
			else if (cur == 0) {
				list.add(text);
			}
			result = new String[list.size()];

			list.toArray(result);
		}
		return result;
	}
	
	/**
	 * Each char is expected to be a digit, so '7' becomes 7; other chars give values outside 0 to
	 * 9.
	 */
	public static byte[] turn2ByteArray(char[] chars) {
		byte[] ret = new byte[chars.length];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = (byte) (chars[i] - '0');
		}
		return ret;
	}
	
	
	public static int getPrefix(int index) {
		return index >>> 16;
	}
	
	/**
	 * Replaces bits 16 and up with newPrefix and keeps the low 16 bits; in main, 0x38 with prefix
	 * 199 reads back as prefix 199 and suffix 56.
	 */
	public static int setPrefix(int index, int newPrefix) {
		return index = (newPrefix << 16) | (0x0000FFFF & index);
	}
	
	public static int getSuffix(int index) {
		return 0x0000FFFF & index;
	}
	
	/**
	 * Clears the low 16 bits and ORs in newSuffix, so newSuffix must fit in 16 bits or it also
	 * sets prefix bits.
	 */
	public static int setLocationIndex(int index, int newSuffix) {
		return index = (~0x0000FFFF & index) | newSuffix;
	}

	/**
	 * Parses both as decimal and tests min <= actual <= min + delta, inclusive at both ends: range
	 * "100" with delta 5 accepts "100" through "105".
	 */
	public static boolean isIn(char[] range, int delta, char[] value) {
		int min = Integer.parseInt(new String(range));
		int actual = Integer.parseInt(new String(value));
		return min <= actual && actual <= (min + delta);
	}
	
	public static boolean isIn(byte[] range, int delta, byte[] value) {
		int min = turn2Int(range);
		int actual = turn2Int(value);
		return min <= actual && actual <= (min + delta);
	}
	
	public static String turn2String(byte[] value) {
		char[] ret = new char[value.length];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = (char) (value[i] + '0');
		}
		return new String(ret);
	}

	/**
	 * Reads digits most significant first by weighting from the last element: {1,2,3} gives 3*1 +
	 * 2*10 + 1*100 = 123.
	 */
	private static int turn2Int(byte[] range) {
		int ret = 0;
		for (int i = 0; i < range.length; i++) {
			ret += range[range.length - 1 - i] * POW_10[i];
		}
		return ret;
	}
	
	public static void println1(String msg) {
		if (msg == null) {
			msg = "NULL";
		}
		System.out.println(msg);
	}	
	
	public static void main(String[] args) {
		int index = 0x00000038;
		index = setPrefix(index, 199);
		System.out.println(String.valueOf(getPrefix(index)));
		System.out.println(String.valueOf(getSuffix(index)));
	}
}
