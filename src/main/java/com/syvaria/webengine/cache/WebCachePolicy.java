/*
 * Holds an ordered list of URL rules that decide whether a URL may be cached. Rules come from text
 * or a config file, one per line. SyvariaCfgFileUtil splits each line into a regular expression
 * and an optional flag, and the rules are appended in order; clear removes them all.
 * canStorageCache returns the flag of the first rule whose pattern is found anywhere in the URL,
 * or false when none matches. Every method locks the rule list.
 */
package com.syvaria.webengine.cache;

import android.content.Context;
import android.text.TextUtils;

import com.syvaria.webengine.utils.SyvariaCfgFileUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebCachePolicy {
	private List<Policy> mPolicys;
	
	WebCachePolicy() {
		mPolicys = new ArrayList<WebCachePolicy.Policy>();
	}
	
	public void defineCacheByContent(Context context, String text) {
		synchronized (mPolicys) {
			if(!TextUtils.isEmpty(text)) {
				text = text.replace("\r", "");
				String[] lines = text.split("\n");
				for(int i = 0; i < lines.length; i++) {
					String line = lines[i];
					List<String> item = SyvariaCfgFileUtil.splitLine(line);
					if (item == null || item.isEmpty()) {
						continue;
					}
					boolean available = true;
					if (item.size() > 1) {
						// Only the exact word true enables a rule; false, TRUE or any other second
						// field disables it, and a line with just a pattern is enabled.
						available = item.get(1).equals("true") ? true : false;
					}
					defineCache(item.get(0), available);
				}
			}
		}
	}
	
	public void defineCache(Context context, String cfg_file) {
		synchronized(mPolicys) {
			Iterable<String> lines = SyvariaCfgFileUtil.linesFrom(context, cfg_file);
			if(lines != null) {
				for(String line : lines) {
					List<String> item = SyvariaCfgFileUtil.splitLine(line);
					if (item == null || item.isEmpty()) {
						continue;
					}
					boolean available = true;
					if (item.size() > 1) {
						available = item.get(1).equals("true") ? true : false;
					}
					defineCache(item.get(0), available);
				}
			}
		}
	}
	
	public void defineCache(String regexp, boolean available) {
		synchronized (mPolicys) {
			Policy policy = new Policy(regexp, available);
			mPolicys.add(policy);
		}		
	}
	
	public void clear() {
		synchronized (mPolicys) {
			mPolicys.clear();
		}
	}
	
	public boolean canStorageCache(String url) {
		synchronized (mPolicys) {
			for(Policy policy : mPolicys) {
				Matcher matcher = policy.regularExpression.matcher(url);
				// find() matches a substring, so the pattern need not cover the whole URL. For
				// example, the rules [\.css true, .* false] allow a.css and refuse a.html.
				if(matcher != null && matcher.find()) {
					return policy.enable;
				}
			}
		}
		return false;
	}
	
	static class Policy {
		Pattern regularExpression;
		boolean enable;
		
		Policy(String regular, boolean able) {
			// An invalid pattern throws PatternSyntaxException out of defineCache, so later lines
			// of the same text or file are not read.
			regularExpression = Pattern.compile(regular);
			enable = able;
		}
	}
}
