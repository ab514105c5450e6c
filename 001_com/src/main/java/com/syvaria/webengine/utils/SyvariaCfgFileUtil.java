package com.syvaria.webengine.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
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
		List<String> lines = new ArrayList<String>();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(cfgFile), "UTF-8"));
			try {
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					lines.add(line);
				}
			} finally {
				reader.close();
			}
		} catch (Exception e) {
			return null;
		}
		return lines;
	}
}
