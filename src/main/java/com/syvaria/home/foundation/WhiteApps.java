package com.syvaria.home.foundation;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import com.android.internal.util.XmlUtils;
import com.syvaria.family.miui.R;

import java.util.HashSet;
import java.util.Set;

/**
 * The apps the desktop may show when the white list is on: the preset list
 * (xml/default_white_list, entries with a package and an optional class) and the ones added at run
 * time.
 */
public class WhiteApps {

	private final Set<String> mApps = new HashSet<String>();

	public WhiteApps(Context context) {
		XmlResourceParser parser = context.getResources().getXml(R.xml.default_white_list);
		try {
			XmlUtils.beginDocument(parser, "white_list");
			int depth = parser.getDepth();
			int type;
			while (((type = parser.next()) != XmlResourceParser.END_TAG || parser.getDepth() > depth)
					&& type != XmlResourceParser.END_DOCUMENT) {
				if (type == XmlResourceParser.START_TAG) {
					addWhiteApp(parser.getAttributeValue(null, "package"),
							parser.getAttributeValue(null, "class"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			parser.close();
		}
	}

	/** An entry without a class lets every activity of its package through. */
	public synchronized boolean isWhiteApp(String packageName, String className) {
		return mApps.contains(packageName) || mApps.contains(packageName + "@" + className);
	}

	public synchronized void addWhiteApp(String packageName, String className) {
		if (!TextUtils.isEmpty(packageName)) {
			mApps.add(TextUtils.isEmpty(className) ? packageName : packageName + "@" + className);
		}
	}
}
