/*
 * Declares the engine contract that AppUpdater drives: a version test, the path of a downloaded
 * package, and check and download calls that report through the listener they are given.
 */
package com.syvaria.common.updater;

import android.content.Context;

public abstract class BaseUpdateEngine {

    protected Context mContext;
    protected AppUpdateConfig mConfig;

    /**
     * The config is the same object AppUpdater locks and edits, so its flags can change after
     * construction.
     */
    public BaseUpdateEngine(Context context, AppUpdateConfig config) {
        super();
        mContext = context;
        mConfig = config;
    }

    /**
     * 判断是否新版本
     * @param version
     * @return
     */
    public abstract boolean isNewVersion(UpdateVersion version);

    /**
     * 获取已下载的新版本路径
     * @return
     */
    public abstract String getDownloadFile();

    /**
     * 版本更新
     * @param manually
     * @param listener
     */
    public abstract void update(boolean manually, IAppUpdateListener listener);

    /**
     * 新版本下载
     * @param listener
     */
    public abstract void download(IAppDownloadListener listener);

}
