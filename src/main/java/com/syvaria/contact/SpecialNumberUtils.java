package com.syvaria.contact;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.syvaria.family.R;

public class SpecialNumberUtils {
	private static final String SETTINGS_SYSTEM_SYVARIA_SERVICE_PHONE = "syvaria_settings_service_phone";

	public static String getSpecialName(Context context, String number) {
		if (!TextUtils.isEmpty(number) && number.equals(getGuaHaoServiceNumber(context))) return context.getString(R.string.guohao_service_number);
		return null;
	}
	
	private static String getGuaHaoServiceNumber(Context context) {
		String guohaoServiceNumber = Settings.System.getString(
				context.getContentResolver(),
				SETTINGS_SYSTEM_SYVARIA_SERVICE_PHONE);
		if (TextUtils.isEmpty(guohaoServiceNumber)) {
			guohaoServiceNumber = System.getProperty(SETTINGS_SYSTEM_SYVARIA_SERVICE_PHONE);
		}
		return guohaoServiceNumber;
	}
}
