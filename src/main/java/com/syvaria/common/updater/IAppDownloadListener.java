package com.syvaria.common.updater;

/** Progress of a new-version download; status 0 with the file path means it is ready. */
public interface IAppDownloadListener {
    void onDownloadStarted();

    void onDownloadProgress(int progress);

    void onDownloadCompleted(int status, String filePath);
}
