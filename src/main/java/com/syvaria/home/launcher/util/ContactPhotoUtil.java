package com.syvaria.home.launcher.util;

import android.content.Context;

import com.syvaria.contact.biz.ContactBiz;

import java.io.InputStream;

/**
 * The contact photo as the desktop reads it, from the contact store; null when the contact has
 * none.
 */
public class ContactPhotoUtil {

	public static InputStream openContactPhotoInputStream(Context context, long contactId, boolean highRes) {
		return ContactBiz.getInstance().getContactPhotoInputStream(contactId, highRes);
	}
}
