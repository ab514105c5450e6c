/*
 * Guesses the device vendor ROM from Android system properties and, for some checks, from the
 * build fingerprint. The properties are read by calling the hidden SystemProperties.get(String)
 * through reflection. One instance is shared through a synchronized lazy getter; the constructor
 * resolves the reflected class and method once, and every check queries properties afresh. The is*
 * checks look for vendor-specific property keys or values, and the maybe* checks add a
 * case-insensitive fingerprint search. getRomType runs a chain of these checks in a fixed priority
 * order.
 */
package com.syvaria.home.launcher.util;

import android.os.Build;
import android.text.TextUtils;

import com.syvaria.library.tools.ReflectUtil;

import java.lang.reflect.Method;
import java.util.Locale;

public class RomTypeManager {
	private Class<?> mSystemProperties;

	private Method mGet;

	private static RomTypeManager mInstance;

	public enum RomType {
		UNKNOWN,
		MIUI_V5,
		MIUI_V6,
		HUA_WEI,
		LENOVO,
		MEI_ZU,
		GOOGLE,
		COOLPAD,
		SAMSUNG,
		SAMSUNG_I909,
		VIVO_Y33;
	}

	private RomTypeManager() {
		// If reflection fails, mGet stays null and every property read returns null, so all
		// property-based checks report false and getRomType gives UNKNOWN.
		mSystemProperties = ReflectUtil.classForName("android.os.SystemProperties");
		if (mSystemProperties != null) {
			mGet = ReflectUtil.getMethod(mSystemProperties, "get", String.class);
		}
	}

	public static synchronized RomTypeManager getInstance() {
		if (mInstance == null) {
			mInstance = new RomTypeManager();
		}
		return mInstance;
	}

	/*
	 * get system properties
	 */
	private String getSystemProperty(String key) {
		String ret = null;
		// Null when the key is empty or reflection setup failed; callers test with
		// TextUtils.isEmpty, so null and an empty value both count as absent.
		if(!TextUtils.isEmpty(key) && mSystemProperties != null && mGet != null) {
			ret = (String) ReflectUtil.invokeMethod(mSystemProperties, mGet, new Object[]{key});
		}
		return ret;
	}

	public boolean isMiuiV5() {
		String ret = getSystemProperty("ro.miui.ui.version.code");
		// A version code of "3" means V5 here and "4" means V6 below; any other value, or an
		// absent one, gives false.
		return TextUtils.isEmpty(ret) ? false :  ret.equals("3");
	}

	public boolean isMiuiV6() {
		String ret = getSystemProperty("ro.miui.ui.version.code");
		return TextUtils.isEmpty(ret) ? false :  ret.equals("4");
	}
	
	public boolean isHuaWei() {
		String[] array = {"huawei.check_root.mount", "huawei.check_root.prop", "huawei.check_root.su"};
		return hasNotEmpty(array);
	}
	
	public boolean isHuaWeiEmUI2_3() {
		boolean ret = false;
		if(isHuaWei()) {
			String emui = getSystemProperty("ro.build.version.emui");
			if(!TextUtils.isEmpty(emui)) {
				// Example: a value "EmotionUI_2.3" splits into ["EmotionUI", "2.3"] and matches; a
				// value without "_" yields a single token and therefore false.
				String[] tokens =  emui.split("_");
				if(tokens != null && tokens.length >= 2) {
					ret = com.syvaria.common.util.StringUtil.equals("2.3", tokens[1]);
				}
			}
		}
		return ret;
	}

	public boolean maybeHuaWei() {
		boolean ret = isHuaWei();
		// Any listed vendor key is enough; otherwise the fingerprint is searched for the vendor
		// name regardless of case.
		return ret ? true : isFingerprintContains("huawei");
	}
	
	

	public boolean isLenovo() {
		String[] array = {"ro.lenovo.device", "ro.lenovo.platform", "ro.lenovo.ram", "ro.lenovo.series"};
		return hasNotEmpty(array);
	}
	
	public boolean isLenovoK30T() {
		boolean ret = false;
		if( isLenovo() ) {
			String value = getSystemProperty("ro.lenovo.series");
			if(!TextUtils.isEmpty(value)) {
				// The value is lower-cased before the comparison, so "Lenovo K30-T" also matches.
				ret = value.toLowerCase(Locale.getDefault()).equals("lenovo k30-t");
			}
		}
		return ret;
	}

	public boolean maybeLenovo() {
		boolean ret = isLenovo();
		return ret ? true : isFingerprintContains("lenovo");
	}
	
	
	public boolean isMeiZu() {
		String[] array = {"ro.meizu.autorecorder", "ro.meizu.contactmsg.auth", "ro.meizu.security", "ro.meizu.setupwizard.flyme", "ro.meizu.sip.support"};
		return hasNotEmpty(array);
	}
	
	public boolean maybeMeiZu() {
		boolean ret = isMeiZu();
		return ret ? true : isFingerprintContains("meizu");
	}
	
	public boolean isGoogle() {
		String[] array = {"ro.build.host", "ro.com.android.wifi-watchlist", "ro.error.receiver.system.apps"};
		for(String key : array) {
			String value = getSystemProperty(key);
			// The first of the three values that contains "google" in any letter case returns
			// true.
			if(!TextUtils.isEmpty(value) && value.toLowerCase(Locale.getDefault()).contains("google")) {
				return true;
			}
		}
		return false;
	}
	
	public boolean maybeGoogle() {
		boolean ret = isGoogle();
		return ret ? true : isFingerprintContains("google");
	}
	
	public boolean isCoolPad() {
		String[] array = {"persist.yulong.ctstest", "persist.yulong.defaultmode", "persist.yulong.log.level", "ro.yulong.version.audiogsm", "ro.yulong.version.hardware"
				, "ro.yulong.version.software", "ro.yulong.version.kernel", "yulong.multiwindow.open", "yulong.sys.notify.led" };
		return hasNotEmpty(array);
	}
	
	public boolean maybeCoolPad() {
		boolean ret = isCoolPad();
		return ret ? true : isFingerprintContains("coolpad");
	}
	
	public boolean isCoolpad8675() {
		boolean ret = false;
		if( isCoolPad() ) {
			// isFingerprintContains lower-cases both sides, so the mixed-case "Coolpad/8675" still
			// matches.
			ret = isFingerprintContains("Coolpad/8675");
		}
		return ret;
	}
	
	public boolean maybeSamsung() {
		return isFingerprintContains("samsung");
	}
	
	public boolean isSamsungI909() {
		boolean ret = false;
		String value = getSystemProperty("init.svc.samsungani");
		if(!TextUtils.isEmpty(value)) {
			// Requires both a non-empty init.svc.samsungani property and the model string in the
			// fingerprint.
			ret = isFingerprintContains("samsung/sch-i909");
		}
		return ret;
	}
	
	public boolean maybeVivo() {
		String[] array = new String[] {"ro.vivo.board.version", "ro.vivo.os.name", "ro.vivo.product.platform", "ro.vivo.product.release.model", "ro.vivo.rom"};
		return hasNotEmpty(array);
	}
	
	public boolean isVivoY33() {
		boolean ret = false;
		if( maybeVivo() ) {
			ret = isFingerprintContains("vivo/bbk6735_65c_l");
		}
		return ret;
	}
	
	/**
	 * Returns true at the first key whose value is non-empty; a null array, or one whose values
	 * are all empty, gives false.
	 */
	private boolean hasNotEmpty(String[] array) {
		boolean ret = false;
		if(array != null) {
			for(String key : array) {
				String value = getSystemProperty(key);
				if(!TextUtils.isEmpty(value)) {
					return true;
				}
			}
		}
		return ret;
	}
	
	private boolean isFingerprintContains(String text) {
		boolean ret = false;
		String value = getSystemProperty("ro.build.fingerprint");
		if(!TextUtils.isEmpty(value)) {
			// Both sides are lower-cased with the default locale, making the search
			// case-insensitive.
			ret = value.toLowerCase(Locale.getDefault()).contains(text.toLowerCase(Locale.getDefault()));
		}
		return ret;
	}
	
	public boolean isJ2S() {
		// Exact, case-sensitive match on the model name that reads no property, so it still works
		// when reflection failed.
		return Build.MODEL.equals("J2S");
	}

	/**
	 * The first match wins, so the order sets the priority: a device exposing both Huawei and
	 * Lenovo keys reports HUA_WEI. Only the property checks are consulted, so a device matched by
	 * fingerprint alone reports UNKNOWN.
	 */
	public RomType getRomType() {
		if(isMiuiV5()) {
			return RomType.MIUI_V5;
		}
		
		if(isMiuiV6()) {
			return RomType.MIUI_V6;
		}
		
		if(isHuaWei()) {
			return RomType.HUA_WEI;
		}
		
		if( isMeiZu() ) {
			return RomType.MEI_ZU;
		}
		
		if( isGoogle() ) { 
			return RomType.GOOGLE;
		}
		
		if( isLenovo() ) {
			return RomType.LENOVO;
		}
		
		if( isCoolPad() ) {
			return  RomType.COOLPAD;
		}
		
		if( isSamsungI909() ) {
			return RomType.SAMSUNG_I909;
		}
		
		if( isVivoY33() ) {
			return RomType.VIVO_Y33;
		}
		
		return RomType.UNKNOWN;
	}
}
