/*
 * Path and file helpers built on java.io.File: joining paths, making directories, recursive copy
 * and delete, and rename-based replacement of a destination. atomicCopy and atomicRename stage the
 * new content beside dest, move the old dest to a drop path, and then rename the new content into
 * place, so a failed copy leaves dest untouched. Most methods report failure as false instead of
 * throwing.
 */
package com.syvaria.lam.util;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class LamFileUtil {	
	/**
	 * Empty names are skipped, and a '/' is added only when the text so far is non-empty and
	 * doesn't already end in one. E.g. catPath("a/", "b", "", "c") gives "a/b/c", and catPath("",
	 * "x") gives "x".
	 */
	public static String catPath(String dir, String ... names){
		StringBuilder ret = new StringBuilder();
		ret.append(dir);
		if(names == null){
			return ret.toString();
		}
		
		for(String name : names){
			if(TextUtils.isEmpty(name)){
				continue;
			}
			if(ret.length() != 0 && ret.charAt(ret.length() - 1) != '/'){
				ret.append('/');
			}
			ret.append(name);
		}
		
		return ret.toString();
	}
	
	/**
	 * Returns true when the directory already exists; otherwise returns the result of creating it
	 * along with any missing parents.
	 */
	public static boolean mkdirs(String dirPath){
		File dir = new File(dirPath);
		if(dir.isDirectory()){
			return true;
		} else {
			return dir.mkdirs();
		}
	}
	
	public static boolean mkdirsParent(String filePath){
		File parent = new File(filePath).getParentFile();
		if(parent.isDirectory()){
			return true;
		}else{
			return parent.mkdirs();
		}
	}
	
	/**
	 * dest is deleted first, whether a file or a whole tree, so the rename isn't blocked by an
	 * existing target.
	 */
	public static boolean rename(String src, String dest){
		LamFileUtil.delete(dest);
		File newFile = new File(src);
		return newFile.renameTo(new File(dest));
	}
	
	public static boolean copy(String src, String dest){
		try{
			LamFileUtil.mkdirsParent(dest);
			
		    File oldFile = new File(src);    
		    // A missing src matches neither branch and returns false.
		    if(oldFile.isFile()){
		    	InputStream iss = new FileInputStream(src);
		    	try{
		    	OutputStream osd = new FileOutputStream(dest);
		    	try{
		    	
		        byte[] buff = new byte[BUFF_SIZE];
		        while (true) {
		          int byteCount = iss.read(buff);
		          if (byteCount == -1) {
		            break;
		          }
		          osd.write(buff, 0, byteCount);
		        }
		        
		    	}finally{
		        osd.close();
		    	}
		    	}finally{
		        iss.close();
		    	}
			    return true;
		    } else if(oldFile.isDirectory()){
		    	String[] subFileList = oldFile.list();
		    	// Only one level is created here, because mkdirsParent above already made the
		    	// parent. Children are copied one by one, stopping at the first failure.
		    	new File(dest).mkdir();		    	
		    	for(String subFileName : subFileList){
		    		if(!copy(catPath(src, subFileName), catPath(dest, subFileName))){
		    			return false;
		    		}
		    	}
		    	return true;
		    } else {
		    	return false;
		    }
	    }catch(Exception e){
	    	e.printStackTrace();
	    	return false;
	    }
	}
	
	private static final int BUFF_SIZE = 1024 * 1024;
	/**
	 * Depth-first: children are deleted before their directory. A path that doesn't exist counts
	 * as deleted.
	 */
	public static boolean delete(String path){
		LamFileUtil.mkdirsParent(path);
		File rootFile = new File(path);
		if (rootFile.exists()) {
			if(rootFile.isDirectory()){
				String[] subFileList = rootFile.list();
				if(subFileList != null){
			    	for(String subFileName : subFileList){
			    		if(!delete(catPath(path, subFileName))){
			    			return false;
			    		}
			    	}
				}
				return rootFile.delete();
			} else{
				return rootFile.delete();
			}
	    }else{
	    	return true;
	    }
	}
	
	/**
	 * Order: src is copied to destSwap, dest is renamed to destDrop (rename clears destDrop
	 * first), destSwap is renamed to dest, and destDrop is deleted if clearupDrop is set. If the
	 * copy fails, dest is never touched and false is returned.
	 */
	public static boolean atomicCopy(String src, String dest, String destSwap, String destDrop, boolean clearupDrop){
		LamFileUtil.delete(destSwap);
		if(copy(src, destSwap)){
			LamFileUtil.rename(dest, destDrop);
			if(LamFileUtil.rename(destSwap,dest)){
				if(clearupDrop){
					LamFileUtil.delete(destDrop);
				}
				return true;
			}else{
				return false;
			}
		}else{
			return false;
		}
	}
	
	/**
	 * If the final rename fails, the old dest is left at destDrop, src stays where it was, and
	 * false is returned.
	 */
	public static boolean atomicRename(String src, String dest, String destDrop, boolean clearupDrop){
		LamFileUtil.delete(destDrop);
		LamFileUtil.rename(dest, destDrop);
		if(!LamFileUtil.rename(src, dest)){
			return false;
		}else{
			if(clearupDrop){
				LamFileUtil.delete(destDrop);
			}
			return true;
		}
	}
	
	public static boolean writeTextFile(String filePath, String content){
		try{
			LamFileUtil.mkdirsParent(filePath);
	
			OutputStream outs = new FileOutputStream(filePath);
			try{
			// Encodes with the platform default charset and overwrites any existing file.
			outs.write(content.getBytes());
			}finally{
	        outs.close();
			}

	        return true;
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}
	
	public static String readTextFile(String filePath){
		String content = null;
		try{
			InputStream is = new FileInputStream(filePath);
			// Uses the same single-read approach as readTextAssetFile and gives null on any
			// exception.
			int size = is.available();
	 
			byte[] buffer = new byte[size];
			int readBytesCount = is.read(buffer);

			content = new String(buffer, 0, readBytesCount);
			
			is.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		return content;
	}
}
