/*
 * Static helpers for local file I/O that catch exceptions and report failure as false, null or 0
 * instead of throwing. The read methods load a whole file or stream into memory. Writes and copies
 * stream data in 1024-byte chunks and first create missing parent directories through
 * createParentDir(). copy() and deleteDir() recurse into subdirectories; deleteDir() skips any
 * child whose name contains an ignore-list entry and removes a directory itself only once it is
 * empty.
 */
package com.syvaria.webengine.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class FileUtil {

	public static boolean isExist(String fileName) {
		return new File(fileName).exists();
	}

	public static String getFileName(String filePath) {
		return new File(filePath).getName();
	}

	/**
	 * 获得文件或目录的大小
	 * 
	 * @param fileName
	 * @return
	 */
	public static long getFileSize(String fileName) {
		File file = new File(fileName);
		// A missing path gives 0.
		return !file.exists() ? 0 : file.length();
	}

	/**
	 * 获得文件或目录的最后修改时间
	 * 
	 * @param fileName
	 * @return
	 */
	public static long getFileLastModified(String fileName) {
		long time = 0;
		try {
			time = new File(fileName).lastModified();
		} catch (Exception e) {

		}
		return time;
	}

	/**
	 * 获得文件或目录的最后修改时间
	 * 
	 * @param file
	 * @return
	 */
	public static long getFileLastModified(File file) {
		// A null file throws inside the try and gives 0, the same value lastModified() returns for
		// a missing file.
		long time = 0;
		try {
			time = file.lastModified();
		} catch (Exception e) {

		}
		return time;
	}

	/**
	 * 读取文件
	 * 
	 * @param fileName
	 * @return
	 */
	public static byte[] read(String fileName) {
		FileInputStream fin = null;
		byte[] buffer = null;
		try {
			buffer = null;
			// Sizes the buffer from available() and fills it with one read call. A failure before
			// the buffer exists, such as a missing file, gives null.
			fin = new FileInputStream(fileName);
			buffer = new byte[fin.available()];
			fin.read(buffer);
		} catch (Exception e) {
		} finally {
            if ( fin != null ) {
                try {
                    fin.close();
                } catch (IOException ex) {
                }
            }
		}
		return buffer;
	}

	/**
	 * 读取文件
	 * 
	 * @param stream
	 * @return
	 */
	public static byte[] read(InputStream stream) {
		// Takes ownership of the stream and closes it before returning. A null stream fails inside
		// the try and gives null, while an empty stream gives an empty array.
		byte[] buffer = null;
		try {
			buffer = null;
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			byte[] chunk = new byte[1024];
			int n;
			while ((n = stream.read(chunk)) != -1) {
				bout.write(chunk, 0, n);
			}
			buffer = bout.toByteArray();
		} catch (Exception e) {
		} finally {
			if (stream != null) {
				try {
                    stream.close();
				} catch (IOException e) {
				}
			}
		}
		return buffer;
	}

	/**
	 * 读取文件
	 * 
	 * @param fileName
	 * @return
	 */
	public static String readToString(String fileName) {
		byte[] buffer = FileUtil.read(fileName);
        if ( buffer == null ) {
            return null;
        }
		// Decodes with the platform default charset; a null from read() becomes a null string.
		return new String(buffer);
	}

	/**
	 * 读取文件
	 * 
	 * @param stream
	 * @return
	 */
	public static String readToString(InputStream stream) {
		byte[] buffer = FileUtil.read(stream);
        if ( buffer == null ) {
            return null;
        }
        return new String(buffer);
	}
	
	/**
	 * 写文件
	 * 
	 * @param stream
	 * @param fileName
	 * @param append
	 * @return
	 */
	public static boolean write(InputStream stream, String fileName, boolean append) {
		boolean success = false;
		// A null stream returns false without touching the file. The input stream stays open and
		// only the output is closed; append false truncates any existing file.
		if (stream != null) {
			try {
				File file = new File(fileName);
				createParentDir(file);
				OutputStream outStream = null;
				try {
					outStream = new FileOutputStream(file, append);
					byte[] buffer = new byte[1024];
					int len = 0;
					int byteread = 0;
					while ((byteread = stream.read(buffer)) != -1) {
						outStream.write(buffer, 0, byteread);
						len += byteread;
					}
					success = true;
				} finally {
					if (outStream != null) {
						try {
							outStream.close();
						} catch (Exception e) {
						}
					}
				}
			} catch (Exception e) {
			}
		}
		return success;
	}

	/**
	 * 写文件
	 * 
	 * @param buffer
	 * @param fileName
	 * @param append
	 * @return
	 */
	public static boolean write(byte[] buffer, String fileName, boolean append) {
		boolean success = false;
		if (buffer != null) {
			File file = new File(fileName);
			createParentDir(file);
			FileOutputStream fout = null;
			try {
				fout = new FileOutputStream(fileName, append);
				fout.write(buffer);
				success = true;
			} catch (Exception e) {

			} finally {
                if ( fout != null ) {
                    try {
                        fout.close();
                    } catch (IOException e) {
                    }
                }
			}
		}
		return success;
	}

	/**
	 * 写文件
	 * 
	 * @param str
	 * @param fileName
	 * @param append
	 * @return
	 */
	public static boolean write(String str, String fileName, boolean append) {
		if (str == null) {
			return false;
		}
		// Encodes with the default charset, so an empty string writes zero bytes and, with append
		// false, empties the file and returns true.
		return FileUtil.write(str.getBytes(), fileName, append);
	}

	/**
	 * 移动文件或目录
	 * 
	 * @param srcFileName
	 * @param dstFileName
	 * @return
	 */
	public static boolean move(String srcFileName, String dstFileName) {
		boolean success = false;
		try {
			File srcFile = new File(srcFileName);
			if (srcFile.exists()) {
				File dstFile = new File(dstFileName);
				createParentDir(dstFile);
				// Parent directories are created first because renameTo() fails when the
				// destination's directory is missing. A missing source returns false.
				success = srcFile.renameTo(dstFile);
			}
		} catch (Exception e) {

		}
		return success;
	}

	/**
	 * 复制文件或目录
	 * 
	 * @param srcFileName
	 * @param dstFileName
	 * @param overlay
	 * @return
	 */
	public static boolean copy(String srcFileName, String dstFileName, boolean overlay) {
		boolean success = false;
		try {
			File srcFile = new File(srcFileName);
			if (srcFile.exists()) {
				// A file copied to a path ending in "/" keeps its own name, so copying "a/b.txt"
				// to "out/" targets "out/b.txt".
				if (!srcFile.isDirectory() && dstFileName.endsWith("/")) {
					dstFileName = dstFileName + srcFile.getName();
				}
				File dstFile = new File(dstFileName);
				if (srcFile.isFile()) {
					success = copyFile(srcFile, dstFile, overlay);
				} else {
					createParentDir(dstFile);
					dstFile.mkdirs();
					// If listFiles() returns null, the loop throws, the exception is caught and
					// the result is false. Results of individual children are not checked, so a
					// finished loop reports true.
					File[] children = srcFile.listFiles();
					for (int i = 0; i < children.length; i++) {
						File childFile = children[i];
						String cSrcFileName = srcFileName + File.separator + childFile.getName();
						String cDstFileName = dstFileName + File.separator + childFile.getName();
						if (childFile.isFile()) {
							copyFile(new File(cSrcFileName), new File(cDstFileName), overlay);
						} else {
							copy(cSrcFileName, cDstFileName, overlay);
						}
					}
					success = true;
				}
			}
		} catch (Exception e) {

		}
		return success;
	}

	/**
	 * 删除文件
	 * 
	 * @param fileName
	 * @return
	 */
	public static boolean delete(String fileName) {
		boolean result = false;
		try {
			File file = new File(fileName);
			if (file.exists()) {
				result = file.delete();
			}
		} catch (Exception e) {

		}
		return result;
	}

	/**
	 * 删除目录
	 * 
	 * @param fileName
	 * @param ignoreList
	 *            不删除的文件组
	 */
	public static boolean deleteDir(String fileName, List<String> ignoreList) {
		// Returns true for any existing directory, even when ignored or undeletable children stop
		// the directory itself from being removed. A path that is missing or is a plain file gives
		// false.
		boolean success = false;
		try {
			File file = new File(fileName);
			if (file.exists() && file.isDirectory()) {
				File[] children = file.listFiles();
				for (int i = 0; i < children.length; i++) {
					File childFile = children[i];
					if (childFile != null && !checkIgnore(childFile.getName(), ignoreList)) {
						if (childFile.isFile()) {
							delete(childFile.getPath());
						} else {
							deleteDir(childFile.getPath(), ignoreList);
						}
					}
				}
				if (getDirChildrenCount(file) == 0) {
					file.delete();
				}
				success = true;
			}
		} catch (Exception e) {

		}
		return success;
	}

	/**
	 * 复制文件
	 * 
	 * @param srcFile
	 * @param dstFile
	 * @param overlay
	 * @return
	 */
	private static boolean copyFile(File srcFile, File dstFile, boolean overlay) {
		boolean success = false;
        if ( srcFile == null || dstFile == null ) {
            return success;
        }
		// With overlay set, an existing destination is deleted before the copy. Without it, an
		// existing destination is left alone and false is returned.
		if (overlay) {
			if (dstFile.exists()) {
				dstFile.delete();
			}
		} else if (dstFile.exists()) {
			return success;
		}
		createParentDir(dstFile);
		InputStream inStream = null;
		OutputStream outStream = null;
		try {
			inStream = new FileInputStream(srcFile);
			outStream = new FileOutputStream(dstFile);
			byte[] buffer = new byte[1024];
			int len = 0;
			int byteread = 0;
			while ((byteread = inStream.read(buffer)) != -1) {
				outStream.write(buffer, 0, byteread);
				len += byteread;
			}
			success = true;
		} catch (Exception e) {

		} finally {
			try {
                if ( inStream != null ) {
                    inStream.close();
                }
                if ( outStream != null ) {
                    outStream.close();
                }
			} catch (Exception e) {
			}
		}
		return success;
	}

	/**
	 * 获得文件夹内的子文件或子文件夹的数量
	 * 
	 * @param file
	 * @return
	 */
	private static int getDirChildrenCount(File file) {
		int count = 0;
		try {
			// list() returns null for a path that is not a readable directory, which counts as 0
			// children.
			String[] children = file.list();
			if (children != null) {
				count = children.length;
			}
		} catch (Exception e) {

		}
		return count;
	}

	/**
	 * 检查是否忽略
	 * 
	 * @param fileName
	 * @param ignoreStrList
	 * @return
	 */
	private static boolean checkIgnore(String fileName, List<String> ignoreStrList) {
		// A substring match, so the ignore entry "log" also spares "catalog.txt". A null name or a
		// null list ignores nothing.
		if (fileName == null || ignoreStrList == null) {
			return false;
		}
		for (String block : ignoreStrList) {
			if (fileName.contains(block)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 创建父级目录
	 * 
	 * @param file
	 */
	private static void createParentDir(File file) {
		try {
			// A bare file name has no parent, so nothing is created for it.
			if (file.getParentFile() != null && !file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
		} catch (Exception e) {

		}
	}

}
