/*
 * Stores a cropped photo as a blob per contact id in a local SQLite table and reads it back as a
 * cursor, a byte array or an in-memory stream. The constructor opens one writable handle, which
 * every method shares, and runs the create statements itself, so the table exists even when the
 * database file was already there. Reads use the first matching row, and insert never replaces a
 * row, so a second insert for the same id adds another row that delete later removes together with
 * the first.
 */
package com.syvaria.contact.biz.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class ContactCropPhotoDb extends SQLiteOpenHelper 
{
	private static final int CONTACT_CROP_PHOTO_DATABASE_VERSION = 1;
	private static final String CONTACT_CROP_PHOTO_DATABASE_NAME = "contact_crop_photo.db";
	private SQLiteDatabase mDb;
	/**
	 * The "if not exists" guard lets these statements run on every construction without failing on
	 * an existing table.
	 */
	private static final String[] CREATE_TABLE_SQLS = new String[]{
		"create table if not exists crop_photo(contact_id integer,photo BLOB)"
    };
	
	public ContactCropPhotoDb(Context context) 
	{
		super(context, CONTACT_CROP_PHOTO_DATABASE_NAME, null, CONTACT_CROP_PHOTO_DATABASE_VERSION);
	    mDb = getWritableDatabase();
	    // SQLiteOpenHelper calls onCreate only for a brand-new file, so calling it here as well
	    // makes sure the table exists in an older file too.
	    onCreate(mDb);
	}

	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		for (int i = 0; i < CREATE_TABLE_SQLS.length; i++) 
		{
			db.execSQL(CREATE_TABLE_SQLS[i]);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		
	}
	
	/**
	 * Returns a cursor already moved to its first row, or null when nothing matches or the query
	 * throws; a non-empty cursor is owned and closed by the caller, while an empty one is closed
	 * here.
	 */
	public Cursor getCropPhotoCursorOf(long contactId)
    {
    	Cursor cursor = null;
        String sql = "select photo from crop_photo where contact_id=? order by "
                + "contact_id desc";
        try 
        {
            Cursor queried = mDb.rawQuery(sql, new String[] { String.valueOf(contactId) });
            if (queried != null && queried.moveToFirst()) 
            {
                cursor = queried;
            }
            else if (queried != null)
            {
                queried.close();
            }
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
        return cursor;
    }


	/**
	 * Copies the photo of the first matching row; the result is null when no row matches, the
	 * stored blob is null, or the query throws, and the cursor is closed in every case.
	 */
	public byte[] getCropPhotoOf(long contactId)
	{
		Cursor c = null;
		byte[] result = null;
		String sql = "select photo from crop_photo where contact_id=? order by contact_id desc";

		try
		{
			c = mDb.rawQuery(sql, new String[] { String.valueOf(contactId) });
			if (c != null && c.moveToFirst())
			{
				result = c.getBlob(0);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}

		return result;
	}

	/**
	 * Reads the blob fully into memory before wrapping it, which is why the cursor can be closed
	 * before the stream is returned.
	 */
	public InputStream getCropPhotoInputStreamOf(long contactId)
	{
		Cursor c = null;
		InputStream is = null;
		String sql = "select photo from crop_photo where contact_id=? order by contact_id desc";

		try
		{
			c = mDb.rawQuery(sql, new String[] { String.valueOf(contactId) });
			if (c != null && c.moveToFirst())
			{
				byte[] bt = c.getBlob(0);
				if (bt != null) {
					is = new ByteArrayInputStream(bt);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}

		return is;
	}
	
	/**
	 * Removes every row for the id and reports true only when at least one row went away.
	 */
	public boolean deleteCropPhotoOf(long contactId)
	{
		int result = mDb.delete("crop_photo", "contact_id=?", new String[] { String.valueOf(contactId) });
		return result > 0;
	}
	
	public boolean insertCropPhotoOf(long contactId, byte[] photoContent)
	{
		ContentValues values = new ContentValues();
		values.put("contact_id", contactId);
		values.put("photo", photoContent);
		long rowId = mDb.insert("crop_photo", null, values);
		// SQLiteDatabase.insert returns -1 when the insert fails, so any other row id counts as
		// success.
		return rowId != -1;
	}
}
