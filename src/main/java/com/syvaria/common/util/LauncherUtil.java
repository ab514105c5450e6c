/*
 * Wraps the home launcher's content provider so the rest of the app can check, list, add, remove
 * and update the apps, light apps and contacts placed on it. LauncherProviderModel fixes the
 * provider authority once from the OEM type and builds every URI and column key from it, and each
 * query or write method then makes one ContentResolver call against those URIs. Queries return
 * false or null on a null, empty or failing cursor and close the cursor in a finally block. The
 * insert and remove methods first read SettingBiz's lock setting and turn the provider's answer
 * into the RESULT_ codes; the last method instead sends an intent to a service inside this app.
 */
package com.syvaria.common.util;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.syvaria.common.sdk.oem.OemManager;
import com.syvaria.common.sdk.oem.OemType;
import com.syvaria.contact.biz.model.ContactInfo;
import com.syvaria.family.R;
import com.syvaria.home.biz.SettingBiz;

import java.util.ArrayList;
import java.util.List;

public class LauncherUtil {
	
	/**
	 * Codes returned by the insert and remove methods; RESULT_LAUNCHER_FULL has the same value as
	 * the -100 id a provider insert can hand back, which the inserts map onto it.
	 */
	public static final int RESULT_LAUNCHER_FULL = -100;
	public static final int RESULT_LOCK_LAUNCHER = -101;
	public static final int RESULT_SUCCEED = 1;
	public static final int RESULT_FAILED = 2;
	
	/**
	 * Holds the provider authority plus the URIs and column keys built on it, with one nested
	 * class per kind of launcher item.
	 */
	public static class LauncherProviderModel {
	    public static final String LAUNCHER_AUTHORITY;
	    static {
	    	// Decided once, when this class is first initialized: the GENERAL OEM type uses its
	    	// own authority and every other type uses the default one, so a later change of OEM
	    	// type does not move any URI below.
	    	if (OemManager.getInstance().getOemType() == OemType.GENERAL) {
	    		LAUNCHER_AUTHORITY = "com.syvaria.home.general.provider";
	    	} else {
	    	    LAUNCHER_AUTHORITY = "com.syvaria.home.provider";
	    	}
	    }
	    
	    public static final Uri LAUNCHER_URI = Uri
                .parse("content://" + LAUNCHER_AUTHORITY);
	    
	    public static final String BUNDLE_RESULT = "RESULT";
	    
	    public static class App {
	        /**
	         * Base URI for app rows, used by insert with ContentValues and by delete with
	         * positional arguments.
	         */
	        public static final Uri LAUNCHER_APP_URI = Uri
            .parse("content://" + LAUNCHER_AUTHORITY + "/APP");
    
            /**
             * Answers a cursor whose first column of the first row is 1 when the app is present,
             * as read by isAppInLauncher.
             */
            public static final Uri LAUNCHER_CHECK_APP_EXIST_URI = Uri
                    .parse("content://" + LAUNCHER_AUTHORITY
                            + "/CHECK_APP_EXIST");
    
            /**
             * Answers one row per app, with a flattened component string in column 0.
             */
            public static final Uri LAUNCHER_GET_ALL_APP_URI  = Uri
                    .parse("content://" + LAUNCHER_AUTHORITY
                            + "/GET_ALL_APP");
            
            /**
             * ContentValues keys for an app row; delete passes the same two values as positional
             * selection arguments instead.
             */
            public static final String packageName = "package_name"; 
            public static final String className = "class_name";
	    }

        public static class LightApp {
            /**
             * Target of light-app inserts and deletes; a delete matches by app URL passed as the
             * only selection argument.
             */
            public static final Uri LAUNCHER_LIGHT_APP_URI = Uri
                    .parse("content://" + LAUNCHER_AUTHORITY + "/LIGHTAPP");

            public static final Uri LAUNCHER_GET_ALL_LIGHTAPP_URI = Uri
                    .parse("content://" + LAUNCHER_AUTHORITY + "/GET_ALL_LIGHTAPP");

            /**
             * Used both as insert keys and to find columns by name when listing light apps, so
             * they must match the provider's column names exactly.
             */
            public static final String COLUMES_LIGHTAPP_LABAL = "app_labal";
            public static final String COLUMES_LIGHTAPP_VER = "app_ver";
            public static final String COLUMES_LIGHTAPP_ICON = "app_icon";
            public static final String COLUMES_LIGHTAPP_URL = "app_url";
        }
	    
	    public static class Contact {
	        public static final String CONTACT_METHOD_IS_IN_SCREEN = "isInScreen";
	        /**
	         * Contact rows; appending an id addresses a single row for deletion.
	         */
	        public static final Uri LAUNCHER_CONTACT_URI = Uri
	                .parse("content://" + LAUNCHER_AUTHORITY + "/CONTACT");

            /**
             * Takes the contact id as an appended path segment and answers 1 in column 0 when that
             * contact is present.
             */
            public static final Uri LAUNCHER_CHECK_CONTACT_EXIST_URI  = Uri
                    .parse("content://" + LAUNCHER_AUTHORITY + "/CHECK_CONTACT_EXIST");

            public static final Uri LAUNCHER_GET_ALL_CONTACTS_URI  = Uri
                    .parse("content://" + LAUNCHER_AUTHORITY + "/GET_ALL_CONTACTS");
	        
	        /**
	         * ContentValues keys written by both the insert and the update of a contact.
	         */
	        public static final String contactId = "contact_id"; 
	        public static final String contactName = "contact_name";
	        public static final String contactPhoneNumber = "contact_number"; 
	    }
	}
	
	/**
	 * 通过ContentProvider查看是否保持在Launcher数据库中。
	 * 
	 * @param context
	 * 
	 * @param id
	 * 
	 * @return true=exist false
	 */
	
	public static boolean isContactInLauncher(Context context, long id) {
		Cursor c = null;
	    boolean ret = false;
	    
	    try {        
            // The id travels as the last path segment, e.g. id 42 gives
            // .../CHECK_CONTACT_EXIST/42.
            Uri uri = ContentUris.withAppendedId(
            		LauncherProviderModel.Contact.LAUNCHER_CHECK_CONTACT_EXIST_URI, 
            		id);
            
            c = context.getContentResolver().query(uri, null, null, null, null);
            // A null cursor, which ContentResolver returns when it cannot reach the provider, and
            // a cursor with zero rows both mean not present.
            if (c == null || c.getCount() == 0) {
                return false;
            }
            
            c.moveToFirst();
            // Only the first column of the first row counts; any value other than 1, such as 0 or
            // 2, gives false.
            int result = c.getInt(0);
            ret = (result == 1) ? true : false;
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception also gives false, and the finally block still closes the cursor.
            return false;
        } finally {
            if (c != null) {
                c.close();
            }
        }
	    
	    return ret;
	   
	}
	
	/**
	 * 
	 * 判读某apk是否已在Launcher中,根据其className
	 * 
	 */
	public static boolean isAppInLauncher(Context context, String packageName,
			String className) {
		Cursor c = null;
		boolean ret = false;

		try {
			Uri uri = LauncherProviderModel.App.LAUNCHER_CHECK_APP_EXIST_URI;
			// No selection string is passed, so the provider receives package name then class name
			// as positional arguments; swapping them changes the lookup.
			String[] selectArgs = new String[] { packageName, className };

			c = context.getContentResolver().query(uri, null, null, selectArgs,
					null);

			if (c == null || c.getCount() == 0) {
				return false;
			}

			c.moveToFirst();
			int result = c.getInt(0);
			ret = (result == 1) ? true : false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return ret;
	}
    
    /**
     * 返回当前Launcher数据库中所有APP名字。
     * 
     * @param context
     * 
     * @return 
     */
    
    public static List<ComponentName> getAllAppInLauncher(Context context) {
        Cursor c = null;
        try {
            Uri uri = LauncherProviderModel.App.LAUNCHER_GET_ALL_APP_URI;
            c = context.getContentResolver().query(uri, null, null, null, null);
            // A launcher with no apps yields null rather than an empty list, so callers must check
            // for null.
            if (c == null || c.getCount() == 0) {
                return null;
            }
            
            int size = c.getCount();
            List<ComponentName> componentNameList = new ArrayList<ComponentName>();
            
            for (int i = 0; i < size; i++) {
                c.moveToPosition(i);
                // Column 0 holds a component flattened as package/class, e.g.
                // com.example/com.example.Main.
                String componentStr = c.getString(0);
                // An exception while parsing one row is logged and that row left out, so the other
                // rows still reach the list.
                try {
                    ComponentName componentName = ComponentName.unflattenFromString(componentStr);
                    componentNameList.add(componentName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            
            return componentNameList;
        } catch (Exception e) {
            // Any other failure, such as a cursor error, also yields null.
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
    
    /**
     * 返回当前Launcher数据库中所有轻应用信息。
     * 
     * @param context
     * 
     * @return 
     */
    
    public static List<com.syvaria.home.foundation.lightapp.LightApp> getAllLightAppInLauncher(Context context) {
        Cursor c = null;
        try {
            Uri uri = LauncherProviderModel.LightApp.LAUNCHER_GET_ALL_LIGHTAPP_URI;
            c = context.getContentResolver().query(uri, null, null, null, null);
            if (c == null || c.getCount() == 0) {
                return null;
            }
            
            List<com.syvaria.home.foundation.lightapp.LightApp> componentNameList = new ArrayList<com.syvaria.home.foundation.lightapp.LightApp>();
            
            // A fresh cursor sits before the first row, so moveToNext visits every row starting
            // from the first.
            while(c.moveToNext()) {
                com.syvaria.home.foundation.lightapp.LightApp lightApp = new com.syvaria.home.foundation.lightapp.LightApp();
                // Columns are found by name, so their order in the provider does not matter, but
                // each of the four names must exist.
                lightApp.appUrl = c.getString(c.getColumnIndex(LauncherProviderModel.LightApp.COLUMES_LIGHTAPP_URL));
                lightApp.appLabel = c.getString(c.getColumnIndex(LauncherProviderModel.LightApp.COLUMES_LIGHTAPP_LABAL));
                lightApp.appVer = c.getString(c.getColumnIndex(LauncherProviderModel.LightApp.COLUMES_LIGHTAPP_VER));
                lightApp.iconFilePath = c.getString(c.getColumnIndex(LauncherProviderModel.LightApp.COLUMES_LIGHTAPP_ICON));
                componentNameList.add(lightApp);
            }
            
            return componentNameList;
        } catch (Exception e) {
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
    
    /**
     * 返回当前Launcher数据库中所有联系人ID。
     * 
     * @param context
     * 
     * @return
     */
    
    public static List<Long> getAllContactInLauncher(Context context) {
        Cursor c = null;
        try {
            Uri uri = LauncherProviderModel.Contact.LAUNCHER_GET_ALL_CONTACTS_URI;
            c = context.getContentResolver().query(uri, null, null, null, null);
            if (c == null || c.getCount() == 0) {
                return null;
            }
            
            int size = c.getCount();
            List<Long> contactNameList = new ArrayList<Long>();
            
            for (int i = 0; i < size; i++) {
                c.moveToPosition(i);
                // Each row carries one contact id in column 0; an empty launcher gives null, as
                // with apps.
                long id = c.getLong(0);
                try {
                    contactNameList.add(id);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            
            return contactNameList;
        } catch (Exception e) {
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
    
    /**
	 * 
	 * 在launcher数据库中添加Apk信息
	 * 
	 */
	public static int insertAppToLauncher(Context context, String packageName,
			String className) {
	    // Stays RESULT_FAILED for an empty package or class name, for a null URI from insert, and
	    // for a provider id that is neither positive nor -100.
	    int ret = RESULT_FAILED;
        try {
            if (!TextUtils.isEmpty(packageName)
                    && !TextUtils.isEmpty(className)) {
                // While the launcher is locked nothing is written; the user sees a toast and the
                // caller gets RESULT_LOCK_LAUNCHER.
                boolean isLock = SettingBiz.getInstance().isEnableLockLauncher();
                if(isLock){
                    ToastUtil.showTimeShort(context.getString(R.string.lock_launcher_toast_hint));
                    ret = RESULT_LOCK_LAUNCHER;
                } else {
                    Uri url = LauncherProviderModel.App.LAUNCHER_APP_URI;
                    ContentValues values = new ContentValues();
                    values.put(LauncherProviderModel.App.packageName, packageName);
                    values.put(LauncherProviderModel.App.className, className);
                    // The provider reports its outcome through the id at the end of the returned
                    // URI.
                    Uri uri = context.getContentResolver().insert(url, values);
                    if (uri != null) {
                        // parseId reads the last path segment: .../APP/7 gives 7 and so
                        // RESULT_SUCCEED, while .../APP/-100 gives -100 and so
                        // RESULT_LAUNCHER_FULL.
                        long result = ContentUris.parseId(uri);
                        if (result > 0) {
                            ret = RESULT_SUCCEED;
                        } else if(result == -100){
                            ret = RESULT_LAUNCHER_FULL;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // An exception returns -1, a value apart from all four RESULT_ constants, so callers
            // can tell it from RESULT_FAILED.
            ret = -1;
        }
        return ret;
	}

	/**
	 * 
	 * 在launcher数据库中删除Apk信息
	 * 
	 */
	public static int removeAppFromLauncher(Context context, String packageName,
			String className) {
	    int ret = RESULT_FAILED;
		try {
			if (!TextUtils.isEmpty(packageName)
					&& !TextUtils.isEmpty(className)) {
			    boolean isLock = SettingBiz.getInstance().isEnableLockLauncher();
			    if (isLock) {
			        ToastUtil.showTimeShort(context.getString(R.string.lock_launcher_toast_hint));
			        ret = RESULT_LOCK_LAUNCHER;
			    } else {
			        Uri url = LauncherProviderModel.App.LAUNCHER_APP_URI;
			        // As in the existence check, package and class name go in positionally with no
			        // selection string.
			        String[] deleteArgs = new String[] { packageName, className };
			        int result = context.getContentResolver().delete(url, null, deleteArgs);
			        // Success means at least one row was deleted; zero rows, or an exception,
			        // leave RESULT_FAILED.
			        if (result > 0) {
			            ret = RESULT_SUCCEED;
			        }
			    }
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
     * 
     * 在launcher数据库中添加轻应用信息
     * 
     * @param context
     * @param lightApp
     * @return
     */
    public static int insertLightAppToLauncher(Context context,
            com.syvaria.home.foundation.lightapp.LightApp lightApp) {
        int ret = RESULT_FAILED;
        try {
            // Only the URL is required; label, version and icon path may be null and are written
            // as null values.
            if (lightApp != null && !TextUtils.isEmpty(lightApp.appUrl)) {
                boolean isLock = SettingBiz.getInstance().isEnableLockLauncher();
                if(isLock){
                    ToastUtil.showTimeShort(context.getString(R.string.lock_launcher_toast_hint));
                    ret = RESULT_LOCK_LAUNCHER;
                } else {
                    Uri url = LauncherProviderModel.LightApp.LAUNCHER_LIGHT_APP_URI;
                    
                    ContentValues values = new ContentValues();
                    values.put(LauncherProviderModel.LightApp.COLUMES_LIGHTAPP_LABAL, lightApp.appLabel);
                    values.put(LauncherProviderModel.LightApp.COLUMES_LIGHTAPP_VER, lightApp.appVer);
                    values.put(LauncherProviderModel.LightApp.COLUMES_LIGHTAPP_ICON, lightApp.iconFilePath);
                    values.put(LauncherProviderModel.LightApp.COLUMES_LIGHTAPP_URL, lightApp.appUrl);
                    Uri uri = context.getContentResolver().insert(url, values);
                    if (uri != null) {
                        // Same id rule as the app insert: positive means success and -100 means
                        // the launcher is full.
                        long result = ContentUris.parseId(uri);
                        if (result > 0) {
                            ret = RESULT_SUCCEED;
                        } else if(result == -100){
                            ret = RESULT_LAUNCHER_FULL;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // -1 on exception, as in insertAppToLauncher.
            ret = -1;
        }
        return ret;
    }

    /**
     * 
     * 在launcher数据库中删除轻应用信息
     * 
     * @param context
     * @param appUrl
     * @return
     */
    public static int removeLightAppFromLauncher(Context context, String appUrl) {
        int ret = RESULT_FAILED;
        try {
            if (!TextUtils.isEmpty(appUrl)) {
                boolean isLock = SettingBiz.getInstance().isEnableLockLauncher();
                if (isLock) {
                    ToastUtil.showTimeShort(context.getString(R.string.lock_launcher_toast_hint));
                    ret = RESULT_LOCK_LAUNCHER;
                } else {
                    Uri url = LauncherProviderModel.LightApp.LAUNCHER_LIGHT_APP_URI;
                    // The URL is the single selection argument that picks the light app to delete.
                    String[] deleteArgs = new String[] { appUrl };
                    int result = context.getContentResolver().delete(url, null, deleteArgs);
                    if (result > 0) {
                        ret = RESULT_SUCCEED;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }
	
	/**
     * 
     * 在launcher数据库中添加联系人信息
     * 
     * @param context
     * @param contactInfo
     * @return
     */
    public static int insertContactToLauncher(final Context context, ContactInfo contactInfo) {
        int ret = RESULT_FAILED;
        
        // A null contact fails before the lock setting is read.
        if(contactInfo == null){
            return RESULT_FAILED;
        }
        
        try {
            // Unlike the app and light-app paths, a locked launcher returns RESULT_LOCK_LAUNCHER
            // here without showing a toast.
            boolean isLock = SettingBiz.getInstance().isEnableLockLauncher();
            if (isLock) {
                ret = RESULT_LOCK_LAUNCHER;
            } else {
                long contactId = contactInfo.contactId;
                String contactName = contactInfo.contactName;
                // Only the first phone number is stored, and a contact with no phones is saved
                // with an empty number.
                String contactPhone = "";

                if (contactInfo.phoneList != null && !contactInfo.phoneList.isEmpty()) {
                    contactPhone = contactInfo.phoneList.get(0).phoneNumberEx.number;
                }

                Uri url = LauncherProviderModel.Contact.LAUNCHER_CONTACT_URI;

                ContentValues values = new ContentValues();
                values.put(LauncherProviderModel.Contact.contactId,
                        contactId);
                values.put(LauncherProviderModel.Contact.contactName,
                        contactName);
                values.put(LauncherProviderModel.Contact.contactPhoneNumber,
                        contactPhone);

                Uri uri = context.getContentResolver().insert(url, values);
                if (uri != null) {
                    // Same id rule as the other inserts.
                    long result = ContentUris.parseId(uri);
                    if (result > 0) {
                        ret = RESULT_SUCCEED;
                    } else if(result == -100){
                        ret = RESULT_LAUNCHER_FULL;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Exceptions map to RESULT_FAILED here, not to the -1 the app inserts return.
            ret = RESULT_FAILED;
        }
        return ret;
    }

    /**
     * 
     * 在launcher数据库中删除联系人信息
     * 
     * @param context
     * @param id
     * @return
     */
    public static int removeContactFromLauncher(Context context, long id) {
        int ret = RESULT_FAILED;
        // Ids of zero or below return RESULT_FAILED without reading the lock setting or calling
        // the provider; a locked launcher returns without a toast.
        if (id > 0) {
            try {
                boolean isLock = SettingBiz.getInstance().isEnableLockLauncher();
                if(isLock){
                    ret = RESULT_LOCK_LAUNCHER;
                } else {
                    // The appended id addresses the row, e.g. 42 gives .../CONTACT/42, so no
                    // selection is passed.
                    Uri uri = ContentUris.withAppendedId(
                            LauncherProviderModel.Contact.LAUNCHER_CONTACT_URI,
                            id);

                    int result = context.getContentResolver().delete(uri, null,
                            null);

                    if (result > 0) {
                        ret = RESULT_SUCCEED;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * 
     * 将联系人的信息在launcher数据库中更新
     * 
     * @param context
     * @param contactInfo
     * @return
     */
    public static boolean updateContactOnLauncher(Context context, ContactInfo contactInfo) {
        boolean ret = false;

        // No lock check is made here, unlike insert and remove; a null contact returns false.
        if (contactInfo != null) {
            try {
                long contactId = contactInfo.contactId;
                String contactName = contactInfo.contactName;
                String contactPhone = "";

                // Same first-number rule as insertContactToLauncher.
                if (contactInfo.phoneList != null && !contactInfo.phoneList.isEmpty()) {
                    contactPhone = contactInfo.phoneList.get(0).phoneNumberEx.number;
                }

                Uri url = LauncherProviderModel.Contact.LAUNCHER_CONTACT_URI;

                ContentValues values = new ContentValues();
                values.put(LauncherProviderModel.Contact.contactId, contactId);
                values.put(LauncherProviderModel.Contact.contactName, contactName);
                values.put(LauncherProviderModel.Contact.contactPhoneNumber, contactPhone);
                
                // No selection is passed, so which rows change is left to the provider, which gets
                // contact_id among the values; any count above zero counts as updated.
                int count = context.getContentResolver().update(url, values, null, null);
                ret = count > 0;
            } catch (Exception e) {
                // A failure is logged and the result stays false.
                e.printStackTrace();
            }
        }
        
        return ret;
    }
	
    /**
     * Sends the action to this app's service (Android 5 refuses a service intent of an action
     * alone). The receiver reads the extras "packagename", "classname" and "data".
     */
    public static void notifyAppMessageService(Context context,
            String packageName, String className, Bundle bundle) {
        Intent intent = new Intent();
        intent.setAction("com.syvaria.family.action.APPLICATION_MESSAGE");
        intent.setPackage(context.getPackageName());
        intent.putExtra("packagename", packageName);
        intent.putExtra("classname", className);
        // bundle may be null, in which case the receiver reads null for data.
        intent.putExtra("data", bundle);
        // startService only queues the request; nothing here reports whether the service handled
        // it.
        context.startService(intent);
    }
}
