/*
 * Reads, clears and writes SIM contact entries (a name and a number) through the icc content
 * provider for a given phone slot. Every public method locks on one shared object, resolves the
 * provider Uri for the slot with _doMakeUri, then works through the ContentResolver. On general
 * multi-SIM platforms the Uri is found by probing candidate forms until one answers, and is then
 * stored in LauncherConfig per slot so later calls skip the probing. Other platforms get the Uri
 * from the platform manager. Failures are printed and reported as null or false.
 */
package com.syvaria.contact.biz.db;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.syvaria.common.platform.Plaforms;
import com.syvaria.common.platform.PlatformType;
import com.syvaria.common.util.LangUtil;
import com.syvaria.home.launcher.LauncherConfig;
import com.syvaria.library.log.JLogger;

import java.util.ArrayList;
import java.util.List;

public class IccAdnDb {
	private static final JLogger logger = JLogger.getLogger("IccAdnDb");
	/**
	 * One lock for all slots, so a query, clear or insert on one SIM never overlaps another on
	 * either SIM.
	 */
	private static final Object sLocker = new Object();
	
	/**
	 * Value pair handed to callers; equality and hash use both fields and treat nulls as equal
	 * values.
	 */
	public static class AdnItem {
		public String   name = null;
		public String   phoneNumber = null;
		
		public AdnItem(){
			
		}
		
		public AdnItem(String name, String phone) {
			this.name = name;
			this.phoneNumber = phone;
		}
		
		public AdnItem(AdnItem other){
			this.name = other.name;
			this.phoneNumber = other.phoneNumber;
		}
		
		@Override
		public boolean equals(Object o) {
			return this == o
					|| (o instanceof AdnItem
					&& LangUtil.equalsObject(name, ((AdnItem)o).name)
	                && LangUtil.equalsObject(phoneNumber, ((AdnItem)o).phoneNumber)
					);
		}

		@Override
		public int hashCode() {
			return LangUtil.hashMultiObjects(name, phoneNumber);
		}
	}
	
	/**
	 * Row snapshot used only while clearing; index stays -1 when the provider has no "index"
	 * column.
	 */
	private static class AdnContact {
		private String name;
		private String number;
		private int index;
		
		public AdnContact() {
			index = -1;
		}
	}
	
	/**
	 * Returns null for a missing cursor, zero rows, or an exception; a row whose fields throw
	 * while read is skipped, so the list can be shorter than the row count.
	 */
	public static List<AdnItem> queryAll(Context context, ContentResolver cr, int phoneId) {
		synchronized (sLocker) {
			try {
				Uri iccUri = _doMakeUri(context, phoneId);
				
				Cursor cursor = cr.query(iccUri, null, null, null, null);
				if(null==cursor) {
					return null;
				}
				try {
					if(cursor.getCount()==0) {
						return null;
					}
					
					List<AdnItem> result = new ArrayList<AdnItem>(cursor.getCount());
					
					int colIndexName = cursor.getColumnIndex("name");
					int colIndexPhoneNumber = cursor.getColumnIndex("number");
					while(cursor.moveToNext()) {
						try {
							AdnItem item = new AdnItem();
							item.name = cursor.getString(colIndexName);
							item.phoneNumber = cursor.getString(colIndexPhoneNumber);
							result.add(item);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					return result;
				}  catch (Exception e) {
					e.printStackTrace();
				} finally {
					cursor.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * The probe runs only while no Uri is stored for this slot, so a Uri found once is reused for
	 * the life of the stored setting.
	 */
	private static Uri _doMakeUri(Context context, int phoneId) {
		Uri iccUri = null;
		if (Plaforms.getCurPlatformType() == PlatformType.GENERAL
				&& Plaforms.getPlaformManager().isMSim())
		{
			if (LauncherConfig.getInstance().getIccUri(phoneId) == null) {
				ContentResolver cr = context.getContentResolver();
				String iccUri_str = checkIccUriValid(phoneId, cr);
				if (!TextUtils.isEmpty(iccUri_str)) {
					LauncherConfig.getInstance().setIccUri(phoneId, iccUri_str);
				}
			}
			iccUri = Uri.parse(LauncherConfig.getInstance().getIccUri(phoneId));
		}
		else {
			iccUri = Plaforms.getPlaformManager().getIccUri(context, phoneId);
		}
		return iccUri;
	}
	
	private static String checkIccUriValid(int phoneId, ContentResolver cr) {
		String iccUri_str = "content://icc/adn" + phoneId;
		Uri uri = Uri.parse(iccUri_str);
		if (checkIccUriValid(uri, cr)) {
			return iccUri_str;
		} else {
			iccUri_str = "content://icc/adn" + (phoneId+1);
			uri = Uri.parse(iccUri_str);
			if (checkIccUriValid(uri, cr)) {
				return iccUri_str;
			} else {
				iccUri_str = "content://icc" + phoneId + "/adn";
				uri = Uri.parse(iccUri_str);
				if (checkIccUriValid(uri, cr)) {
					return iccUri_str;
				} else {
					iccUri_str = "content://icc" + (phoneId+1) + "/adn";
					uri = Uri.parse(iccUri_str);
					if (checkIccUriValid(uri, cr)) {
						return iccUri_str;
					} else {
						iccUri_str = "content://icc/" + phoneId + "/adn";
						uri = Uri.parse(iccUri_str);
						if (checkIccUriValid(uri, cr)) {
							return iccUri_str;
						} else {
							iccUri_str = "content://icc/" + (phoneId+1) + "/adn";
							uri = Uri.parse(iccUri_str);
							if (checkIccUriValid(uri, cr)) {
								return iccUri_str;
							} else {
								iccUri_str = "content://icc/adn";
								uri = Uri.parse(iccUri_str);
								if (checkIccUriValid(uri, cr)) {
									return iccUri_str;
								} else {
									return null;
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * A Uri counts as valid when the provider returns any cursor, even an empty one; an exception
	 * counts as invalid.
	 */
	private static boolean checkIccUriValid(Uri uri, ContentResolver cr) {
		Cursor cursor = null;
		try {
			cursor = cr.query(uri, null, null, null, null);
			return cursor != null;
		}  catch (Exception e) {
			return false;
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
	}
	
	/**
	 * Reads every entry first and closes the cursor, then deletes each entry by tag and number
	 * and, when an index was read, by index as well. Returns true once the loop ends whatever the
	 * delete counts were, and also when there is nothing to delete.
	 */
	public static boolean deleteAll(Context context, ContentResolver cr, int phoneId) {
		synchronized (sLocker) {
			try {
				Uri iccUri = _doMakeUri(context, phoneId);
				
				List<AdnContact> adnContacts = new ArrayList<AdnContact>();
				Cursor cursor = cr.query(iccUri, null, null, null, null);
				if(cursor!= null){
					try{
						if(cursor.getCount()!=0){
							int colIndexIndex = cursor.getColumnIndex("index");
							int colIndexName = cursor.getColumnIndex("name");
							int colIndexNumber = cursor.getColumnIndex("number");
							while(cursor.moveToNext()){
								AdnContact contact = new AdnContact();
								contact.name = cursor.getString(colIndexName);
								contact.number = cursor.getString(colIndexNumber);
								if(colIndexIndex >= 0){
									contact.index = cursor.getInt(colIndexIndex);
								}
								adnContacts.add(contact);
							}
						}
					}finally{
						cursor.close();
					}
				}
				if(adnContacts == null||adnContacts.isEmpty()){
					return true;
				}
				for (AdnContact contact : adnContacts) {
					// A null name or number becomes an empty string, so the clause reads tag=''
					// rather than tag='null'.
					String tag = contact.name == null ? "" : contact.name;
					String number = contact.number == null ? "" : contact.number;
					// Rows are read back under "name" but matched under "tag", the key insert also
					// writes.
					String selection = String.format("tag='%s' AND number='%s'",tag,number);
					cr.delete(iccUri, selection, null);
					if(contact.index >= 0){
						selection = String.format("index=%d", contact.index);
						cr.delete(iccUri, selection, null);
					}
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	public static boolean insert(Context context, ContentResolver cr, int phoneId, AdnItem item) {
		synchronized (sLocker) {
			try {
				Uri iccUri = _doMakeUri(context, phoneId);
				ContentValues cValues = new ContentValues();
				cValues.put("tag", item.name);
				cValues.put("number", item.phoneNumber);
				// Only on one platform type is the slot also written under that platform's own
				// SIM-id key.
				if(phoneId >= 0 && Plaforms.getCurPlatformType() == PlatformType.REDMI2XQcomLTE){
					cValues.put(Plaforms.getPlaformManager().getSimIDKey(), phoneId);
				}
				Uri resultUri = cr.insert(iccUri, cValues);
				if (resultUri == null)
	                return false;
	
	        	// ContentUris.parseId gives -1 for a Uri with no last path segment and throws for
	        	// a non-numeric one, and both end up as false.
	        	long id = ContentUris.parseId(resultUri);
	        	if (id < 0)
	        		return  false;
	        	
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}
}
