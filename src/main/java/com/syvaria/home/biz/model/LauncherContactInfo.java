package com.syvaria.home.biz.model;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import java.net.URISyntaxException;

/**
 * A contact tile. Its phone and contact id travel in the intent extras, which the backup restore
 * reads back under the same names.
 */
public class LauncherContactInfo extends ItemInfo {

	public static final String EXTRA_CONTACT_PHONE = "com.syvaria.home.intent.extra.contact_phone";
	public static final String EXTRA_CONTACT_ID = "com.syvaria.home.intent.extra.contacat_id";

	public long contactId = -1;
	public String contactPhone;
	public String contactName;
	public Intent intent;

	public LauncherContactInfo() {
		itemType = 11;
	}

	public void setIntent(long contactId, String phone) {
		this.contactId = contactId;
		this.contactPhone = phone;
		intent = new Intent();
		intent.putExtra(EXTRA_CONTACT_PHONE, phone);
		intent.putExtra(EXTRA_CONTACT_ID, contactId);
		strIntent = intent.toUri(0);
	}

	@Override
	public void load(Cursor c) {
		super.load(c);
		contactName = c.getString(2);
		title = contactName;
		contactId = c.getLong(13);
		try {
			intent = Intent.parseUri(c.getString(1), 0);
			contactPhone = intent.getStringExtra(EXTRA_CONTACT_PHONE);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onAddToDatabase(ContentValues values) {
		super.onAddToDatabase(values);
		values.put("title", contactName);
		values.put("intent", strIntent);
		values.put("contactId", contactId);
	}

	@Override
	public String getKey() {
		return "contact_" + contactId + "_" + contactPhone;
	}

	@Override
	public String toString() {
		return "ContactInfo(id=" + id + " contactId=" + contactId + " name=" + contactName + ")";
	}
}
