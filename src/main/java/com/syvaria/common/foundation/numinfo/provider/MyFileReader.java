/*
 * Holds global switches read by NumBiz (write) and MobileProvider (compacted), and opens every
 * data file by name from the app's assets under "locale/".
 */
package com.syvaria.common.foundation.numinfo.provider;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

public final class MyFileReader {

	public static enum Platform {
	    Andoird, Plain
	}
	
    public static boolean write = false;
	public static boolean compacted = true;
	public static String dir = "C:/data/xyz/workspace/maven.1341829884343/trunk/allnuminfo/";
		
	public static InputStream getInputStream(Context context, String name)
		throws IOException {
	    return context.getAssets().open("locale/" + name);
	}
}
