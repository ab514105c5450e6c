/*
 * Keeps the updater's persisted values in a process-wide singleton: the last update time, the
 * serialized pending version and the update URL. Each getter reads its key from the PrefOperater
 * and passes the same key's value from the NamedValueReader as the fallback argument, so the
 * reader only supplies defaults. Setters write to the PrefOperater alone, never to the reader.
 */
package com.syvaria.common.updater;

import android.content.Context;

import com.syvaria.home.launcher.util.NamedValueReader;
import com.syvaria.home.launcher.util.PrefOperater;

public class AppUpdatePreferences {

  private final static String PREF_LAST_UPDATE_TIME = "PREF_LAST_UPDATE_TIME";
  private static final String PREF_UPDATE_VERSION = "PREF_UPDATE_VERSION";
  private static final String PREF_UPDATE_URL = "PREF_UPDATE_URL";

  private PrefOperater mPrefOper;
  private NamedValueReader mNVReader;

  private static final Object sInstanceLocker = new Object();
  private static AppUpdatePreferences sInstance = null;

  /**
   * Must run before getInstance(), which returns null until then; AppUpdater.prepare() calls it
   * before building the updater, whose init() reads the stored version. Later calls keep the first
   * context.
   */
  public static void prepare(Context context) {
    if(sInstance == null) {
      synchronized (sInstanceLocker) {
        if(sInstance == null) {
          sInstance = new AppUpdatePreferences(context);
        }
      }
    }
  }

  public static AppUpdatePreferences getInstance() {
    return sInstance;
  }

  private AppUpdatePreferences(Context context) {
    mPrefOper = new PrefOperater(context, "appupdater_config");
    mNVReader = new NamedValueReader(context, "/system/etc/syvaria/appupdater_config", "");
  }

  public long getLastUpdateTime() {
    return mPrefOper.getLong(PREF_LAST_UPDATE_TIME, mNVReader.readLongValue(PREF_LAST_UPDATE_TIME, 0L));
  }

  public void setLastUpdateTime(long time) {
    mPrefOper.putLong(PREF_LAST_UPDATE_TIME, time);
  }

  public String getUpdateVersion() {
    return mPrefOper.getString(PREF_UPDATE_VERSION, mNVReader.readStringValue(PREF_UPDATE_VERSION, null));
  }

  public void setUpdateVersion(String version) {
    mPrefOper.putString(PREF_UPDATE_VERSION, version);
  }

  /** The URL that UMengUpdateEngine checks for a new version; null when none is set. */
  public String getUpdateUrl() {
    return mPrefOper.getString(PREF_UPDATE_URL, mNVReader.readStringValue(PREF_UPDATE_URL, null));
  }

}
