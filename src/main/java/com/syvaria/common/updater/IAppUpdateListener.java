package com.syvaria.common.updater;

/** The result of a version check: status 0 with the new version, otherwise no new version. */
public interface IAppUpdateListener {
    void onUpdateChanged(int status, UpdateVersion version);
}
