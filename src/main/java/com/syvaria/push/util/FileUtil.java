/*
 * Appends timestamped lines to a log file in a folder on external storage. The static block runs
 * once, when the class loads: if storage is mounted, it creates the folder and opens the file for
 * appending, and writeLog prints through that one stream. If storage was absent then, or the open
 * failed, the stream stays null and every writeLog call writes nothing.
 */
package com.syvaria.push.util;

import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;

public class FileUtil {
	private static File file;
	// 路径
	private static String path;
	private static FileOutputStream outputStream = null;

	static {
		// 判断是否存在sd卡
		boolean sdCardExist = android.os.Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState());

		if (sdCardExist) {
			// 目录
			File sdDir = Environment.getExternalStorageDirectory();
			path = sdDir.getAbsolutePath() + "/个推测试/";

			File dir = new File(path);
			if (!dir.exists()) {
				dir.mkdirs();
			}

			file = new File(new File(path), "SyvariaPush测试日志.txt");
			try {
				outputStream = new FileOutputStream(file, true);// true为允许追加写
			} catch (FileNotFoundException e) {
			}
		}
	}

	public static void writeLog(String log) {
		SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm:ss");
		String dateStr = formatter.format(System.currentTimeMillis());

		boolean sdCardExist = android.os.Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState());
		if (sdCardExist) {
			if (outputStream != null) {
				PrintStream p;
				try {
					// The stream flushes on each println, so each line reaches the file at once;
					// the mount check above runs on every call, so lines are skipped while storage
					// is unmounted.
					p = new PrintStream(outputStream, true, "UTF-8");
					p.println(dateStr + " - " + log);
				} catch (IOException e) {
				}
			}
		}
	}
}
