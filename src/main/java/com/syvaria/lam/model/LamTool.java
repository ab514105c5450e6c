/*
 * Holds stateless helpers for the pack system. They build pack directory and file names from a
 * LamPackName and check that resolved paths stay inside the packs directory. They compare dotted
 * version strings and convert app, system and file URLs into app names or real URLs. They also
 * fill cursor rows with app fields and look up JSON values suffixed by locale or screen density.
 */
package com.syvaria.lam.model;

import android.database.MatrixCursor;
import android.util.DisplayMetrics;

import com.syvaria.lam.util.LamFileUtil;
import com.syvaria.library.tools.ArrayUtil;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LamTool
{
	// ----------
	
	public static String makePackDirName(LamPackName packName)
	{
		// The pack directory is the organization folder with the artifact folder inside it.
		return LamFileUtil.catPath(packName.organization, packName.artifact);
	}
	
	public static String makeZipPackFileName(LamPackName packName)
	{
		return packName.organization + LamConst.PACK_NAME_SPLITTER + packName.artifact + LamConst.ZIPPACK_FILEEXT;
	}
	
	public static String makeStdPackJarFileName(LamPackName packName)
	{
		return packName.organization + LamConst.PACK_NAME_SPLITTER + packName.artifact + LamConst.STD_PACK_JAR_FILEEXT;
	}
	
	/** 如果存在老的Jar文件且标准命名的文件不存在，重命名为标准命名并返回重命名结果；无需重命名时返回true */
	public static boolean standardizeJarFileName(String packsDirPath, LamPackName packName)
	{
		String packDirName = makePackDirName(packName);
		String rawJarFilePath = LamFileUtil.catPath(packsDirPath, packDirName, LamConst.PACK_JAR_FILENAME);
		String stdJarFilePath = LamFileUtil.catPath(packsDirPath, packDirName, makeStdPackJarFileName(packName));
		// Both paths are checked after canonicalization, so a pack name holding ".." parts cannot
		// make the rename reach outside packsDirPath.
		if (!isPathInsideDir(rawJarFilePath, packsDirPath) || !isPathInsideDir(stdJarFilePath, packsDirPath))
		{
			return false;
		}
		// True when there is no old jar, when the standard file already exists (the old one is
		// left in place), or when the rename succeeds.
		return (!(new File(rawJarFilePath).isFile()) || (new File(stdJarFilePath)).exists() || LamFileUtil.rename(rawJarFilePath, stdJarFilePath));
	}
	
	/**
	 * Compares canonical paths, so "..", "." and symbolic links are resolved before the prefix
	 * test.
	 */
	private static boolean isPathInsideDir(String filePath, String dirPath)
	{
		try
		{
			String dir = new File(dirPath).getCanonicalPath();
			String file = new File(filePath).getCanonicalPath();
			// The added separator stops a sibling such as "/data/packs2" from passing as inside
			// "/data/packs".
			return (file.equals(dir) || file.startsWith(dir.endsWith(File.separator) ? dir : dir + File.separator));
		}
		catch (IOException e)
		{
			return false;
		}
	}
	
	// ----------
	
	/** 比较版本号字符串，小于返回负值、等于返回0、大于返回正值 */
	public static int compareVersion(String version1, String version2)
	{
		if (version1 == null && version2 == null)
		{
			return 0;
		}
		else if (version1 == null)
		{
			return -1;
		}
		else if (version2 == null)
		{
			return 1;
		}
		else if (version1.length() == 0 || version2.length() == 0)
		{
			// An empty version sorts before any non-empty one: "" against "1" gives -1.
			return version1.length() - version2.length();
		}
		else if (version1.equals(version2))
		{
			return 0;
		}
		
		// The argument is a regex, so the dot is escaped to split on literal dots.
		String[] ver1PartArr = version1.split("\\.");
		String[] ver2PartArr = version2.split("\\.");
		final int partCount = Math.min(ver1PartArr.length, ver2PartArr.length);
		
		for (int partIndex = 0; partIndex < partCount; ++partIndex)
		{
			final String ver1Part = ver1PartArr[partIndex];
			final String ver2Part = ver2PartArr[partIndex];
			
			// Parts are compared by length first and then as text, so digit-only parts without
			// leading zeros compare numerically: "1.10" against "1.9" gives 2 - 1 = 1.
			if (ver1Part.length() != ver2Part.length())
			{
				return (ver1Part.length() - ver2Part.length());
			}
			
			int partCR = ver1Part.compareTo(ver2Part);
			if (partCR != 0)
			{
				return partCR;
			}
		}
		
		// When every shared part is equal, the version with more parts is greater: "1.2.0" against
		// "1.2" gives 1.
		return (ver1PartArr.length - ver2PartArr.length);
	}
	
	// ----------
	
	public static String makeLamAppUrl(LamAppName appName)
	{
		return LamConst.LAM_APP_URL_LEADER + appName.organization + "/" + appName.name;
	}
	
	public static boolean isLamAppUrl(String url)
	{
		return (url != null && url.startsWith(LamConst.LAM_APP_URL_LEADER));
	}
	
	public static LamAppName extractAppNameFromUrl(String url)
	{
		LamAppName name = null;
		
		if (isLamAppUrl(url))
		{
			// Exactly two segments are needed: "org/app" gives organization "org" and name "app",
			// while "org/app/x" gives null. split drops trailing empty strings, so "org/app/" is
			// still accepted.
			String[] parts = url.substring(LamConst.LAM_APP_URL_LEADER.length()).split("/");
			if (parts != null && parts.length == 2)
			{
				name = LamAppName.create(parts[0], parts[1]);
			}
		}
		
		return name;
	}
	
	// ----------
	
	public static boolean isLamSysUrl(String url)
	{
		return (url != null && url.startsWith(LamConst.LAM_SYS_URL_LEADER));
	}
	
	public static String makeRealUrlOfLamSysUrl(String url)
	{
		final String realUrl;
		if (!isLamSysUrl(url))
		{
			realUrl = null;
		}
		else
		{
			// The rest of the URL after the leader is joined onto the asset base path.
			String path = url.substring(LamConst.LAM_SYS_URL_LEADER.length());
			realUrl = LamFileUtil.catPath(LamConst.ASSET_SYS_PAGE_REAL_URLBASE, path);
		}
		
		return realUrl;
	}
	
	// ----------
	
	public static boolean isLamFileUrl(String url)
	{
		return (url != null && url.startsWith(LamConst.LAM_FILE_URL_LEADER));
	}
	
	public static String makeRealUrlOfLamFileUrl(String url, String packsDir)
	{
		String realUrl = null;
		
		if (isLamFileUrl(url))
		{
			// The limit of 3 keeps later slashes in the path: "org/art/img/a.png" gives pack
			// org/art and path "img/a.png".
			String[] packNameParts = url.substring(LamConst.LAM_FILE_URL_LEADER.length()).split("/", 3);
			if (packNameParts != null && packNameParts.length == 3)
			{
				realUrl = makeRealUrlOfPathInPack(packNameParts[2], packsDir, LamPackName.create(packNameParts[0], packNameParts[1]));
			}
		}
		
		return realUrl;
	}
	
	// ----------
	
	public static String makeRealUrlOfPathInPack(String path, String packsDir, LamPackName packName)
	{
		// A path containing "://" is treated as a full URL and returned as it is. Any other path
		// is resolved inside the pack directory and gives null if it would leave packsDir.
		if (!path.contains("://"))
		{
			String filePath = LamFileUtil.catPath(packsDir, makePackDirName(packName), path);
			return (isPathInsideDir(filePath, packsDir) ? ("file://" + filePath) : null);
		}
		else
		{
			return path;
		}
	}
	
	// ----------
	
	/** 验证(并修正)列表。列表为null时返回全部列，如果列表全部有效则返回原列表，如果为空或有无效项则返回null */
	public static String[] validateProjection(String[] projection, String[] allColumnNames)
	{
		// The identity test lets callers pass the full column array itself without a scan.
		if (projection == null || projection == allColumnNames)
		{
			projection = allColumnNames;
		}
		else if (projection.length == 0)
		{
			projection = null;
		}
		else
		{
			for (String column : projection)
			{
				// One unknown column rejects the whole projection.
				if (ArrayUtil.arrayIndexOf(allColumnNames, column) == -1)
				{
					projection = null;
					break;
				}
			}
		}
		
		return projection;
	}
	
	// ----------
	
	public static void addAppRowIntoMatrixCursor(MatrixCursor matrixCursor, LamAppMeta app, String curPacksDirPath)
	{
		MatrixCursor.RowBuilder rowBuilder = matrixCursor.newRow();
		
		// Values are added in the cursor's column order; any column not matched below gets null,
		// so each row stays the same width as the header.
		final int columnCount = matrixCursor.getColumnCount();
		
		for (int i = 0; i < columnCount; ++i)
		{
			String columnName = matrixCursor.getColumnName(i);
			
			String value = null;
			
			if (columnName.equals("app_url"))
			{
				value = makeLamAppUrl(app.appName);
			}
			else if (columnName.equals("app_ver"))
			{
				value = app.appVer;
			}
			else if (columnName.equals("app_label"))
			{
				value = app.appLabel;
			}
			else if (columnName.equals("icon_file_url"))
			{
				value = makeRealUrlOfPathInPack(app.iconFilePath, curPacksDirPath, app.belongPackName);
			}
			
			rowBuilder.add(value);
		}
	}
	
	// ----------
	
	public static Object jsonOptByLang(JSONObject json, String name, Locale locale)
	{
		// Tries the full locale first, then shorter prefixes: "zh_CN" looks up "name@zh_CN", then
		// "name@zh", then plain "name".
		String lang = locale.toString();
		
		while (!lang.isEmpty())
		{
			try
			{
				return json.get(name + "@" + lang);
			}
			catch (JSONException e)
			{
				int pos = lang.lastIndexOf('_');
				lang = (pos != -1 ? lang.substring(0, pos) : "");
			}
		}
		
		return json.opt(name);
	}
	
	public static Object jsonOptByDpi(JSONObject json, String name, DisplayMetrics metrics)
	{
		final String[] allDpiName = {
				"ldpi",
				"mdpi",
				"hdpi",
				"xhdpi",
				"xxhdpi",
				"xxxhdpi"
		};
		
		final int[] allDpi = {
				DisplayMetrics.DENSITY_LOW,
				DisplayMetrics.DENSITY_MEDIUM,
				DisplayMetrics.DENSITY_HIGH,
				DisplayMetrics.DENSITY_XHIGH,
				DisplayMetrics.DENSITY_XXHIGH,
				DisplayMetrics.DENSITY_XXXHIGH
		};
		
		// Picks the first bucket at least as dense as the device, or the densest one if the device
		// exceeds them all: 200 dpi is above DENSITY_MEDIUM (160) but not DENSITY_HIGH (240), so
		// it maps to "hdpi".
		int dpiIndex = allDpi.length - 1;
		for (int i = 0; i < allDpi.length; ++i)
		{
			if (metrics.densityDpi <= allDpi[i])
			{
				dpiIndex = i;
				break;
			}
		}
		
		try
		{
			// If hdpi is missing, the order becomes mdpi, ldpi, xhdpi, xxhdpi, xxxhdpi, and
			// finally the plain key.
			return json.get(name + "@" + allDpiName[dpiIndex]);
		}
		catch (JSONException e)
		{
			// 先尝试更低的密度，再尝试更高的密度
			for (int i = dpiIndex - 1; i >= 0; --i)
			{
				try
				{
					return json.get(name + "@" + allDpiName[i]);
				}
				catch (JSONException ex)
				{
				}
			}
			
			for (int i = dpiIndex + 1; i < allDpi.length; ++i)
			{
				try
				{
					return json.get(name + "@" + allDpiName[i]);
				}
				catch (JSONException ex)
				{
				}
			}
			
			// opt returns null if even the plain key is missing.
			return json.opt(name);
		}
	}
	
}
