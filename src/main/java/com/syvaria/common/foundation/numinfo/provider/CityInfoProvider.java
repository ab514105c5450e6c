/*
 * Maps area codes to city names and special short numbers to their labels, using two text assets
 * parsed once when the process-wide instance is created. getInstance builds the instance lazily
 * with double-checked locking, so only the first caller's Context is kept. readTxtFile turns each
 * line into one map entry, and its index argument picks which of two line formats applies. NumBiz
 * calls the two lookups after it has reduced a dialled number to an area code or a bare special
 * number.
 */
package com.syvaria.common.foundation.numinfo.provider;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/*按城市号段分类*/
public class CityInfoProvider {
	/**
	 * Volatile so that a thread seeing a non-null instance outside the lock also sees its maps
	 * fully set up.
	 */
	private static volatile CityInfoProvider instance;
	private static Object instanceLocker = new Object();
	private Context mContext;
	/**
	 * Starts empty so that lookups return null instead of failing when the asset is missing or
	 * unreadable.
	 */
	private Map<String,String> cityMap = new HashMap<String,String>();
	private Map<String,String> specialMap = new HashMap<String, String>();

	public static CityInfoProvider getInstance(Context context) {
		if (instance == null) {
			synchronized (instanceLocker) {
				if (instance == null) {
					instance = new CityInfoProvider(context);
				}
			}
		}
		
		return instance;
	}

	/**
	 * Both tables are read only once, here. readTxtFile skips a line with fewer than two fields,
	 * such as a blank one.
	 */
	private CityInfoProvider(Context context) {
		mContext = context;
		try {
			cityMap = readTxtFile(mContext,"CityCode.txt",1);
			specialMap = readTxtFile(mContext,"Special.txt",2);
		} catch (Exception e) {
			// Maps that failed to load stay as they were.
		}
	}

	/**
	 * Exact key lookup that returns null when the code is absent; NumBiz passes a three- or
	 * four-character area prefix such as "010".
	 */
	public String getCityByNumber(String strTelNum)
	{
		return cityMap.get(strTelNum);
	}
	
	public String getSpecialByNumber(String strTelNum){
		return specialMap.get(strTelNum);
	}
	
	public static BufferedReader bufread;  
    public static Map<String,String> readTxtFile(Context context, String fileName, int index) throws Exception{     
    	Map<String,String> map = new HashMap<String,String>();
        InputStreamReader read = null;  
        BufferedReader bufread = null;
        try { 
            read = new InputStreamReader(MyFileReader.getInputStream(context, fileName),"UTF-8");  
            bufread = new BufferedReader(read); 
            try {  
                String str = null;
                // Index 1 reads space-separated lines keyed by the second field, e.g. "X 010"
                // gives key "010" and value "X"; any other index reads colon-separated lines keyed
                // by the first field. With duplicate keys the later line wins.
                if (index == 1) {
                	while ((str = bufread.readLine()) != null) {  
                		String temp[] = Utils.splits(str, ' ');
                		if (temp != null && temp.length > 1) {
                			map.put(temp[1],temp[0]);
                		}
                	}  
				}
                else {
                	while ((str = bufread.readLine()) != null) {  
                		String temp[] = Utils.splits(str, ':');
                		if (temp != null && temp.length > 1) {
                			map.put(temp[0],temp[1]);
                		}
                	}
                }
            } catch (IOException e) {  
                // A read error ends parsing early, and the entries gathered so far are still
                // returned.
                e.printStackTrace(); 
            } finally{ 
                if (read != null) { 
                	read.close();  
                }
                if (bufread != null) {
                	bufread.close(); 
                }
            }
        }catch (FileNotFoundException e) {  
            // A missing asset yields an empty map rather than an exception.
            e.printStackTrace();  
        }  
        return map;     
    }  
}
