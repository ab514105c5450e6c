/*
 * Exposes the message table through a content provider. URIs are matched against five patterns
 * under the authority from ProviderModel, and each operation is handed to the MsgDbBiz singleton,
 * which reaches the database through DbHelper. Updates and deletes notify observers of the URI
 * after writing, and inserts do so only when a row was added. The unread-count URI is answered
 * with a one-row cursor built in memory instead of a table query. call() is a separate path that
 * stores a PendingIntent from the caller's extras in PendingIntentCacheMgr.
 */
package com.syvaria.message.center.db;

import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.syvaria.message.cache.PendingIntentCacheMgr;
import com.syvaria.message.center.util.CombinedLog;

public class MessageProvider extends ContentProvider {
    private static final String TAG = "MC_MessageProvider";

    private final static CombinedLog logger = new CombinedLog(TAG);
    
    public static final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    
    static {
    	mUriMatcher.addURI(ProviderModel.getMessageAuthority(), "message", ProviderModel.MESSAGE);
    	// The # segment matches only digits, so message/count, message/delAll and message/latest
    	// go to their own patterns below.
    	mUriMatcher.addURI(ProviderModel.getMessageAuthority(), "message/#", ProviderModel.MESSAGE_ID);
    	mUriMatcher.addURI(ProviderModel.getMessageAuthority(), "message/count", ProviderModel.MESSAGE_UNREAD_COUNT);
        mUriMatcher.addURI(ProviderModel.getMessageAuthority(),
                "message/delAll",
                ProviderModel.MESSAGE_DELETE_ALL);
        mUriMatcher.addURI(ProviderModel.getMessageAuthority(), "message/latest", ProviderModel.MESSAGE_LATEST);
    }

    @Override
    public boolean onCreate() {
        logger.debug("MessageProvider  onCreate");
        // No setup happens here; data calls reach the database through MsgDbBiz.getInstance(), so
        // MsgDbBiz.prepare() must have run in this process before the first query or write.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

	@Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        // Every URI, matched or not, writes to the message table; the switch only adds logging for
        // the two message patterns.
        String tbName = "message";
        switch (mUriMatcher.match(uri)) {
			case ProviderModel.MESSAGE:
			case ProviderModel.MESSAGE_ID:
				logger.debug("insert ProviderModel.MESSAGE table");
				tbName = "message";
				break;
		}
        long insertId = MsgDbBiz.getInstance().insert(tbName, contentValues);
        Uri url = null;
        // SQLiteDatabase.insert returns -1 on failure, so a failed insert returns null and sends
        // no notification; on success the new row id is appended, e.g. id 7 gives .../message/7.
        if (insertId > 0) {
            url = ContentUris.withAppendedId(uri, insertId);
            getContext().getContentResolver().notifyChange(url, null);
        }
        return url;
    }

    @Override
    public Cursor query(Uri uri, String[] columns,
                        String selections, String[] selectionArgs, String sortOrder) {
        Cursor c = null;
        switch (mUriMatcher.match(uri)) {
            case ProviderModel.MESSAGE:
                logger.debug("query ProviderModel.MESSAGE");
				c = MsgDbBiz.getInstance().query(
						"message", columns, selections,
						selectionArgs, sortOrder);
                break;
            case ProviderModel.MESSAGE_ID:
                logger.debug("query ProviderModel.MESSAGE_ID");
                // The id comes from the last path segment and replaces any selection the caller
                // passed, so message/42 queries _id=42.
                long msgID = ContentUris.parseId(uri);
				c = MsgDbBiz.getInstance().query(
						"message", columns, "_id=?",
						new String[] { String.valueOf(msgID) }, sortOrder);
				break;
			case ProviderModel.MESSAGE_UNREAD_COUNT:
				c = findMessageUnreadMessageCount();
				break;
			// The limit of 1 keeps only the first row in the caller's sortOrder, so that order
			// decides which message counts as latest.
			case ProviderModel.MESSAGE_LATEST:
	            c = MsgDbBiz.getInstance().queryLatestCursor(
		    				"message",
		    				columns,
		    				selections,
		    				selectionArgs,
		    				sortOrder,
		    				"1");
				break;
		}
        // Null for any URI not matched above.
        return c;
    }
    
    
    @Override
	public Bundle call(final String method, final String arg, final Bundle extras) {
		Bundle result = null;
		// With no method name or no extras the result is null; otherwise the bundle reports
		// whether the cache accepted the intent passed in extra "pi".
		if (!TextUtils.isEmpty(method) && extras != null) {
			// The method name is the uuid key the pending intent is cached under.
			final PendingIntent pIntent;
			pIntent = extras.getParcelable("pi");
			final boolean isSuccess = PendingIntentCacheMgr.putPendingIntent(
					method, pIntent);

			result = new Bundle();
			result.putBoolean("store_pendint_intent_key", isSuccess);
		}
		return result;
	}
    
    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        String tbName = "message";
        switch (mUriMatcher.match(uri)) {
			case ProviderModel.MESSAGE:
			case ProviderModel.MESSAGE_ID:
				logger.debug("update ProviderModel.MESSAGE table");
				tbName = "message";
				break;
		}
        int ret = MsgDbBiz.getInstance().update(tbName, values, selection, selectionArgs);
        // Observers are notified even when no row changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return ret;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int ret = 0;
        // Unmatched URIs delete nothing and return 0 but still notify; delAll passes on
        // DbHelper.deleteAll's result, which is Integer.MAX_VALUE on success rather than a row
        // count.
        switch (mUriMatcher.match(uri)) {
            case ProviderModel.MESSAGE:
            case ProviderModel.MESSAGE_ID:
                logger.debug("delete ProviderModel.MESSAGE table");
				ret = MsgDbBiz.getInstance().delete("message", selection, selectionArgs);
                break;
            case ProviderModel.MESSAGE_DELETE_ALL:
				ret = MsgDbBiz.getInstance().deleteAll("message");
            	break;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ret;
    }
    
    private Cursor findMessageUnreadMessageCount() {
    	int count = MsgDbBiz.getInstance().getUnreadMessageCount();
    	// Boxes the count as the only data element, e.g. 3 unread messages give one row whose
    	// count column reads "3".
    	return new LiteCursor(new Object[] { count });
    }
    
    /**
     * In-memory cursor with a single column, count, and one row per data element; the getters take
     * a column index and read mData at that index, so with one element only column 0 is readable.
     */
    private static class LiteCursor extends AbstractCursor {
    	
    	private Object [] mData;

		LiteCursor(Object [] data) {
			mData = data;
		}

		@Override
		public String[] getColumnNames() {
			return new String [] { "count" };
		}

		@Override
		public int getCount() {
			return (mData == null ? 0 : mData.length);
		}

		@Override
		public double getDouble(int index) {
			checkPosition(index);
			// Numeric getters parse the element's string form, so an Integer count of 3 reads back
			// as 3 from getInt, getLong or getDouble.
			return Double.parseDouble(getString(index));
		}

		@Override
		public float getFloat(int index) {
			checkPosition(index);
			return Float.parseFloat(getString(index));
		}

		@Override
		public int getInt(int index) {
			checkPosition(index);
			return Integer.parseInt(getString(index));
		}

		@Override
		public long getLong(int index) {
			checkPosition(index);
			return Long.parseLong(getString(index));
		}

		@Override
		public short getShort(int index) {
			checkPosition(index);
			return Short.parseShort(getString(index));
		}

		@Override
		public String getString(int index) {
			checkPosition(index);
			return mData[index].toString();
		}

		@Override
		public boolean isNull(int index) {
			checkPosition(index);
			return mData[index] == null;
		}
		
		protected void checkPosition(int index) {
			// Checks the column index against the element count, which is also the row count, so
			// with one element only index 0 passes.
			if (index >= getCount() || index < 0) {
				throw new IndexOutOfBoundsException();
			}
		}
    }
}
