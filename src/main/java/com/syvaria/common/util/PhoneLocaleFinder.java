/*
 * Looks up a place name for a phone number and hands it to callbacks, keeping results per number
 * in one shared instance. asyncPhoneLocal answers at once from the cache when it has a result,
 * then either adds the callback to a lookup already registered for that number or passes the
 * request to NumInfoWorker. GeocodeAsyncTask does a lookup off the main thread by querying a
 * location provider, then on the main thread caches the result, removes itself from the pending
 * map and calls each collected callback. Both maps are accessed only under the instance lock.
 */
package com.syvaria.common.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.syvaria.common.foundation.numinfo.NumInfoWorker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhoneLocaleFinder {

	public interface IGeocodeCallback {
		void onCompleted(String phoneNumber, String phoneLocale);
	}

	private static final Object sInstanceLocker = new Object();
	private static volatile PhoneLocaleFinder sInstance = null;
	private Map<String, String> mLocaleCache = new HashMap<String, String>();
	private Map<String, GeocodeAsyncTask> mFindingTasks = new HashMap<String, GeocodeAsyncTask>();

	/**
	 * Double-checked locking; volatile on sInstance keeps other threads from seeing a half-built
	 * instance.
	 */
	public static PhoneLocaleFinder getInstance() {
		if (sInstance == null) {
			synchronized (sInstanceLocker) {
				if (sInstance == null) {
					sInstance = new PhoneLocaleFinder();
				}
			}
		}
		return sInstance;
	}

	private PhoneLocaleFinder() {

	}

	public void asyncPhoneLocal(Context context, String phoneNumber,
			IGeocodeCallback callback) {
		synchronized (this) {
			// A cached result is reported at once, and the steps below still run for the same
			// number.
			if (mLocaleCache.containsKey(phoneNumber) && callback != null) {
				callback.onCompleted(phoneNumber, mLocaleCache.get(phoneNumber));
			}
			if (mFindingTasks.containsKey(phoneNumber)) {
				mFindingTasks.get(phoneNumber).addCallback(callback);
			} else {
				NumInfoWorker.fill(context, phoneNumber, callback);
			}
		}
	}

	private class GeocodeAsyncTask extends AsyncTask<String, Void, String> {
		private Context mContext;
		private String mPhoneNumber;
		private List<IGeocodeCallback> mCallbacks = new ArrayList<IGeocodeCallback>();

		private GeocodeAsyncTask(Context context, String phoneNumber) {
			mContext = context;
			mPhoneNumber = phoneNumber;
		}

		public void addCallback(IGeocodeCallback callback) {
			// A callback already in the list is not added again, so it is called once per lookup.
			if (!mCallbacks.contains(callback)) {
				mCallbacks.add(callback);
			}
		}

		@Override
		protected String doInBackground(String... params) {
			Uri uri = Uri.parse("content://gecode_location/gecode");
			String num = params[0];
			String location = "";
			Cursor cursor = null;
			try {
				cursor = mContext.getContentResolver().query(uri, new String[]{"province", "city"}, num, null, null);
				if(cursor == null) {
					return location;
				}
				cursor.moveToPosition(-1);
				if(cursor.moveToNext()) {
					String province = cursor.getString(0);
					String city = cursor.getString(1);
					// Equal province and city collapse to one name; otherwise the two are joined
					// with no separator.
					if(province.equals(city)) {
						location = province;
					} else {
						location = province + city;
					}
				}
			} catch(Exception ex) {
				ex.printStackTrace();
				location = "";
			} finally {
				if(cursor != null) {
					cursor.close();
				}
			}
			return location;
		}

		protected void execute() {
			execute(mPhoneNumber);
		}

		@Override
		protected void onPostExecute(String locale) {
			synchronized (PhoneLocaleFinder.this) {
				// An empty string from a failed lookup is cached too, so later calls get it from
				// the cache.
				mLocaleCache.put(mPhoneNumber, locale);
				mFindingTasks.remove(mPhoneNumber);
				for (IGeocodeCallback callback : mCallbacks) {
					callback.onCompleted(mPhoneNumber, locale);
				}
			}
		}
	}
}
