package com.syvaria.common.updater;

import android.content.Context;
import android.text.TextUtils;

import com.syvaria.library.tools.net.NetType;
import com.syvaria.library.tools.net.NetworkCenter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * The app's update engine (it once wrapped a vendor update SDK that is not served here). It asks
 * the update URL of the setting PREF_UPDATE_URL (AppUpdatePreferences) for the latest version, a
 * JSON object {version, versionName, size, updateLog, url}, where url names the APK (absolute or
 * relative to the update URL). With no URL set it reports no update. Every call ends with a
 * listener callback: status 0 new version / file ready, 1 no new version, 2 failed.
 */
public class UMengUpdateEngine extends BaseUpdateEngine {
    static final int STATUS_OK = 0;
    static final int STATUS_NO_UPDATE = 1;
    static final int STATUS_FAILED = 2;

    private UpdateVersion mLatest;
    private URL mApkUrl;

    public UMengUpdateEngine(Context context, AppUpdateConfig config) {
        super(context, config);
    }

    @Override
    public boolean isNewVersion(UpdateVersion version) {
        return version != null && version.version > AppUpdaterUtil.getVersionCode(mContext);
    }

    /** The downloaded APK of the newest version above the installed one, or null. */
    @Override
    public String getDownloadFile() {
        File[] files = downloadDir().listFiles();
        File best = null;
        int bestVersion = AppUpdaterUtil.getVersionCode(mContext);
        for (File file : files == null ? new File[0] : files) {
            String name = file.getName();
            if (name.matches("\\d+\\.apk") && Integer.parseInt(name.substring(0, name.length() - 4)) > bestVersion) {
                best = file;
                bestVersion = Integer.parseInt(name.substring(0, name.length() - 4));
            }
        }
        return best == null ? null : best.getPath();
    }

    /** Automatic checks (not manual ones) wait for Wi-Fi when the config asks for it. */
    @Override
    public void update(boolean manually, IAppUpdateListener listener) {
        String url = AppUpdatePreferences.getInstance().getUpdateUrl();
        if (TextUtils.isEmpty(url) || (!manually && mConfig.isUpdateOnlyWifi()
                && NetworkCenter.getInstance(mContext).getNetType() != NetType.WIFI)) {
            listener.onUpdateChanged(STATUS_NO_UPDATE, null);
            return;
        }
        int status;
        UpdateVersion version = null;
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            fetch(new URL(url), body, null);
            JSONObject json = new JSONObject(body.toString("UTF-8"));
            version = UpdateVersion.unserialize(json.toString());
            status = isNewVersion(version) ? STATUS_OK : STATUS_NO_UPDATE;
            if (status == STATUS_OK) {
                mLatest = version;
                mApkUrl = new URL(new URL(url), json.getString("url"));
            }
        } catch (Exception e) {
            status = STATUS_FAILED;
        }
        listener.onUpdateChanged(status, status == STATUS_OK ? version : null);
    }

    /** Downloads the APK of the version found by the last check. */
    @Override
    public void download(IAppDownloadListener listener) {
        if (mApkUrl == null) {
            listener.onDownloadCompleted(STATUS_FAILED, null);
            return;
        }
        listener.onDownloadStarted();
        File dir = downloadDir();
        File file = new File(dir, mLatest.version + ".apk");
        File part = new File(dir, mLatest.version + ".part");
        try {
            dir.mkdirs();
            OutputStream out = new FileOutputStream(part);
            try {
                fetch(mApkUrl, out, listener);
            } finally {
                out.close();
            }
            if (!part.renameTo(file)) {
                throw new IllegalStateException("can't rename " + part);
            }
            listener.onDownloadCompleted(STATUS_OK, file.getPath());
        } catch (Exception e) {
            part.delete();
            listener.onDownloadCompleted(STATUS_FAILED, null);
        }
    }

    private File downloadDir() {
        return new File(mContext.getFilesDir(), "appupdater");
    }

    /** Copies the body of a GET of url into out, telling progress in percent when the size is known. */
    private static void fetch(URL url, OutputStream out, IAppDownloadListener progress) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(60000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("HTTP " + conn.getResponseCode() + " for " + url);
            }
            long total = conn.getContentLength();
            long done = 0;
            InputStream in = conn.getInputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
                done += n;
                if (progress != null && total > 0) {
                    progress.onDownloadProgress((int) (done * 100 / total));
                }
            }
            in.close();
        } finally {
            conn.disconnect();
        }
    }
}
