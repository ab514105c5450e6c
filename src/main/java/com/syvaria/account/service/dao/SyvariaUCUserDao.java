/*
 * Maps SyvariaUCUser objects to rows of the syvaria_user SQLite table and back. createTable builds
 * the schema with an autoincrement _id and a UNIQUE open_id. query turns cursor rows into users
 * and getContentValues turns a user into column values. getPrimaryKey names open_id as the key the
 * base class matches on in insertOrUpdate, and getUser looks one user up by open_id. A shared
 * instance is created lazily under a lock, using the context from SyvariaUCHelper.
 */
package com.syvaria.account.service.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.syvaria.account.service.dao.base.SyvariaUCBaseDao;
import com.syvaria.account.service.helper.SyvariaUCHelper;
import com.syvaria.account.service.vo.SyvariaUCUser;

import java.util.ArrayList;
import java.util.List;

/**
 * DAO for the syvaria_user table, where rows are identified by open_id.
 */
public class SyvariaUCUserDao extends SyvariaUCBaseDao {

	
	public final static String TABLE_NAME = "syvaria_user";

	public static final String C_ACCOUNT = "account";
	public static final String C_NAME = "name";
	public static final String C_IDENTITY_CARD = "identity_card";
	public static final String C_OPEN_ID = "open_id";
	public static final String C_HEAD_IMAGE = "head_image";
	public static final String C_AGE = "age";
	public static final String C_SEX = "sex";
	

	/**
	 * Projection used by getUser; it covers every column that query reads back by name.
	 */
	public static final String[] COLUMNS = new String[] {
		C_ID, C_ACCOUNT, C_NAME, C_IDENTITY_CARD, C_OPEN_ID, C_HEAD_IMAGE, C_AGE, C_SEX	
	};
	
	private static SyvariaUCUserDao msInstance;
	private static final byte[] msInstanceLocker = new byte[0];

	public static SyvariaUCUserDao getInstance() {
		// The lock around the null check ensures concurrent first callers of getInstance share one
		// instance.
		synchronized (msInstanceLocker) {
			if (msInstance == null) {
				msInstance = new SyvariaUCUserDao(SyvariaUCHelper.getContext());
			}
			return msInstance;
		}
	}
	
	
	public SyvariaUCUserDao(Context context) {
		super(context, TABLE_NAME);
	}

	public static void createTable(SQLiteDatabase db) {
		final StringBuilder sb;

		sb = new StringBuilder();

		sb.append("create table if not exists ");
		sb.append(TABLE_NAME);
		sb.append(" (");
		sb.append(C_ID);
		sb.append(" integer primary key AUTOINCREMENT, ");
		sb.append(C_ACCOUNT).append(" text, ");
		sb.append(C_NAME).append(" text, ");
		sb.append(C_IDENTITY_CARD).append(" text, ");
		sb.append(C_OPEN_ID).append(" text, ");
		sb.append(C_HEAD_IMAGE).append(" text, ");
		sb.append(C_AGE).append(" integer, ");
		sb.append(C_SEX).append(" integer, ");
		// Uniqueness on open_id means the base class replace overwrites the existing row for that
		// open_id with a new one, while a plain insert of a duplicate open_id fails and returns
		// -1.
		sb.append("UNIQUE(").append(C_OPEN_ID).append(")");
		sb.append(")");

		db.execSQL(sb.toString());
	}
	

	public List<SyvariaUCUser> query(String[] columns, String selection,
            String[] selectionArgs, String orderBy) {
		Cursor cursor;
		String account;
		String name;
		String identityCard;
		String openId;
		String headImage;
		int age;
		int sex;
		SyvariaUCUser user;
		List<SyvariaUCUser> result = null;
		
		cursor = mDB.query(TABLE_NAME, columns, selection, selectionArgs,
                null, null, orderBy);
		// A null cursor leaves result null; otherwise a list is returned, empty when nothing
		// matched.
		if (cursor != null) {
			try {
				result = new ArrayList<SyvariaUCUser>();
				while (cursor.moveToNext()) {
					account = cursor.getString(cursor.getColumnIndex(C_ACCOUNT));
					name = cursor.getString(cursor.getColumnIndex(C_NAME));
					identityCard = cursor.getString(cursor.getColumnIndex(C_IDENTITY_CARD));
					openId = cursor.getString(cursor.getColumnIndex(C_OPEN_ID));
					headImage = cursor.getString(cursor.getColumnIndex(C_HEAD_IMAGE));
					// A NULL age or sex column reads as 0 through getInt.
					age = cursor.getInt(cursor.getColumnIndex(C_AGE));
					sex = cursor.getInt(cursor.getColumnIndex(C_SEX));
					
					user = new SyvariaUCUser(account, name, identityCard, openId, headImage, age, sex);
					result.add(user);
				}
			} finally {
				cursor.close();
			}
		}
		
		return result;
	}
	
	@Override
	public <T> ContentValues getContentValues(T item) {
		SyvariaUCUser user;
		ContentValues values = null;
		
		// Any other type, or null, yields null, which the base class insert and replace treat as
		// nothing to write.
		if(item != null && item instanceof SyvariaUCUser) {
			user = (SyvariaUCUser)item;
			
			// _id is left out so SQLite assigns it on insert.
			values = new ContentValues();
			values.put(C_ACCOUNT, user.getAccount());
			values.put(C_NAME, user.getName());
			values.put(C_IDENTITY_CARD, user.getIdentityCard());
			values.put(C_OPEN_ID, user.getOpenId());
			values.put(C_HEAD_IMAGE, user.getHeadImage());
			values.put(C_AGE, user.getAge());
			values.put(C_SEX, user.getSex());
		}
		
		return values;
	}

	@Override
	protected String[] getPrimaryKey() {
		return new String[] { C_OPEN_ID };
	}
	
	public SyvariaUCUser getUser(String openId) {
		List<SyvariaUCUser> list;
		SyvariaUCUser user = null;
		
		// A null or empty open_id returns null without touching the database.
		if(!TextUtils.isEmpty(openId)) {
			list = query(COLUMNS, C_OPEN_ID + "=?", new String[] {openId}, null);
			if(list != null && list.size() > 0) {
				// UNIQUE(open_id) allows at most one match, so the first element is the user.
				user = list.get(0);
			}
		}
		
		return user;
	}
	
}
