/*
 * Holds two mutable update flags, automatic checking on by default and Wi-Fi only off by default;
 * AppUpdater locks this object while reading or clearing the automatic flag.
 */
package com.syvaria.common.updater;

public class AppUpdateConfig {
  private boolean mAutoUpdate;
  private boolean mUpdateOnlyWifi;

  public AppUpdateConfig() {
    mAutoUpdate = true;
    mUpdateOnlyWifi = false;
  }

  public boolean isAutoUpdate() {
    return mAutoUpdate;
  }

  public boolean isUpdateOnlyWifi() {
    return mUpdateOnlyWifi;
  }

  public void setAutoUpdate(boolean autoUpdate) {
    mAutoUpdate = autoUpdate;
  }

  public void setOnlyWifi(boolean isOnlyWifi) {
    mUpdateOnlyWifi = isOnlyWifi;
  }
}
