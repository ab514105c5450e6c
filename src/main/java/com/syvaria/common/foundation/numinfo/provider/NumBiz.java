/*
 * Keeps the list of location strings that Compacted tables refer to by index, and routes a dialled
 * number to the right lookup. The list is read from the "num.bin.d" asset when the single instance
 * is built, unless MyFileReader.write is set. intern adds to the list while LoadNum builds tables,
 * and getLocation reads it back. getInfoByNumber strips symbols and a leading "86". It then tries
 * the 886, 853 and 852 forms, landlines starting with 0, 11-digit numbers starting with 1, and
 * finally special numbers, using MobileProvider or CityInfoProvider for the final lookup.
 */
package com.syvaria.common.foundation.numinfo.provider;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class NumBiz implements ReadableWritable {
	public static final String NON_ALREADY = "NON_ALREADY";
	private static NumBiz instance;
	private static final Object instanceLocker = new Object();
	/**
	 * A string's index here is the info value stored in Compacted tables, so its order must match
	 * the tables it was saved with.
	 */
	private List<String> list = new ArrayList<String>();
	private Context mContext;
	
	public static NumBiz getInstance(Context context) {
		if (instance == null) {
			synchronized (instanceLocker) {
				if (instance == null) {
					instance = new NumBiz(context);
				}
			}
		}
		
		return instance;
	}
	
	private NumBiz(Context context) {
		mContext = context;
		// With write set, nothing is loaded and the list starts empty, ready for intern to build
		// it.
		if (MyFileReader.write) {
			return;
		}
		
		InputStream in = null; 
		try {
			in = MyFileReader.getInputStream(mContext, "num.bin.d");
			ReadableWriteableUtil.read(this, in);
		}catch (IOException e) {
			// A read failure is only printed; lookups then find no location, or only the entries
			// read so far.
			e.printStackTrace();
		}finally {
		    if (in != null) {
		        try {
                    in.close();
                } catch (IOException e) {
                }
		    }
		}
	}//NumBiz() end
	
	/**
	 * Linear search, so equal text always maps to one index: with list [A, B], intern("B") gives
	 * 1, and intern("C") appends it and gives 2.
	 */
	public int intern(String info) {
		int location = list.indexOf(info);
		if (-1 == location) {
			list.add(info);
			
			location = list.size() - 1;
		}
		
		return location;
	}//intern() end.

	public String getLocation(int num) {
		// An index past the end, e.g. from a table built with a different list, gives null.
		if (num >= list.size()) {
			return null;
		}
		
		return list.get(num);
	}

	public String getInfoByNumber(int viewType, String strTelNum, boolean buildRoot)
	{
        String result = null;

        if(strTelNum == null || strTelNum.length() <= 0){
            return null;
        }
        
        final String fuckIt = removeSymbol(strTelNum);
        String actualNumber = fuckIt;
        
        //去掉86
        if(actualNumber.startsWith("86")){
        	actualNumber = actualNumber.substring(2);
        }
        
		//号码的判断
        if(actualNumber.startsWith("00886") || (actualNumber.startsWith("886") && actualNumber.length() >= 12)){
        	if(actualNumber.startsWith("00886")){
        		actualNumber = actualNumber.substring(5);
        	}else{
        		actualNumber = actualNumber.substring(3);
        	}//if...else...end.
        	
        	// Both forms reduce to the same five-character key: "0912345678" gives "09123", and
        	// "912345678" gives "0" plus "9123". Numbers that fail this shape fall through to the
        	// later checks with the prefix already removed.
        	if((actualNumber.startsWith("09") && (actualNumber.length() == 10)) || ( actualNumber.startsWith("9") && (actualNumber.length() == 9) ))
        	{
                    String mobileSeg = null;
                    if(actualNumber.startsWith("09")){
                    	mobileSeg = actualNumber.substring(0,5);
                    }else{
                	mobileSeg = "0" + actualNumber.substring(0, 4);
                    }//if...else...end.
                    
                    result = MobileProvider.getInstance(mContext).getInfo("tw", 1, mobileSeg, buildRoot);
                    return result;
        	}	
        }
      
        // && binds tighter than ||, so this reads as (00853 with 13 or 14 chars) or (853 with 11
        // or 12 chars).
        if(actualNumber.startsWith("00853") && (actualNumber.length() == 13 || actualNumber.length() == 14) || actualNumber.startsWith("853") && (actualNumber.length() == 11 || actualNumber.length() == 12))				
        {
            String strAfter = null;
            String mobileSeg = null;
            
            if (actualNumber.startsWith("00853")) {
            	strAfter = actualNumber.substring(5);
            }else{
            	strAfter = actualNumber.substring(3);
            }//if...else...end.
            
            if(strAfter.startsWith("06"))
            {
            	strAfter = strAfter.substring(1);
            }//if.end.
            
            // actualNumber becomes the four-character segment, so a segment not starting with 6
            // reaches the later branches in that short form.
            mobileSeg = strAfter.substring(0, 4);
            actualNumber = mobileSeg;
            
            if(mobileSeg.startsWith("6")){
            	result = MobileProvider.getInstance(mContext).getAMInfo("am", 1, mobileSeg, buildRoot);
                return  result;
            }//if...end.
        }
        
        if(actualNumber.startsWith("00852") && (actualNumber.length() == 13 || actualNumber.length() == 14) || actualNumber.startsWith("852") && (actualNumber.length() == 11 || actualNumber.length() == 12))
        {
            String strAfter = null;
            String mobileSeg = null;
            
            if(actualNumber.startsWith("00852")){
            	strAfter = actualNumber.substring(5);
            }else{
            	strAfter = actualNumber.substring(3);
            }//if...else...end.
            
            // A leading 0 after the code is skipped, so the segment is always the next four
            // digits.
            if(strAfter.startsWith("0")){
            	mobileSeg = strAfter.substring(1, 5);
            }else{
            	mobileSeg = strAfter.substring(0, 4);
            }//if...else...end.
			
            result = MobileProvider.getInstance(mContext).getInfo("xg", 1, mobileSeg, buildRoot);
        }else if(actualNumber.startsWith("0") && (actualNumber.length() >= 10)){
			String areaNum = null;
			// Codes starting 01 or 02 are three characters long, e.g. "010" from "01012345678";
			// others take four.
			if(actualNumber.startsWith("01") || actualNumber.startsWith("02") || actualNumber.startsWith("8"))
				areaNum = actualNumber.substring(0,3);
			else
				areaNum = actualNumber.substring(0,4);
			
			result = CityInfoProvider.getInstance(mContext).getCityByNumber(areaNum);
		}else if(actualNumber.startsWith("1") && (actualNumber.length() == 11)){
			final String numHead = actualNumber.substring(0, 3);
			// E.g. "13912345678" gives head "139", which names the table, and identity "1234";
			// viewType is passed on as the length argument.
			final String mobileIdentity = actualNumber.substring(0, 7).substring(3);
			
			result = MobileProvider.getInstance(mContext).getInfo(numHead, viewType, mobileIdentity, buildRoot);
		}else{
			result = CityInfoProvider.getInstance(mContext).getSpecialByNumber(actualNumber);
			// An empty label counts as not found.
			if(result == null || result.length() <= 0)
			{
				result = null;
			}
		}

		return result;
	}
	
	/**
	 * Removes one -, +, : or space and rescans from the start, recursing once per removed
	 * character: "+86 139-1234" becomes "861391234".
	 */
	public String removeSymbol( String str)
	{
		for(int i=0; i<str.length(); i++)
		{
			if(str.charAt(i) == '-' ||
					str.charAt(i) == '+' ||
					str.charAt(i) == ':' ||
					str.charAt(i) == ' ' )
			{
				return removeSymbol(str.substring(0, i) + str.substring(i+1, str.length()));
			}
		}
		return str;
	}
	
	/**
	 * A count of -1 stands for a null list, mirroring write; the list read replaces any existing
	 * one.
	 */
	public void read(DataInputStream src) throws IOException {
		int listSize = src.readInt();
		if (-1 == listSize) {
			list = null;
		}else {
			list = new ArrayList<String>(listSize);
			for (int i = 0; i < listSize; i++) {
				String temp = ReadableWriteableUtil.readString(src);
				list.add(temp);
			}
		}
	}

	public void write(DataOutputStream dest) throws IOException {
		if (null == list) {
			dest.writeInt(-1);
		} else {
			int listSize = list.size();
			dest.writeInt(listSize);
			for(int i = 0; i < listSize; i++){
				ReadableWriteableUtil.writeString(dest, list.get(i));
			}
		}
	}
    
	
}
