/*
 * Extracts every entry of a zip file under a destination directory, creating parent directories as
 * needed. Returns true only if the whole archive was processed without an exception. Entries are
 * written one at a time through buffered streams, which are closed before the next entry starts.
 */
package com.syvaria.lam.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class LamZipUtil {
	
	public static boolean unzipFile(String srcZipFile, String destDir){
		boolean result = false;
		try{
			// The trailing '/' lets entry names be appended directly, e.g. "out" plus "a/b.txt"
			// gives "out/a/b.txt".
			if(!destDir.endsWith("/")){
				destDir = destDir + "/";
			}
		    ZipFile zf = new ZipFile(srcZipFile);
		    try{
		    BufferedInputStream bIn = null;
		    BufferedOutputStream bOut = null;
		    // Canonical form with a trailing separator, so a sibling such as "out2" doesn't pass
		    // the prefix check for "out".
		    String destCanonicalDir = new File(destDir).getCanonicalPath() + File.separator;
		    Enumeration<?> en = zf.entries();
		    while(en.hasMoreElements()){
		        ZipEntry zipEntry = (ZipEntry) en.nextElement();
		        String entryName = zipEntry.getName();
		        //目标路径出现目录不存在的情况，创建目录
		        File tempFile = new File(destDir);
		        if(!tempFile.exists()){
		        	tempFile.mkdirs();
		        }
		        String path = destDir + entryName;
		        // skip entries that would be extracted outside the target directory
		        if(!new File(path).getCanonicalPath().startsWith(destCanonicalDir)){
		        	continue;
		        }
		        //如果是目录，创建目录
		        if(zipEntry.isDirectory()){
		            new File(path).mkdirs();
		        } else { // 写入文件
		            //先创建文件目录
		            String fileDir = path.substring(0, path.lastIndexOf("/"));
		            File fileDirFile = new File(fileDir);
		            if(!fileDirFile.exists()){
		            	fileDirFile.mkdirs();
		            }
		            try{
			            bOut = new BufferedOutputStream(new FileOutputStream(path));
			            bIn = new BufferedInputStream(zf.getInputStream(zipEntry));
			            // Copies in 1 KiB chunks until read returns -1.
			            byte[] readContent = new byte[1024];
			            int readCount = bIn.read(readContent);
			            while(readCount != -1){
			                bOut.write(readContent, 0, readCount);
			                readCount = bIn.read(readContent);
			            }
		            }finally{
		            	if(bIn != null){
		            		bIn.close();
		            	}
		            	if(bOut != null){
		            		bOut.close();
		            	}
		            }
		        }
		    }
		    }finally{
		    	if(zf != null){
		    		zf.close();
		    	}
		    }
		    // Reached only when no exception escaped; entries that were skipped still count as
		    // success.
		    result = true;
		}catch(Exception ex){
		    ex.printStackTrace();
		}
		return result;
	}
}
