/*
 * Persists one server cookie field by field through SharepreferenceHelper and rebuilds a Cookie
 * from those fields. getSyvariaCookie returns null until a non-empty raw value has been saved. The
 * domain is never stored with the cookie but is taken from the current push domain at rebuild
 * time. clearCookie sets the strings to null and expires and max-age to -1, after which the empty
 * raw value makes getSyvariaCookie return null again.
 */
package com.syvaria.push.util;

import android.text.TextUtils;

import com.ning.http.client.cookie.Cookie;

public class CookieUtil {
	public static Cookie getSyvariaCookie(){
		Cookie cookie = null;
		String rawValue =  SharepreferenceHelper.getSyvariaCookieRawValue();
		if(!TextUtils.isEmpty(rawValue)){
			String domain = SharepreferenceHelper.getCurDomain();
			if(!TextUtils.isEmpty(domain)){
				domain = domain.replace("http://", "");
			}
			cookie = new Cookie(SharepreferenceHelper.getSyvariaCookieName(),
					SharepreferenceHelper.getSyvariaCookieValue(),
					rawValue,
					domain,
					SharepreferenceHelper.getSyvariaCookiePath(),
					SharepreferenceHelper.getSyvariaCookieExpires(),
					SharepreferenceHelper.getSyvariaCookieMaxAge(),
					true,
					true);
		}
		return cookie;
	}
	
	/**
	 * cookie must be non-null; its domain is not saved here because getSyvariaCookie derives it
	 * from the current domain.
	 */
	public static void saveSyvariaCookie(Cookie cookie){
		String name = cookie.getName();
		String path = cookie.getPath();
		String rawValue = cookie.getRawValue();
		String value = cookie.getValue();
		long expires = cookie.getExpires();
		int maxAge = cookie.getMaxAge();
		
		SharepreferenceHelper.setSyvariaCookieName(name);
		SharepreferenceHelper.setSyvariaCookiePath(path);
		SharepreferenceHelper.setSyvariaCookieRawValue(rawValue);
		SharepreferenceHelper.setSyvariaCookieValue(value);
		SharepreferenceHelper.setSyvariaCookieExpires(expires);
		SharepreferenceHelper.setSyvariaCookieMaxAge(maxAge);
	}
	
	public static void clearCookie(){
		SharepreferenceHelper.setSyvariaCookieName(null);
		SharepreferenceHelper.setSyvariaCookiePath(null);
		SharepreferenceHelper.setSyvariaCookieRawValue(null);
		SharepreferenceHelper.setSyvariaCookieValue(null);
		SharepreferenceHelper.setSyvariaCookieExpires(-1L);
		SharepreferenceHelper.setSyvariaCookieMaxAge(-1);
	}
}
