/*
 * Turns a JSON string into a BusinessMessage, reading the numeric "mid" from the outer object and
 * the other fields from a nested "content" JSON string when present; empty input or any parse
 * error gives null.
 */
package com.syvaria.message.business.util;

import android.text.TextUtils;

import com.syvaria.message.business.BusinessMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

	public static BusinessMessage parseJson(String json) {
		BusinessMessage msg = null;
		
		if(TextUtils.isEmpty(json)) {
			return msg;
		} else {
			msg = new BusinessMessage();
			try {
				JSONObject jsonObject = new JSONObject(json);
				msg.msgId = jsonObject.getInt("mid");
				if (jsonObject.has("content")) {
				    String jsonContent = jsonObject.getString("content");
				    // The content value is itself JSON text, so it is parsed again and replaces
				    // the outer object for the optional fields below.
				    jsonObject = new JSONObject(jsonContent);
				}
				msg.body = jsonObject.optString("body");
				msg.desc = jsonObject.optString("desc");
				msg.popContent = jsonObject.optString("pop");
				msg.show = jsonObject.optBoolean("show");
				msg.action = jsonObject.optString("action");
				msg.platform = jsonObject.optString("platform");				
			} catch (JSONException e) {
				e.printStackTrace();
				msg = null;
			}
		}
		return msg;
	}
}
