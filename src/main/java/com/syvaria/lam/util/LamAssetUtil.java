/*
 * Copies asset files or whole asset directory trees out of the APK onto the file system, and reads
 * a text asset into a String. copyAsset first tries to open the source as a file. Only if opening
 * fails does it list the path as a directory and recurse into each child with catPath-built paths,
 * stopping at the first child that fails. Failures come back as false or null rather than as
 * exceptions.
 */
package com.syvaria.lam.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class LamAssetUtil {
	private static final int BUFF_SIZE = 1024 * 1024;
	public static boolean copyAsset(Context context, String srcAsset, String dest){
    	try{
			AssetManager am = context.getAssets();
			// A trailing separator is dropped so open and list get the same name, e.g. "www/"
			// becomes "www".
			String trimmedSrc = doTrimLastSepCharOfPath(srcAsset);
			
			LamFileUtil.mkdirsParent(dest);			
			InputStream iss = null;
			OutputStream osd = null;
			try{
				iss = am.open(trimmedSrc);
				osd = new FileOutputStream(dest);
				
			    // A 1 MiB buffer is reused for every read of this file.
			    byte[] buff = new byte[BUFF_SIZE];
			    while (true) {
			      int byteCount = iss.read(buff);
			      if (byteCount == -1) {
			        break;
			      }
			      osd.write(buff, 0, byteCount);
			    }
			    
			    osd.close();
			    iss.close();		        
			    return true;
			} catch (IOException e) {
				if (iss != null) {
					// the file asset was opened but could not be copied
					return false;
				}
				// not a file asset, copy it as a directory below
			} finally {
				if (osd != null) {
					try { osd.close(); } catch (IOException ignored) {}
				}
				if (iss != null) {
					try { iss.close(); } catch (IOException ignored) {}
				}
			}
			
			try{
				String[] subAssetList = am.list(trimmedSrc);
				// The destination directory is created before the recursion, so an asset directory
				// maps to a directory of the same name at dest.
				LamFileUtil.mkdirs(dest);
				
				for(String subAssetName : subAssetList){
					if(!copyAsset(context, LamFileUtil.catPath(trimmedSrc, subAssetName), LamFileUtil.catPath(dest, subAssetName))){
						return false;
					}
				}
				return true;
			}catch (IOException e) {
				return false;
			}
    	}catch(Exception e){
    		e.printStackTrace();
    		return false;
    	}
	}
	
	private static String doTrimLastSepCharOfPath(String path){
		if(path.endsWith("/")){
			return path.substring(0, path.length() - 1);
		}else{
			return path;
		}
	}
	
	public static String readTextAssetFile(Context context, String filePath) {
		String content = null;
		try {
			AssetManager am = context.getAssets();
			InputStream is = am.open(filePath);
			// The buffer is sized from available() and filled by a single read, and the bytes are
			// decoded with the platform default charset; any exception gives null.
			int size = is.available();

			byte[] buffer = new byte[size];
			int readByteCnt = is.read(buffer);

			content = new String(buffer, 0, readByteCnt);

			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return content;
	}

}
