/*
 * Resolves a mobile number segment to a location string by binary search over per-prefix Compacted
 * tables. Tables are loaded on first demand by buildRoot and cached in a static synchronized map
 * keyed by prefix, so every caller and thread shares them. getInfo lets a caller ask without
 * loading, and it returns NumBiz.NON_ALREADY when the table is not cached yet. Found entries carry
 * a NumBiz index, which NumBiz turns back into text.
 */
package com.syvaria.common.foundation.numinfo.provider;

import android.content.Context;

import com.syvaria.common.foundation.numinfo.provider.LoadNum.Compacted;
import com.syvaria.family.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MobileProvider {
	private static volatile MobileProvider instance;
	private static final Object instanceLocker = new Object();
	private Context mContext;

	private static volatile Map<String, Compacted> root = Collections.synchronizedMap(new HashMap<String, Compacted>());
	public static final ByteArrayComparator C = new ByteArrayComparator();
	
	public static MobileProvider getInstance(Context context) {
		if (instance == null) {
			synchronized (instanceLocker) {
				if (instance == null) {
					instance = new MobileProvider(context);
				}
			}
		}
		
		return instance;
	}

	private MobileProvider(Context context) {
		mContext = context;
	}
	
	private Compacted buildRoot(Map<String, Compacted> root, //
			String prefix
			) throws IOException {
		Compacted through = root.get(prefix);
		if(null != through){
			return through;
		}
		
		// With compacted set, the serialized ".bin.d" asset is read into a fresh Compacted.
		// Otherwise the text ".bin" is parsed, keeping whole numbers for tw, am and xg and
		// dropping three leading characters for the rest.
		if (MyFileReader.compacted) {
			through = new Compacted();
			InputStream in = null;
			try {
			    in = MyFileReader.getInputStream(mContext, prefix + ".bin.d");
				ReadableWriteableUtil.read(through, in);
			} finally {
			    if (in != null) {
			        try {
                        in.close();
                    } catch (IOException e) {
                    } 
			    }
			}// try end
		} else {
			if (prefix.equals("tw") || prefix.equals("am")
					|| prefix.equals("xg")) {
				through = LoadNum.loadNum(mContext, prefix + ".bin", LoadNum.IDENTITY);
			} else {
				through = LoadNum.loadNum(mContext, prefix + ".bin", LoadNum.SUB3);
			}
		}
		
		root.put(prefix, through);
		return through;
	}
	
	public String getInfo(String prefix, //
			int mobileLen, //
			String mobileIdentify, //
			boolean buildRoot
	) {
		try {
		    Map<String, Compacted> myRoot = root;

			Compacted through = myRoot.get(prefix); 
			// Without buildRoot, an uncached prefix gets the NON_ALREADY marker. This sets it
			// apart from null, which means not found or an IOException during loading.
			if (through == null && !buildRoot) {
			    return NumBiz.NON_ALREADY;
			}

			return (through == null
			        ? getInfo(buildRoot(myRoot, prefix), mobileIdentify, mobileLen)
			        : getInfo(through, mobileIdentify, mobileLen));
		} catch (IOException e) {
			return null;
		}
	}

	public String getAMInfo(String prefix, //
			int mobileLen, //
			String mobileIdentifyCode, //
			boolean buildRoot
			) {
		// These three codes return a fixed string resource before any table lookup.
		if (mobileIdentifyCode.equals("6600")) {
			return mContext.getString(R.string.CTM);
		}
		else if (mobileIdentifyCode.equals("6604")) {
			return mContext.getString(R.string.DMCM);
		}
		else if (mobileIdentifyCode.equals("6605")) {
			return mContext.getString(R.string.CMM);
		}
		return getInfo(prefix, mobileLen, mobileIdentifyCode,buildRoot);
	}
	
	private String getInfo(Compacted com, //
			String tel,  //
			int mobileLen //
			) {
		byte[] telident = Utils.turn2ByteArray(tel.toCharArray());
		int info = -2;
		// com.number must be sorted in the order of C. binarySearch returns the index on an exact
		// hit, otherwise minus the insertion point minus one; -1 means the number sorts before
		// every entry.
		int tmp = Arrays.binarySearch(com.number, telident, C);
		if(0 == (tmp + 1)){
			return null;
		}
		
		if(tmp < 0){
		    // The entry just below the insertion point is the start of the only run that could
		    // cover the number; e.g. tmp -5 gives insertion point 4 and result 3. Utils.isIn then
		    // checks the number against that entry using the run length compact stored.
		    int result = -tmp - 1 - 1;
			info = com.info[result];
			int same = Utils.getPrefix(info);
			byte[] toFindSrc = com.number[result];
			boolean find = Utils.isIn(toFindSrc, same, telident);
			if(find){
			    return NumBiz.getInstance(mContext).getLocation(Utils.getSuffix(info));
			}else {//未找到
			    return null;
			}//if...else...end.
		}else{//精确匹配
		    info = com.info[tmp];
		    // Utils.getSuffix strips the run length, leaving the NumBiz index.
		    return NumBiz.getInstance(mContext).getLocation(Utils.getSuffix(info));
		}//if...else...end.
	}
}
