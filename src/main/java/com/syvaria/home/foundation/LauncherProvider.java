/*
 * Exposes the launcher's home screen to other components through a content provider. URI paths are
 * mapped to integer codes, and insert, delete, query and update dispatch on those codes to the
 * LauncherModel held by SyvariaApplication to add, remove, test or list contacts, apps and light
 * apps on screen. Lookup answers come back as single-column LiteCursor rows or as MatrixCursor
 * rows. It also saves and restores the whole layout as JSON: readLauncherItemBackup serialises the
 * favourites, and an update on the backup path checks that text with isReadableBackup before
 * clearing the screen and rebuilding it on the main thread through updateLauncherItemInfoList.
 */
package com.syvaria.home.foundation;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import com.syvaria.common.util.FileUtil;
import com.syvaria.common.util.LauncherUtil.LauncherProviderModel;
import com.syvaria.common.util.Storage;
import com.syvaria.contact.biz.ContactBiz;
import com.syvaria.home.SyvariaApplication;
import com.syvaria.home.biz.GadgetFactory;
import com.syvaria.home.biz.LauncherBiz;
import com.syvaria.home.biz.LauncherModel;
import com.syvaria.home.biz.model.ItemInfo;
import com.syvaria.home.biz.model.LauncherAppInfo;
import com.syvaria.home.biz.model.LauncherContactInfo;
import com.syvaria.home.biz.model.LauncherFolderInfo;
import com.syvaria.home.biz.model.LauncherGadgetInfo;
import com.syvaria.home.biz.model.LauncherShortcutInfo;
import com.syvaria.home.foundation.lightapp.LightApp;
import com.syvaria.home.foundation.lightapp.LightAppHelper;
import com.syvaria.home.launcher.CellLayout;
import com.syvaria.home.launcher.Launcher;
import com.syvaria.home.launcher.LauncherConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LauncherProvider extends ContentProvider {
	/**
	 * These are the codes returned by sMatcher. Every path gets a code of at least 1, so the tests
	 * match < CONTACT and match >= CONTACT separate matched URIs from UriMatcher.NO_MATCH, which
	 * is -1.
	 */
	private static final int CONTACT = 1;
	private static final int APP = 3;
	private static final int CHECK_CONTACT_EXIST = 2;
	private static final int GET_ALL_CONTACTS = 5;
	private static final int LIGHTAPP = 8;
	private static final int ALL_LIGHTAPP = 9;
	private static final int ALL_APP = 10;
	private static final int LAUNCHER_ITEM_BACKUP =7;
	/**
	 * Code for the CHECK_APP_EXIST path, which query answers using the package and class in
	 * selectionArgs.
	 */
	private static final int NOP = 4;

	/**
	 * The bare CONTACT path and CONTACT with an id both map to CONTACT. The # wildcard matches
	 * only a numeric segment, so CHECK_CONTACT_EXIST and LAUNCHER_BACKUP need an id segment to
	 * match at all.
	 */
	private static UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sMatcher.addURI(LauncherProviderModel.LAUNCHER_AUTHORITY, "CONTACT",
				CONTACT);
		sMatcher.addURI(LauncherProviderModel.LAUNCHER_AUTHORITY, "CONTACT/#",
				CONTACT);
		sMatcher.addURI(LauncherProviderModel.LAUNCHER_AUTHORITY, "CHECK_CONTACT_EXIST/#",
				CHECK_CONTACT_EXIST);
		sMatcher.addURI(LauncherProviderModel.LAUNCHER_AUTHORITY, "APP",
				APP);
		sMatcher.addURI(LauncherProviderModel.LAUNCHER_AUTHORITY, "CHECK_APP_EXIST",
				NOP);
		sMatcher.addURI(LauncherProviderModel.LAUNCHER_AUTHORITY, "GET_ALL_CONTACTS",
				GET_ALL_CONTACTS);
		sMatcher.addURI(LauncherProviderModel.LAUNCHER_AUTHORITY, "LAUNCHER_BACKUP/#",
				LAUNCHER_ITEM_BACKUP);
		sMatcher.addURI(LauncherProviderModel.LAUNCHER_AUTHORITY, "GET_ALL_APP",
				ALL_APP);
		
		sMatcher.addURI(LauncherProviderModel.LAUNCHER_AUTHORITY, "GET_ALL_LIGHTAPP",
				ALL_LIGHTAPP);
		
		sMatcher.addURI(LauncherProviderModel.LAUNCHER_AUTHORITY, "LIGHTAPP",
				LIGHTAPP);
	}
	
	@Override
	public Bundle call(String method, String arg, Bundle ex) {

		// Only the isInScreen method is handled; any other method name yields null.
		if("isInScreen".equals(method)) {
			return callIsInScreen(arg , ex);
		}
		return null;
	}
	
	private Bundle callIsInScreen(String arg , Bundle ex) {
		
		// Returns null instead of a result when the application or its model is not available.
		if (SyvariaApplication.getInstance() == null)
			return null;
		
		LauncherModel model = SyvariaApplication.getInstance().getLauncherModel();
		
		if (model == null)
			return null;
		
		// Bundle.getLong gives 0 when contact_id is absent, so a missing key is looked up as
		// contact id 0.
		long contactId = ex.getLong("contact_id");
		boolean res = model.isContactExistInScreen(contactId);
		
		Bundle b = new Bundle();
		b.putBoolean("RESULT", res);
		return b;
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int match = sMatcher.match(uri);
		// An unmatched URI deletes nothing and returns 0.
		if (match < CONTACT) {
			return 0;
		}
		if (match == CONTACT) {
			// case Contact
			long contactId = ContentUris.parseId(uri);
			return SyvariaApplication.getInstance().getLauncherModel()
					.deleteContact(contactId);
		} else if (match == APP) {
			// case app
			if (selectionArgs == null || selectionArgs.length != 2){
				return 0;
			}
			String pkg = selectionArgs[0];
			String cls = selectionArgs[1];
			return SyvariaApplication.getInstance().getLauncherModel()
					.deleteApp(pkg, cls);
		} else if (match == LIGHTAPP) {
			// case LIGHTAPP
			if (selectionArgs == null || selectionArgs.length != 1){
				return 0;
			}
			String appUrl = selectionArgs[0];
			return SyvariaApplication.getInstance().getLauncherModel()
					.deleteLightApp(appUrl);
		}
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {

		int match = sMatcher.match(uri);

		if (match < CONTACT) {
			return null;
		}
		if (match == CONTACT) {
			// case Contact
			long contactId = values
					.getAsLong("contact_id");
			String contactName = values
					.getAsString("contact_name");
			String contactPhone = values
					.getAsString("contact_number");

			// A contact with no name is refused, while the number may be empty.
			if (TextUtils.isEmpty(contactName)) {
				return null;
			}

			boolean exist = SyvariaApplication.getInstance().getLauncherModel()
					.isContactExistInScreen(contactId);

			// A contact already on screen is not added a second time, and this case also returns
			// null.
			if (exist) {
				return null;
			}
			LauncherContactInfo info = new LauncherContactInfo();
			info.contactName = contactName;
			info.contactId = contactId;
			info.contactPhone = contactPhone;
			info.setIntent(contactId, contactPhone);
			long res = SyvariaApplication.getInstance().getLauncherModel()
					.addContactToScreen(info);
			// A positive row id is appended to the request URI, so a result of 42 gives a URI
			// ending in CONTACT/42. Any other result gives the URI with -100 appended, unlike the
			// app and light app paths, which return null.
			if (res > 0) {
				return ContentUris.withAppendedId(uri, res);
			} else {
				return ContentUris.withAppendedId(uri, -100);
			}

		} else if (match == APP) {
			// case app
			String pkg = values.getAsString("package_name");
			String cls = values.getAsString("class_name");
			// Both package and class are needed to build the ComponentName of the activity being
			// placed.
			if (TextUtils.isEmpty(pkg) || TextUtils.isEmpty(cls)) {
				return null;
			}
			LauncherAppInfo info = new LauncherAppInfo();
			ComponentName componentName = new ComponentName(pkg, cls);
			info.setActivity(componentName);
			long res = SyvariaApplication.getInstance().getLauncherModel()
					.addAppToScreen(info);
			if (res > 0) {
				return ContentUris.withAppendedId(uri, res);
			} else {
				return null;
			}
		}else if (match == LIGHTAPP) {
			// case LIGHTAPP
			LightApp lam = new LightApp();
			lam.appUrl = values.getAsString("app_url");
			lam.appVer = values.getAsString("app_ver");
			lam.appLabel = values.getAsString("app_labal");
			lam.iconFilePath = values.getAsString("app_icon");
			LauncherShortcutInfo info = LightAppHelper.convertToShortcut(getContext(), lam);
			// If convertToShortcut returns null, the insert stops without adding a row.
			if (info == null) {
				return null;
			}
			long res = SyvariaApplication.getInstance().getLauncherModel()
					.addShortcutToScreen(info);
			if (res > 0) {
				return ContentUris.withAppendedId(uri, res);
			} else {
				return null;
			}
		}
		return null;
	}

	@Override
	public boolean onCreate() {
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
						String[] selectionArgs, String sortOrder) {

		int match = sMatcher.match(uri);

		// Existence checks answer with a one-row LiteCursor holding 1 or 0. For a contact on
		// screen the row holds Integer 1, whose string form parses back to 1 through getInt(0).
		if (match == CHECK_CONTACT_EXIST) {
			long contactId = ContentUris.parseId(uri);
			boolean exist = SyvariaApplication.getInstance().getLauncherModel()
					.isContactExistInScreen(contactId);
			return new LiteCursor(new Object[] { exist ? 1 : 0 });
		} else if (match == NOP) {
			if (selectionArgs == null || selectionArgs.length != 2){
				return null;
			}
			String pkg = selectionArgs[0];
			String cls = selectionArgs[1];
			boolean exist = SyvariaApplication.getInstance().getLauncherModel()
					.isAppExistInScreen(pkg, cls);
			return new LiteCursor(new Object[] { exist ? 1 : 0 });
		} else if (match == GET_ALL_CONTACTS) {
			List<Long> cIds = SyvariaApplication.getInstance().getLauncherModel()
					.getAllContacts();
			// A null id list gives a null cursor, while an empty list gives an empty LiteCursor.
			if (cIds == null) {
				return null;
			}
			return new LiteCursor(cIds.toArray());
		}else if( match == LAUNCHER_ITEM_BACKUP){
			// The whole layout is returned as one row in a backup column that holds the JSON built
			// by readLauncherItemBackup.
			String backup = readLauncherItemBackup();
			MatrixCursor cursor =  new MatrixCursor(new String[] {"backup"});
			cursor.addRow(new String[] {backup});
			return cursor;
		}else if( match == ALL_APP){
			List<ComponentName> cnList = SyvariaApplication.getInstance().getLauncherModel()
					.getAllApps();
			List<Object> data = new ArrayList<Object>();
			// Each app becomes one row holding its flattened component name, the package and class
			// joined by a slash. A null list yields an empty cursor rather than null.
			if(cnList != null){
				for(ComponentName cn : cnList){
					data.add(cn.flattenToString());
				}
			}
			return new LiteCursor(data.toArray());
		} else if(match == ALL_LIGHTAPP) {
			List<LightApp> lams = SyvariaApplication.getInstance().getLauncherModel()
					.getAllLightApp();
			MatrixCursor cursor =  new MatrixCursor(new String[] {
					"app_url" , 
					"app_labal" , 
					"app_ver" , 
					"app_icon"
			});
			// A null list leaves the cursor with its four columns and no rows.
			if (lams != null) {
				for (LightApp lam : lams) {
					cursor.addRow(new String[] {
							lam.appUrl,
							lam.appLabel ,
							lam.appVer ,
							lam.iconFilePath
					});
				}
			}
			return cursor;
		}

		return null;
	}
	
	
	@Override
	public int update(Uri uri, final ContentValues values, String selection,
			String[] selectionArgs) {
		// The result stays -1 unless a backup is accepted or a contact update succeeds. So -1
		// covers unmatched URIs, rejected backups, blank fields and contacts that are not found.
		int result = -1;
		int match = sMatcher.match(uri);

		if(match >= CONTACT) {
			if(match == LAUNCHER_ITEM_BACKUP){
				final String launcherBackup = values.getAsString("backup");
				// The backup is checked on the calling thread before anything is removed. The
				// restore clears the screen first and keeps only what it has added when parsing
				// fails partway.
				if(!TextUtils.isEmpty(launcherBackup) && isReadableBackup(launcherBackup)){
					// The restore changes workspace views, so it is posted to the main thread.
					// This call returns 1 as soon as the task is queued, before the layout has
					// changed.
					SyvariaApplication.getInstance().runOnMainThread(new Runnable(){
						@Override
						public void run() {
							// The current items are collected and their views taken off their
							// cells before updateLauncherItemInfoList deletes the stored items and
							// adds the entries from the backup.
							List<ItemInfo> itemInfos = LauncherBiz.getInstance().getAllItemInfoList();
							removeAllItem(itemInfos);
							updateLauncherItemInfoList(launcherBackup);
						}
					});
					result = 1;
				}
			}else{
				// Any matched URI other than the backup path arrives here and is handled as a
				// contact update keyed by contact_id from values.
				long contactId = values.getAsLong("contact_id");
				String contactName = values.getAsString("contact_name");
				String contactPhone = values.getAsString("contact_number");
				// Name and number must both be non-empty. Only a contact already found on screen
				// is updated; a missing one is not added.
				if(!TextUtils.isEmpty(contactName) && !TextUtils.isEmpty(contactPhone)){
					LauncherContactInfo info = LauncherBiz.getInstance().getContactInfoByContactId(contactId);
					if(info != null){
						info.contactName = contactName;
						info.contactPhone = contactPhone;
						info.setIntent(contactId, contactPhone);
						boolean res = SyvariaApplication.getInstance().getLauncherModel().updateContactToScreen(info);
						// If the model refuses the update, the result stays -1.
						if (!res) {
							result = -1;
						}else{
							result = 1;
						}
					}
				}
			}
		}

		return result;
	}

    @SuppressWarnings("serial")
	private static class LiteCursor extends AbstractCursor {
		private Object[] mData;

		LiteCursor(Object[] data) {
			mData = data;
		}

		@Override
		public String[] getColumnNames() {
			return new String[] { "data" };
		}

		@Override
		public int getCount() {
			// A null array counts as zero rows.
			return mData == null ? 0 : mData.length;
		}

		@Override
		public double getDouble(int column) {
			checkPosition(column);
			return Double.parseDouble(getString(column));
		}

		@Override
		public float getFloat(int column) {
			checkPosition(column);
			return Float.parseFloat(getString(column));
		}

		@Override
		public int getInt(int column) {
			checkPosition(column);
			return Integer.parseInt(getString(column));
		}

		@Override
		public long getLong(int column) {
			checkPosition(column);
			return Long.parseLong(getString(column));
		}

		@Override
		public short getShort(int column) {
			checkPosition(column);
			return Short.parseShort(getString(column));
		}

		@Override
		public String getString(int column) {
			checkPosition(column);
			return mData[getPosition()].toString();
		}

		@Override
		public boolean isNull(int column) {
			checkPosition(column);
			return mData[getPosition()] == null;
		}

		protected void checkPosition(int column) {
			if (column >= getCount() || column < 0) {
				throw new IndexOutOfBoundsException();
			}
		}
	}

	public static String readLauncherItemBackup(){
		// Builds {"items":[...]} with one object per favourite. Each object holds title, intent,
		// container, screen, cell position, span and item type, which are the fields that
		// isReadableBackup and updateLauncherItemInfoList read back.
		JSONArray jsonItems =  new JSONArray();

		final List<ItemInfo> favorites = LauncherBiz.getInstance().getAllFavoritesList();
		for(ItemInfo itemInfo : favorites){
			JSONObject jsonObject = new JSONObject();
			try {
				// A null title or intent is stored as an empty string, so getString still finds
				// the key on restore.
				jsonObject.put("title", itemInfo.title == null ? "" : itemInfo.title);
				jsonObject.put("intent", itemInfo.strIntent == null ? "" : itemInfo.strIntent);
				jsonObject.put("container", itemInfo.container);
				jsonObject.put("screen", itemInfo.screenId);
				jsonObject.put("cellX", itemInfo.cellX);
				jsonObject.put("cellY", itemInfo.cellY);
				jsonObject.put("spanX", itemInfo.spanX);
				jsonObject.put("spanY", itemInfo.spanY);
				jsonObject.put("itemType", itemInfo.itemType);
				jsonItems.put(jsonObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("items", jsonItems);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return jsonObject.toString();
	}

	/**
	 * Whether every entry of the backup has the fields that updateLauncherItemInfoList reads, so
	 * that a restore starts only on text that it can finish.
	 */
	private static boolean isReadableBackup(String launcherBackup) {
		try {
			// getJSONArray requires the items key, and each typed getter throws JSONException when
			// a field is missing or cannot be converted. The values are read only for this check
			// and then discarded.
			JSONArray jsonArray = new JSONObject(launcherBackup).getJSONArray("items");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObj = jsonArray.getJSONObject(i);
				jsonObj.getString("title");
				jsonObj.getString("intent");
				jsonObj.getLong("container");
				jsonObj.getLong("screen");
				for (String field : new String[] { "cellX", "cellY", "spanX", "spanY", "itemType" }) {
					jsonObj.getInt(field);
				}
			}
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}

	public static void updateLauncherItemInfoList(String launcherBackup){
		// These calls run before any entry is read. If parsing fails partway, the entries already
		// added stay and the rest are dropped, which is why update checks the text with
		// isReadableBackup first.
		LauncherBiz.getInstance().deleteAllItemInfoList();
		LauncherBiz.getInstance().deleteEmptyScreens();
		LauncherConfig.getInstance().setDefaultScreen(2);
		LauncherBiz.getInstance().checkAndNewScreen(1);
		try {
			JSONObject jsonObject = new JSONObject(launcherBackup);
			// optJSONArray gives null when items is absent; update calls this only after
			// isReadableBackup has required the array.
			JSONArray jsonArray = jsonObject.optJSONArray("items");
			for(int i = 0 ; i < jsonArray.length(); i ++){
				JSONObject jsonObj = jsonArray.getJSONObject(i);
				String title = jsonObj.getString("title");
				String strIntent = jsonObj.getString("intent");
				Long container = jsonObj.getLong("container");
				Long screen = jsonObj.getLong("screen");
				int cellX = jsonObj.getInt("cellX");
				int cellY = jsonObj.getInt("cellY");
				int spanX = jsonObj.getInt("spanX");
				int spanY = jsonObj.getInt("spanY");
				int itemType = jsonObj.getInt("itemType");

				// item types: 11 contact, 5 gadget, 0 app, 2 folder
				if(itemType == 11) {
					Intent intent = null;
					try {
						intent = Intent.parseUri(strIntent, 0);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (intent == null) {
						continue;
					}
					String contactPhone = intent.getStringExtra("com.syvaria.home.intent.extra.contact_phone");
					// A missing id extra becomes -1. The contact is restored only if ContactBiz
					// still finds a contact with that id, so contacts that can no longer be found
					// drop out of the layout.
					long contactId = intent.getLongExtra("com.syvaria.home.intent.extra.contacat_id", -1);
					if(ContactBiz.getInstance().findContactByContactId(contactId) != null){
						LauncherContactInfo contactInfo = new LauncherContactInfo();
						contactInfo.setIntent(contactId, contactPhone);
						contactInfo.contactId = contactId;
						contactInfo.contactName = title;
						contactInfo.cellX = cellX;
						contactInfo.cellY = cellY;
						contactInfo.spanX = spanX;
						contactInfo.spanY = spanY;
						contactInfo.container = container;
						contactInfo.screenId = screen;
						LauncherBiz.getInstance().addItemToScreen(contactInfo);
					}
				} else if(itemType == 5) {
					// Every gadget entry is rebuilt from GadgetFactory.getGadgetInfo(1), and only
					// its cell, container and screen are copied from the backup.
					LauncherGadgetInfo gadgetItem = GadgetFactory.getGadgetInfo(1);
					gadgetItem.cellX = cellX;
					gadgetItem.cellY = cellY;
					gadgetItem.container = container;
					gadgetItem.screenId = screen;
					LauncherBiz.getInstance().addItemToScreen(gadgetItem);
				} else if(itemType == 0) {
					Intent intent = null;
					try {
						intent = Intent.parseUri(strIntent, 0);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (intent == null) {
						continue;
					}
					// Only the component of the saved intent is used to rebuild an app, and the
					// saved title is not copied.
					ComponentName componentName = intent.getComponent();
					LauncherAppInfo appItemInfo = new LauncherAppInfo();
					appItemInfo.setActivity(componentName);
					appItemInfo.cellX = cellX;
					appItemInfo.cellY = cellY;
					appItemInfo.spanX = spanX;
					appItemInfo.spanY = spanY;
					appItemInfo.container = container;
					appItemInfo.screenId = screen;
					LauncherBiz.getInstance().addItemToScreen(appItemInfo);
				} else if(itemType == 2){
					// A folder is rebuilt from its saved title and position only.
					LauncherFolderInfo folderInfo = new LauncherFolderInfo();
					folderInfo.title = title;
					folderInfo.cellX = cellX;
					folderInfo.cellY = cellY;
					folderInfo.spanX = spanX;
					folderInfo.spanY = spanY;
					folderInfo.container = container;
					folderInfo.screenId = screen;
					LauncherBiz.getInstance().addItemToScreen(folderInfo);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Set before onRestartLauncher is called, on every path including a parse failure.
		Launcher.mIsFromBackUp = true;
		LauncherModel.getInstance().onRestartLauncher();
	}

	/**
	 * This path is relative to the external storage root, and the writer, the deleter and
	 * isLauncherBackup all build the same full path from it.
	 */
	public static final String LAUNCHER_BACKUP_NAME = "/syvaria/launcher_backup_temp/launcher_item_backup_position.txt";

	public static void writeLauncherItemBackup(String backUp){
		// Empty text, or a device without external storage, writes nothing. Write errors are
		// printed and swallowed, so the method never throws.
		if(!TextUtils.isEmpty(backUp)){
			if(Storage.hasExternalStorage()){
				try {
					// With a storage root of /storage/emulated/0, the file is
					// /storage/emulated/0/syvaria/launcher_backup_temp/launcher_item_backup_position.txt.
					String folders = Environment.getExternalStorageDirectory().getPath().toString() + LAUNCHER_BACKUP_NAME;
					FileUtil.writeFile(backUp.getBytes(), folders, false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static void deleteLauncherItemBackup() {
		try {
			// Any exception is printed and ignored.
			FileUtil.delete(Environment.getExternalStorageDirectory().getPath().toString() + LAUNCHER_BACKUP_NAME, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean isLauncherBackup(){
		String path = Environment.getExternalStorageDirectory().getPath().toString() + LAUNCHER_BACKUP_NAME;
		File file = new File(path);
		// Only checks that the file exists, not whether its content is a readable backup.
		return file.exists();
	}

	private void removeAllItem(List<ItemInfo> itemInfos) {
		if(itemInfos != null && !itemInfos.isEmpty()) {
			for (ItemInfo itemInfo : itemInfos) {
				// Each item is found through the running Launcher's workspace: its screen id is
				// mapped to a page index, and its view is removed from that page's CellLayout.
				// This runs on the main thread from update.
				int index = Launcher._instanceLauncher.mWorkspace.getScreenIndexById(itemInfo.screenId);
				CellLayout cellLayout = Launcher._instanceLauncher.mWorkspace.getCellLayout(index);
				cellLayout.removeChild(itemInfo);
			}
		}
	}
}
