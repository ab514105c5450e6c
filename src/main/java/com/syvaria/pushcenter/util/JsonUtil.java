/*
 * Parses a push message JSON string into PushMsgInfo with fastjson.
 */
package com.syvaria.pushcenter.util;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.syvaria.pushcenter.model.PushMsgInfo;

public class JsonUtil {

	/**
	 * Returns null for empty input, for any parse exception (after printing its stack trace), or
	 * when parsing yields null.
	 */
	public static PushMsgInfo parsePushMsg(String msgJson) {
		if (!TextUtils.isEmpty(msgJson)) {
			PushMsgInfo to = null;
			int features = Feature.config(JSON.DEFAULT_PARSER_FEATURE, Feature.IgnoreNotMatch, true);
			// parse the string to JSON object
			try {

				to = JSON.parseObject(msgJson, PushMsgInfo.class, features);

				if (to != null) {
					return to;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
