package com.syvaria.home.biz;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import com.syvaria.home.SyvariaApplication;
import com.syvaria.home.biz.model.AppUseInfo;
import com.syvaria.home.biz.model.CellInfo;
import com.syvaria.home.biz.model.ItemInfo;
import com.syvaria.home.biz.model.LauncherAppInfo;
import com.syvaria.home.biz.model.LauncherContactInfo;
import com.syvaria.home.biz.model.LauncherFolderInfo;
import com.syvaria.home.biz.model.LauncherShortcutInfo;
import com.syvaria.home.launcher.LauncherConfig;
import com.syvaria.home.launcher.LauncherLayout;
import com.syvaria.library.log.JLogger;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * The store of the desktop: its items, its screens, the cells that missing items stood in, and
 * app use. Items and screens belong to the layout chosen in the settings, so each layout keeps its
 * own desktop; the items of a layout have a table of their own, whose row ids count from 1 again
 * once it is empty (a default workspace names its folder by that id).
 */
public class LauncherBiz {
	private static final JLogger logger = JLogger.getLogger("LauncherBiz");

	/** The column order that ItemInfo.load and its subclasses read. */
	static final String[] ITEM_COLUMNS = new String[] { "_id", "intent", "title", "itemType",
			"icon", "iconPackage", "container", "screen", "cellX", "cellY", "spanX", "spanY",
			"gadgetId", "contactId" };

	private static final long DESKTOP = -100;

	private static final Object sInstanceLocker = new Object();
	private static LauncherBiz sInstance = null;

	public static LauncherBiz getInstance() {
		synchronized (sInstanceLocker) {
			if (sInstance == null) {
				sInstance = new LauncherBiz(SyvariaApplication.getInstance());
			}
			return sInstance;
		}
	}

	private final Context mContext;
	private final SQLiteDatabase mDb;

	private LauncherBiz(Context context) {
		mContext = context;
		mDb = new DbHelper(context).getWritableDatabase();
	}

	private static class DbHelper extends SQLiteOpenHelper {
		DbHelper(Context context) {
			super(context, "launcher.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			for (LauncherLayout layout : LauncherLayout.values()) {
				db.execSQL("CREATE TABLE " + table(layout) + " (_id INTEGER PRIMARY KEY,"
						+ " itemType INTEGER, intent TEXT, title TEXT, icon BLOB, iconType INTEGER,"
						+ " iconPackage TEXT, container INTEGER, screen INTEGER, cellX INTEGER, cellY INTEGER,"
						+ " spanX INTEGER, spanY INTEGER, gadgetId INTEGER, contactId INTEGER)");
			}
			db.execSQL("CREATE TABLE screens (layout INTEGER, screenId INTEGER)");
			db.execSQL("CREATE TABLE backups (layout INTEGER, itemKey TEXT, screen INTEGER,"
					+ " cellX INTEGER, cellY INTEGER)");
			db.execSQL("CREATE TABLE app_use (packageName TEXT, className TEXT, useCount INTEGER,"
					+ " touchTime INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	private static String layoutArg(LauncherLayout layout) {
		return String.valueOf(layout.ordinal());
	}

	private String layout() {
		return layoutArg(SettingBiz.getInstance().getLauncherLayoutType());
	}

	private static String table(LauncherLayout layout) {
		return "favorites_" + layout.ordinal();
	}

	/** The item table of the current layout. */
	private String table() {
		return table(SettingBiz.getInstance().getLauncherLayoutType());
	}

	// ---- items

	private static ItemInfo newItem(int itemType, int gadgetId) {
		switch (itemType) {
		case 0:
			return new LauncherAppInfo();
		case 1:
			return new LauncherShortcutInfo();
		case 2:
			return new LauncherFolderInfo();
		case 5:
			return GadgetFactory.getGadgetInfo(gadgetId);
		case 11:
			return new LauncherContactInfo();
		default:
			return null;
		}
	}

	/**
	 * Items of the current layout that match where (may be null), in the given order.
	 */
	@SuppressWarnings("unchecked")
	private <T extends ItemInfo> List<T> queryItems(String where, String[] whereArgs, String orderBy) {
		List<T> list = new ArrayList<T>();
		Cursor c = mDb.query(table(), ITEM_COLUMNS, where, whereArgs, null, null, orderBy);
		try {
			while (c.moveToNext()) {
				ItemInfo item = newItem(c.getInt(3), c.getInt(12));
				if (item != null) {
					item.load(c);
					list.add((T) item);
				}
			}
		} finally {
			c.close();
		}
		return list;
	}

	private long countItems(String where, String... whereArgs) {
		return DatabaseUtils.queryNumEntries(mDb, table(), where, whereArgs);
	}

	/** Every item of the current layout, folder contents included, in screen order. */
	public List<ItemInfo> getAllItemInfoList() {
		return queryItems(null, null, "screen, cellY, cellX");
	}

	/** Every item of the current layout in the order they were stored, as the backup exports them. */
	public List<ItemInfo> getAllFavoritesList() {
		return queryItems(null, null, "_id");
	}

	public int getAllItemCount(LauncherLayout layout) {
		return (int) DatabaseUtils.queryNumEntries(mDb, table(layout));
	}

	public void deleteAllItemInfoList() {
		mDb.delete(table(), null, null);
	}

	/**
	 * Stores the item where its fields place it and returns the new id, which is also set on the
	 * item. A desktop item's screen is created when it does not exist yet.
	 */
	public synchronized long addItemToScreen(ItemInfo item) {
		ContentValues values = new ContentValues();
		item.onAddToDatabase(values);
		item.id = mDb.insert(table(), null, values);
		if (item.container == DESKTOP && item.screenId > 0) {
			checkAndNewScreen(item.screenId);
		}
		return item.id;
	}

	/**
	 * Places an item that has no cell yet and stores it; an item that is stored already (a
	 * folder's app going back to the desktop) keeps its row. An item whose cell was saved when it
	 * went missing takes that cell back, moving the items in its way (see makeRoomAt). Otherwise a
	 * contact goes on the contact screen, anything else on the first app screen with room, or on a
	 * new screen. Returns the stored item and the items it moved, or null when the contact screen
	 * is full.
	 */
	public synchronized Pair<ItemInfo, List<ItemInfo>> checkAndInsertUninitItem(int cellCountX,
			int cellCountY, ItemInfo item) {
		List<ItemInfo> moved = null;
		CellInfo backup = getBackupByItemInfo(item);
		if (backup != null && item.itemType != 11
				&& !isFree(occupied(backup.screenId, cellCountX, cellCountY), backup.cellX, backup.cellY, item)) {
			moved = makeRoomAt(backup, item, cellCountX, cellCountY);
		}
		if (moved == null) {
			moved = new ArrayList<ItemInfo>();
			CellInfo cell = findCell(cellCountX, cellCountY, item);
			if (cell == null) {
				return null;
			}
			item.screenId = cell.screenId;
			item.cellX = cell.cellX;
			item.cellY = cell.cellY;
		}
		item.container = DESKTOP;
		if (item.id > 0 && countItems("_id=?", String.valueOf(item.id)) > 0) {
			List<ItemInfo> self = new ArrayList<ItemInfo>();
			self.add(item);
			updateItemPosition(self);
		} else {
			addItemToScreen(item);
		}
		mDb.delete("backups", "layout=? AND itemKey=?", new String[] { layout(), item.getKey() });
		logger.debug("insert " + item.getKey() + " screen=" + item.screenId + " x=" + item.cellX
				+ " y=" + item.cellY + " moved=" + moved.size());
		return new Pair<ItemInfo, List<ItemInfo>>(item, moved);
	}

	/**
	 * Puts the item at its saved cell of an app screen: the items of that screen from the cell on
	 * move one place further in row order, and those that no longer fit go to the front of the
	 * next app screen (a new one after the last), and so on. Returns the moved items, their new
	 * cells stored, or null when the cell is on the contact screen or the items do not fit.
	 */
	private List<ItemInfo> makeRoomAt(CellInfo cell, ItemInfo item, int cellCountX, int cellCountY) {
		if (cell.screenId <= LauncherModel.CONTACT_SCREENID) {
			return null;
		}
		checkAndNewScreen(cell.screenId);
		List<ItemInfo> moved = new ArrayList<ItemInfo>();
		long screenId = cell.screenId;
		List<ItemInfo> items = desktopItems(screenId);
		int at = 0;
		while (at < items.size() && (items.get(at).cellY < cell.cellY
				|| (items.get(at).cellY == cell.cellY && items.get(at).cellX < cell.cellX))) {
			at++;
		}
		items.add(at, item);
		while (true) {
			List<ItemInfo> overflow = new ArrayList<ItemInfo>();
			while (items.size() > capacity(screenId, cellCountX, cellCountY)) {
				overflow.add(0, items.remove(items.size() - 1));
			}
			if (!layout(items, screenId, cellCountX, cellCountY, item, moved)) {
				return null;
			}
			if (overflow.isEmpty()) {
				break;
			}
			screenId = nextAppScreen(screenId);
			items = desktopItems(screenId);
			items.addAll(0, overflow);
		}
		updateItemPosition(moved);
		return moved;
	}

	private List<ItemInfo> desktopItems(long screenId) {
		return queryItems("container=? AND screen=?",
				new String[] { String.valueOf(DESKTOP), String.valueOf(screenId) }, "cellY, cellX");
	}

	/**
	 * How many items an app screen takes. The default screen keeps one cell free, as the model's
	 * compaction does, except in the one-column layout.
	 */
	private int capacity(long screenId, int cellCountX, int cellCountY) {
		boolean keepFree = SettingBiz.getInstance().getLauncherLayoutType() != LauncherLayout.LAYOUT_4_1
				&& screenId == LauncherConfig.getInstance().getDefaultScreen();
		return cellCountX * cellCountY - (keepFree ? 1 : 0);
	}

	private long nextAppScreen(long screenId) {
		for (long id : getScreenIds()) {
			if (id > screenId) {
				return id;
			}
		}
		return addNewScreen();
	}

	/**
	 * Lays the items out in row order from the top left; the ones other than item that change
	 * cell are added to moved. False when they do not fit the screen.
	 */
	private static boolean layout(List<ItemInfo> items, long screenId, int cellCountX, int cellCountY,
			ItemInfo item, List<ItemInfo> moved) {
		int x = 0;
		int y = 0;
		for (ItemInfo it : items) {
			if (x + it.spanX > cellCountX) {
				x = 0;
				y++;
			}
			if (y + it.spanY > cellCountY) {
				return false;
			}
			if (it != item && (it.screenId != screenId || it.cellX != x || it.cellY != y) && !moved.contains(it)) {
				moved.add(it);
			}
			it.screenId = screenId;
			it.cellX = x;
			it.cellY = y;
			x += it.spanX;
			if (x >= cellCountX) {
				x = 0;
				y += it.spanY;
			}
		}
		return true;
	}

	private CellInfo findCell(int cellCountX, int cellCountY, ItemInfo item) {
		final boolean isContact = item.itemType == 11;
		final long contactScreen = LauncherModel.CONTACT_SCREENID;
		CellInfo backup = getBackupByItemInfo(item);
		if (backup != null && (backup.screenId == contactScreen) == isContact
				&& isFree(occupied(backup.screenId, cellCountX, cellCountY), backup.cellX, backup.cellY, item)) {
			return backup;
		}
		if (isContact) {
			return findFreeCell(contactScreen, cellCountX, cellCountY, cellCountX * cellCountY, item);
		}
		for (long screenId : getScreenIds()) {
			if (screenId == contactScreen) {
				continue;
			}
			CellInfo cell = findFreeCell(screenId, cellCountX, cellCountY, capacity(screenId, cellCountX, cellCountY), item);
			if (cell != null) {
				return cell;
			}
		}
		CellInfo cell = new CellInfo();
		cell.screenId = addNewScreen();
		return cell;
	}

	private boolean[][] occupied(long screenId, int cellCountX, int cellCountY) {
		boolean[][] cells = new boolean[cellCountY][cellCountX];
		for (ItemInfo it : desktopItems(screenId)) {
			for (int y = it.cellY; y < it.cellY + it.spanY && y < cellCountY; y++) {
				for (int x = it.cellX; x < it.cellX + it.spanX && x < cellCountX; x++) {
					if (x >= 0 && y >= 0) {
						cells[y][x] = true;
					}
				}
			}
		}
		return cells;
	}

	private static boolean isFree(boolean[][] cells, int cellX, int cellY, ItemInfo item) {
		if (cellX < 0 || cellY < 0 || cellY + item.spanY > cells.length
				|| cellX + item.spanX > cells[0].length) {
			return false;
		}
		for (int y = cellY; y < cellY + item.spanY; y++) {
			for (int x = cellX; x < cellX + item.spanX; x++) {
				if (cells[y][x]) {
					return false;
				}
			}
		}
		return true;
	}

	/** The first free cell in row order, or null when the screen holds capacity items already. */
	private CellInfo findFreeCell(long screenId, int cellCountX, int cellCountY, int capacity, ItemInfo item) {
		if (desktopItems(screenId).size() >= capacity) {
			return null;
		}
		boolean[][] cells = occupied(screenId, cellCountX, cellCountY);
		for (int y = 0; y < cellCountY; y++) {
			for (int x = 0; x < cellCountX; x++) {
				if (isFree(cells, x, y, item)) {
					CellInfo cell = new CellInfo();
					cell.screenId = screenId;
					cell.cellX = x;
					cell.cellY = y;
					return cell;
				}
			}
		}
		return null;
	}

	public synchronized void updateItemPosition(List<ItemInfo> itemList) {
		mDb.beginTransaction();
		try {
			for (ItemInfo item : itemList) {
				ContentValues values = new ContentValues();
				values.put("container", item.container);
				values.put("screen", item.screenId);
				values.put("cellX", item.cellX);
				values.put("cellY", item.cellY);
				mDb.update(table(), values, "_id=?", new String[] { String.valueOf(item.id) });
				if (item.container == DESKTOP && item.screenId > 0) {
					checkAndNewScreen(item.screenId);
				}
			}
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
	}

	public void deleteFavoriteById(long id) {
		mDb.delete(table(), "_id=?", new String[] { String.valueOf(id) });
	}

	// ---- screens

	public synchronized void checkAndNewScreen(long screenId) {
		String[] args = new String[] { layout(), String.valueOf(screenId) };
		if (DatabaseUtils.queryNumEntries(mDb, "screens", "layout=? AND screenId=?", args) == 0) {
			ContentValues values = new ContentValues();
			values.put("layout", args[0]);
			values.put("screenId", screenId);
			mDb.insert("screens", null, values);
		}
	}

	/** Adds a screen after the last one and returns its id. */
	public synchronized long addNewScreen() {
		long screenId = LauncherModel.CONTACT_SCREENID;
		for (long id : getScreenIds()) {
			screenId = Math.max(screenId, id);
		}
		screenId++;
		checkAndNewScreen(screenId);
		return screenId;
	}

	/** Deletes the screens that hold no desktop item, the contact screen excepted. */
	public synchronized List<Long> deleteEmptyScreens() {
		List<Long> removed = new ArrayList<Long>();
		for (long screenId : getScreenIds()) {
			if (screenId != LauncherModel.CONTACT_SCREENID
					&& countItems("container=? AND screen=?", String.valueOf(DESKTOP), String.valueOf(screenId)) == 0) {
				mDb.delete("screens", "layout=? AND screenId=?", new String[] { layout(), String.valueOf(screenId) });
				removed.add(screenId);
			}
		}
		return removed;
	}

	public List<Long> getScreenIds() {
		List<Long> ids = new ArrayList<Long>();
		Cursor c = mDb.query("screens", new String[] { "screenId" }, "layout=?",
				new String[] { layout() }, null, null, "screenId");
		try {
			while (c.moveToNext()) {
				ids.add(c.getLong(0));
			}
		} finally {
			c.close();
		}
		return ids;
	}

	// ---- missed items and their saved cells

	/**
	 * Deletes an item whose target is gone and saves its cell, so that it can take the cell back
	 * when it returns. An app that still has its activity is kept, and false returned.
	 */
	public synchronized boolean deleteMissedFavorite(ItemInfo item) {
		if (item instanceof LauncherAppInfo && isLaunchable((LauncherAppInfo) item)) {
			return false;
		}
		saveBackup(item);
		deleteFavoriteById(item.id);
		return true;
	}

	private boolean isLaunchable(LauncherAppInfo app) {
		String packageName = app.getPackageName();
		String className = app.getClassName();
		if (packageName == null || className == null) {
			return false;
		}
		if (mContext.getPackageName().equals(packageName)) {
			return true;
		}
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setComponent(new ComponentName(packageName, className));
		return !mContext.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
	}

	private void saveBackup(ItemInfo item) {
		if (item.container != DESKTOP) {
			return;
		}
		String[] args = new String[] { layout(), item.getKey() };
		mDb.delete("backups", "layout=? AND itemKey=?", args);
		ContentValues values = new ContentValues();
		values.put("layout", args[0]);
		values.put("itemKey", args[1]);
		values.put("screen", item.screenId);
		values.put("cellX", item.cellX);
		values.put("cellY", item.cellY);
		mDb.insert("backups", null, values);
	}

	public boolean isMissedFavorites(ItemInfo item) {
		return getBackupByItemInfo(item) != null;
	}

	/** The cell the item stood in when it went missing, or null. */
	public CellInfo getBackupByItemInfo(ItemInfo item) {
		Cursor c = mDb.query("backups", new String[] { "screen", "cellX", "cellY" },
				"layout=? AND itemKey=?", new String[] { layout(), item.getKey() }, null, null, null);
		try {
			if (c.moveToFirst()) {
				CellInfo cell = new CellInfo();
				cell.screenId = c.getLong(0);
				cell.cellX = c.getInt(1);
				cell.cellY = c.getInt(2);
				return cell;
			}
		} finally {
			c.close();
		}
		return null;
	}

	// ---- lookups and deletes

	/** Deletes the package's app tiles, an uninstall: their cells are saved for a reinstall. */
	public synchronized List<LauncherAppInfo> deleteAppFromScreen(String packageName) {
		List<LauncherAppInfo> apps = getAppInfosByPackageName(packageName);
		for (LauncherAppInfo app : apps) {
			saveBackup(app);
			deleteFavoriteById(app.id);
		}
		return apps;
	}

	public synchronized List<LauncherAppInfo> deleteAppFromScreen(String packageName, String className) {
		List<LauncherAppInfo> apps = new ArrayList<LauncherAppInfo>();
		for (LauncherAppInfo app : getAppInfosByPackageName(packageName)) {
			if (className != null && className.equals(app.getClassName())) {
				deleteFavoriteById(app.id);
				apps.add(app);
			}
		}
		return apps;
	}

	public synchronized List<LauncherShortcutInfo> deleteShortcutFromScreen(String packageName) {
		List<LauncherShortcutInfo> list = queryItems("itemType=1 AND iconPackage=?", new String[] { packageName }, null);
		for (ItemInfo item : list) {
			deleteFavoriteById(item.id);
		}
		return list;
	}

	public synchronized List<LauncherShortcutInfo> deleteShortcutFromScreenByIntent(String uri) {
		List<LauncherShortcutInfo> list = queryItems("itemType=1 AND intent=?", new String[] { uri }, null);
		for (ItemInfo item : list) {
			deleteFavoriteById(item.id);
		}
		return list;
	}

	public synchronized List<LauncherContactInfo> deleteContactFromScreen(long contactId) {
		List<LauncherContactInfo> list = getContacts(contactId);
		for (ItemInfo item : list) {
			deleteFavoriteById(item.id);
		}
		return list;
	}

	private List<LauncherContactInfo> getContacts(long contactId) {
		return queryItems("itemType=11 AND contactId=?", new String[] { String.valueOf(contactId) }, null);
	}

	public List<LauncherAppInfo> getAppInfosByPackageName(String packageName) {
		return queryItems("itemType=0 AND iconPackage=?", new String[] { packageName }, null);
	}

	/** The app tile that starts the same component as the intent, or null. */
	public LauncherAppInfo getAppInfoByIntent(String strIntent) {
		ComponentName cn = null;
		try {
			cn = Intent.parseUri(strIntent, 0).getComponent();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		if (cn == null) {
			List<LauncherAppInfo> apps = queryItems("itemType=0 AND intent=?", new String[] { strIntent }, null);
			return apps.isEmpty() ? null : apps.get(0);
		}
		for (LauncherAppInfo app : getAppInfosByPackageName(cn.getPackageName())) {
			if (cn.getClassName().equals(app.getClassName())) {
				return app;
			}
		}
		return null;
	}

	public List<LauncherAppInfo> getAllAppInfosByContainer(String folderId) {
		return queryItems("itemType=0 AND container=?", new String[] { folderId }, "cellY, cellX");
	}

	/** The apps inside folders that still exist. */
	public List<LauncherAppInfo> getAllFolderApp() {
		return queryItems("itemType=0 AND container IN (SELECT _id FROM " + table() + " WHERE itemType=2)", null, null);
	}

	/** Contacts match by contact id, apps by component, shortcuts by intent. */
	public boolean isExistInScreen(ItemInfo item) {
		if (item instanceof LauncherContactInfo) {
			return !getContacts(((LauncherContactInfo) item).contactId).isEmpty();
		} else if (item instanceof LauncherAppInfo) {
			LauncherAppInfo app = (LauncherAppInfo) item;
			return app.intent != null && getAppInfoByIntent(app.intent.toUri(0)) != null;
		} else if (item instanceof LauncherShortcutInfo) {
			LauncherShortcutInfo shortcut = (LauncherShortcutInfo) item;
			String uri = shortcut.intent != null ? shortcut.intent.toUri(0) : shortcut.strIntent;
			return uri != null && countItems("itemType=1 AND intent=?", uri) > 0;
		}
		return false;
	}

	public boolean updateContactInfo(LauncherContactInfo contactInfo) {
		ContentValues values = new ContentValues();
		values.put("title", contactInfo.contactName);
		values.put("intent", contactInfo.strIntent);
		return mDb.update(table(), values, "itemType=11 AND contactId=?",
				new String[] { String.valueOf(contactInfo.contactId) }) > 0;
	}

	public LauncherContactInfo getContactInfoByContactId(long contactId) {
		List<LauncherContactInfo> list = getContacts(contactId);
		return list.isEmpty() ? null : list.get(0);
	}

	// ---- other

	public List<AppUseInfo> getAllAppUseInfo() {
		List<AppUseInfo> list = new ArrayList<AppUseInfo>();
		Cursor c = mDb.query("app_use", new String[] { "packageName", "className", "useCount", "touchTime" },
				null, null, null, null, null);
		try {
			while (c.moveToNext()) {
				AppUseInfo info = new AppUseInfo();
				info.packageName = c.getString(0);
				info.className = c.getString(1);
				info.useCount = c.getInt(2);
				info.touchTime = c.getLong(3);
				list.add(info);
			}
		} finally {
			c.close();
		}
		return list;
	}

	/** Folders are in use when the desktop holds one. */
	public boolean checkEnableFolder() {
		return countItems("itemType=2") > 0;
	}
}
