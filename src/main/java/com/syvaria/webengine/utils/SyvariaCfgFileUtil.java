package com.syvaria.webengine.utils;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads config files of lines of blank-separated fields; '#' starts a comment line.
 */
public class SyvariaCfgFileUtil {

	/** The fields of a line; empty for a blank or comment line. */
	public static List<String> splitLine(String line) {
		String text = line == null ? "" : line.trim();
		if (text.isEmpty() || text.startsWith("#")) {
			return new ArrayList<String>();
		}
		return Arrays.asList(text.split("\\s+"));
	}

	/** The lines of an asset file, or null if it can't be read. */
	public static Iterable<String> linesFrom(Context context, String cfgFile) {
		try {
			String text = FileUtil.readToString(context.getAssets().open(cfgFile));
			return text == null ? null : Arrays.asList(text.split("\r?\n"));
		} catch (IOException e) {
			return null;
		}
	}
}
