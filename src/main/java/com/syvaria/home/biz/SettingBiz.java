/*
 * Gives the launcher one place to read and write its settings, keeping them in Android system
 * settings (Settings.System and Settings.Secure) and in LauncherConfig. It also switches mobile
 * data by reflection and swaps the phone ringtone. The singleton is built lazily, and building it
 * schedules two delayed main-thread tasks: one enables the notification accessibility service and
 * one turns mobile data off when the lock is on. Several feature flags share a pattern: for
 * OemType.SYVARIA a system setting decides the read value and is also written, while other OEMs
 * rely on LauncherConfig. Turning the ringtone on first saves the current ringtone URI in
 * LauncherConfig, so turning it off can restore it.
 */
package com.syvaria.home.biz;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.syvaria.common.foundation.SoundManager;
import com.syvaria.common.foundation.tts.TTSManager;
import com.syvaria.common.platform.Plaforms;
import com.syvaria.common.sdk.oem.OemManager;
import com.syvaria.common.sdk.oem.OemType;
import com.syvaria.common.util.ToastUtil;
import com.syvaria.container.miui.MiuiIntercepter;
import com.syvaria.container.miui.aidl.IMiuiInterceptUtil;
import com.syvaria.family.R;
import com.syvaria.home.BuildInfo;
import com.syvaria.home.SyvariaApplication;
import com.syvaria.home.launcher.LauncherConfig;
import com.syvaria.home.launcher.LauncherLayout;
import com.syvaria.home.launcher.services.NotificationAccessibilityService;
import com.syvaria.library.log.JLogger;
import com.syvaria.library.tools.net.NetType;
import com.syvaria.library.tools.net.NetworkCenter;

import java.lang.reflect.Method;

public class SettingBiz {
    private static final JLogger logger = JLogger.getLogger("SettingBiz");
    /**
     * System setting key used only when BuildInfo.ENABLE_MIUI_SET_STATUS_BAR is true; it is
     * written as 1 or 0.
     */
    private static final String _SYSSETTING_ELDER_SYSTEMUI_ALLOW_STATUS_EXPAND = "elder.systemui.allow_status_expand";
    /**
     * Forces construction so the delayed startup tasks in the constructor get scheduled; once the
     * instance exists this does nothing.
     */
    public static void prepare() {
        if (null == sInstance) {
            getInstance();
        }
    }

    /**
     * Double-checked locking: the outer check avoids taking the lock after creation, and the inner
     * check stops two threads that both saw null from each building an instance.
     */
    public static SettingBiz getInstance() {
        if (null == sInstance) {
            synchronized (sInstanceLocker) {
                if (null == sInstance) {
                    sInstance = new SettingBiz();
                }
            }
        }
        return sInstance;
    }

    /**
     * Runs once per process, because the instance is only built inside getInstance's guarded
     * block, so each delayed task is scheduled once.
     */
    private SettingBiz() {
        SyvariaApplication.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                checkAndCloseMobileInternet();
            }
        }, 5000);
        // Only scheduled when LauncherConfig's auto-check flag is on, and it is given a smaller
        // delay value (2000) than the mobile-data task (5000).
        if (LauncherConfig.getInstance().isAutoCheckLauncherNotification()) {
            SyvariaApplication.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    setEnableLauncherNotification();
                }
            }, 2000);
        }
    }

    public boolean isStatusBarEnable() {
        if (BuildInfo.ENABLE_MIUI_SET_STATUS_BAR) {
            // A missing setting defaults to 0 and reads as false; when the build flag is off, the
            // setting is never read and false is returned.
            return Settings.System.getInt(mContext.getContentResolver(), _SYSSETTING_ELDER_SYSTEMUI_ALLOW_STATUS_EXPAND, 0) != 0;
        }
        return false;
    }

    public boolean isEnableLauncherNotification() {
        boolean ret = false;
        try {
            // getInt without a default throws SettingNotFoundException when the key is absent; the
            // catch turns that, and a null service list, into false.
            if ( Settings.Secure.getInt(mContext.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED) == 1) {
                String enabledServices = Settings.Secure.getString(mContext.getContentResolver(),
                        Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
                // Substring test on the fully qualified class name, which matches the
                // "package/fully.qualified.Class" entry that flattenToString produces in
                // setEnableLauncherNotification.
                ret = enabledServices.contains(NotificationAccessibilityService.class.getName());
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns true only after both writes succeed; it returns false both when the service is
     * already enabled and when a write throws, e.g. a SecurityException without
     * WRITE_SECURE_SETTINGS.
     */
    public boolean setEnableLauncherNotification() {
        boolean ret = false;
        if (!isEnableLauncherNotification()) {
            try {
                // The accessibility master switch is set before the service list is changed, so
                // the appended service is not left listed under a disabled switch.
                Settings.Secure.putInt(mContext.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
                String enabledServices = Settings.Secure.getString(mContext.getContentResolver(),
                        Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
                ComponentName cn = new ComponentName(mContext, NotificationAccessibilityService.class);
                // Entries are joined with ':', e.g. "a/a.S" becomes
                // "a/a.S:<pkg>/com.syvaria.home.launcher.services.NotificationAccessibilityService";
                // an empty or null list gets the entry alone, with no leading colon.
                Settings.Secure.putString(mContext.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                        TextUtils.isEmpty(enabledServices) ?
                                cn.flattenToString() :
                                enabledServices + ":" + cn.flattenToString());
                ret = true;
            } catch (Exception e) {
            } catch (Error e) {
            }
        }
        return ret;
    }

    public void setStatusBarEnable(boolean enable) {
        if (!BuildInfo.ENABLE_MIUI_SET_STATUS_BAR) {
            return;
        }
        try {
            // Write failures are swallowed, so callers cannot tell whether the setting changed.
            Settings.System.putInt(mContext.getContentResolver(), _SYSSETTING_ELDER_SYSTEMUI_ALLOW_STATUS_EXPAND,
                    enable ? 1 : 0);
        } catch (Exception e) {
        }
    }

    /**
     * Runs its body at most once: setCheckedSpeakIncomePhone is called even when TTS is invalid or
     * auto-enable is off, so the ringtone switch is never retried by later calls. The current
     * ringtone is backed up before any switch.
     */
    public void openSpeakIncomePhone(){
        //open录播朗读电话铃声
        if(getSystemSettingSpeakIncomePhone() && !LauncherConfig.getInstance().isCheckedSpeakIncomePhone()) {
            String oldUri = SoundManager.getRingUri(mContext);
            LauncherConfig.getInstance().setBackupRingUri(oldUri);
            if(TTSManager.getInstance().checkTtsValid() && LauncherConfig.getInstance().isAutoEnableSpeakIncomePhone()) {
                setCustomRing(true);
            }
            LauncherConfig.getInstance().setCheckedSpeakIncomePhone();
        }
    }

    public void setCustomRing(boolean enable) {
        // When isXiaoMiPlatform is true, the ringtone is left alone and only the flag is written
        // by enableSpeakIncomePhone below.
        if (!Plaforms.getCurPlatformType().isXiaoMiPlatform()) {
            ContentResolver cr = mContext.getContentResolver();
            if (enable) {
                // The backup is taken only while the feature is off, so a repeated enable does not
                // overwrite the user's ringtone backup with the app's own ringtone.
                if (!getInstance().isEnableSpeakIncomePhone()) {
                    String oldUri = SoundManager.getRingUri(mContext);
                    LauncherConfig.getInstance().setBackupRingUri(oldUri);
                }
                final Uri uri = SoundManager.getElderAngelRingtoneUri(mContext, cr, null);
                logger.debug("getElderAngelRingtoneUri uri=" + uri);
                // Returning here also skips enableSpeakIncomePhone, so the flag stays unchanged
                // when no app ringtone URI was found.
                if (null == uri) {
                    return;
                }
                SoundManager.setSystemRingUri(mContext, uri);
            } else {
                String bakUri = LauncherConfig.getInstance().getBackupRingUri();
                // Restore order: the saved backup first; then, for OemType.REDMI with no backup,
                // the default ringtone from getMiuiDefaultRingtoneUri (a null there returns early,
                // leaving the flag untouched); otherwise the app ringtone named "familyRing.mp3".
                if (TextUtils.isEmpty(bakUri) && (OemManager.getInstance().getOemType() == OemType.REDMI)) {//Red mi 使用默认铃声
                    Uri defUri = SoundManager.getMiuiDefaultRingtoneUri(cr);
                    if (null == defUri) {
                        return;
                    }
                    bakUri = defUri.toString();
                }
                if (TextUtils.isEmpty(bakUri)) {
                    String nickname = "familyRing.mp3";
                    Uri uri = SoundManager.getElderAngelRingtoneUri(mContext, cr, nickname);
                    if (null != uri) {
                        SoundManager.setSystemRingUri(mContext, uri);
                    }
                } else {
                    final Uri uri = (null != bakUri) ? Uri.parse(bakUri) : Uri.EMPTY;
                    SoundManager.setSystemRingUri(mContext, uri);
                }
            }
        }
        // Reached on every path that did not return early, including the isXiaoMiPlatform path.
        enableSpeakIncomePhone(enable);
    }

    /**
     * Acts only when the mobile-data lock is on and the current connection is G2, G3 or G4; any
     * other network type leaves data alone. A long toast reports whether turning data off
     * succeeded.
     */
    public void checkAndCloseMobileInternet() {
        if (!LauncherConfig.getInstance().isEnableMobileInternetLock()) {
            return;
        }
        NetType netType = NetworkCenter.getInstance(mContext).getNetType();
        if (NetType.G2 == netType || NetType.G3 == netType || NetType.G4 == netType) {
            boolean succeed = setMobileNetwork(false);
            if (succeed) {
                ToastUtil.showTimeLong(mContext.getString(R.string.mobile_internet_close_succeed_toast_hint));
            } else {
                ToastUtil.showTimeLong(mContext.getString(R.string.mobile_internet_close_failed_toast_hint));
            }
        }
    }

    /**
     * Returns true at once only if data already reads as on and on is requested. Because
     * getMobileNetwork yields false on any failure, a read of off is not trusted.
     */
    public boolean setMobileNetwork(boolean ON) {
        // OPEN mirrors ON; the reflective calls receive OPEN, while the container callback below
        // receives turnOn.
        boolean OPEN = ON;
        boolean isOpen = getMobileNetwork();
        if (isOpen == OPEN && isOpen) {
            return true;
        }
        boolean isModifyOk = false;
        // Below Lollipop, ConnectivityManager.setMobileDataEnabled is used; from Lollipop on,
        // TelephonyManager.setDataEnabled is used. Both are looked up by reflection, and any
        // lookup, access or invocation failure leaves isModifyOk false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            try {
                ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                // setMobileNetworkEnabled rethrows a failed reflective call, so this branch
                // reports success only when the call succeeds.
                setMobileNetworkEnabled(cm, "setMobileDataEnabled", OPEN);
                isModifyOk = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                TelephonyManager teleMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                Class<?> mgrClass = teleMgr.getClass();
                Class<?>[] argClasses = new Class[]{boolean.class};
                Method method = mgrClass.getMethod("setDataEnabled", argClasses);
                method.invoke(teleMgr, OPEN);
                isModifyOk = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Fallback used only when the reflective path failed and isXiaoMiPlatform is true.
        if (!isModifyOk && Plaforms.getCurPlatformType().isXiaoMiPlatform()) {
            // Final copy of ON so the anonymous callback can capture it.
            final boolean turnOn = ON;
            MiuiIntercepter.getInstance(mContext).runInMiuiContainer(new MiuiIntercepter.IMiuiCallback() {
                @Override
                public void onConnectMiuiContainer(int resultCode, IMiuiInterceptUtil miui) {
                    // The request to the container is made only when the connection result code is
                    // 0; a RemoteException is printed and dropped.
                    if (0 == resultCode) {
                        try {
                            miui.setMobileNetwork(turnOn);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            // Success is reported as soon as the request is handed to runInMiuiContainer; whatever
            // the callback later does never reaches this return value.
            isModifyOk = true;
        }
        return isModifyOk;
    }

    /**
     * Reads the data state through ConnectivityManager.getMobileDataEnabled by reflection; any
     * failure in the lookup or the call yields false.
     */
    public boolean getMobileNetwork() {
        try {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            Class<?> cmClass = cm.getClass();
            // Null parameter types and null arguments are treated as empty lists by getMethod and
            // invoke, which selects the no-argument getMobileDataEnabled.
            Class<?>[] argClasses = null;
            Object[] argObject = null;
            String methodName = "getMobileDataEnabled";
            Boolean isOpen = false;
            try {
                Method method = cmClass.getMethod(methodName, argClasses);
                isOpen = (Boolean) method.invoke(cm, argObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return isOpen;
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return false;
    }

    private void setMobileNetworkEnabled(ConnectivityManager cm, String methodName, boolean isEnable) {
        final Class<?> cmClass = cm.getClass();
        final Class<?>[] argClasses = {boolean.class};
        try {
            Method method = cmClass.getMethod(methodName, argClasses);
            method.invoke(cm, isEnable);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * The SYVARIA OEM reads a system setting (missing means off); other OEMs read LauncherConfig.
     */
    public boolean isEnableLockLauncher() {
        boolean enable = false;
        if (OemType.SYVARIA == OemManager.getInstance().getOemType()) {
            enable = Settings.System.getInt(mContext.getContentResolver(), "syvaria_home_anxinsuo", 0) != 0;
        } else if (!enable) {
            enable = LauncherConfig.getInstance().isEnableLockLauncher();
        }
        return enable;
    }

    /**
     * Writes only LauncherConfig, unlike enableDialVoice and enableSmsVoice. For SYVARIA,
     * isEnableLockLauncher reads the system setting instead, so this call does not change what it
     * returns there.
     */
    public void enableLockLauncher(boolean enable) {
        LauncherConfig.getInstance().enableLockLauncher(enable);
    }

    /**
     * Same pattern as isEnableLockLauncher: SYVARIA reads its system key, where a missing key
     * means off; other OEMs read LauncherConfig.
     */
    public boolean isEnableDialVoice() {
        boolean enable = false;
        if (OemType.SYVARIA == OemManager.getInstance().getOemType()) {
            enable = Settings.System.getInt(mContext.getContentResolver(), "syvaria_home_bohaotishiyin", 0) != 0;
        } else if (!enable) {
            enable = LauncherConfig.getInstance().isEnableDialVoice();
        }
        return enable;
    }

    /**
     * LauncherConfig is always updated. The system setting is written only for SYVARIA, and a
     * failed write is ignored.
     */
    public void enableDialVoice(boolean enable) {
        LauncherConfig.getInstance().enableDialVoice(enable);
        if (OemType.SYVARIA == OemManager.getInstance().getOemType()) {
            try {
                Settings.System.putInt(mContext.getContentResolver(), "syvaria_home_bohaotishiyin",
                        enable ? 1 : 0);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Outside SYVARIA this reads LauncherConfig's TTS flag, which is the flag that enableSmsVoice
     * writes.
     */
    public boolean isEnableSmsVoice() {
        boolean enable = false;
        if (OemType.SYVARIA == OemManager.getInstance().getOemType()) {
            enable = Settings.System.getInt(mContext.getContentResolver(), "syvaria_home_yuyinbobao", 0) != 0;
        } else if (!enable) {
            enable = LauncherConfig.getInstance().isEnableTts();
        }
        return enable;
    }

    public void enableSmsVoice(boolean enable) {
        LauncherConfig.getInstance().enableTts(enable);
        if (OemType.SYVARIA == OemManager.getInstance().getOemType()) {
            try {
                Settings.System.putInt(mContext.getContentResolver(), "syvaria_home_yuyinbobao",
                        enable ? 1 : 0);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * For SYVARIA this reads the same key as getSystemSettingSpeakIncomePhone; other OEMs read
     * LauncherConfig.
     */
    public boolean isEnableSpeakIncomePhone() {
        boolean enable = false;
        if (OemType.SYVARIA == OemManager.getInstance().getOemType()) {
            enable = Settings.System.getInt(mContext.getContentResolver(), "syvaria_home_laidiandumingzi", 0) != 0;
        } else if (!enable) {
            enable = LauncherConfig.getInstance().isEnableSpeakIncomePhone();
        }
        return enable;
    }

    /**
     * Non-SYVARIA OEMs always report true.
     */
    public boolean getSystemSettingSpeakIncomePhone() {
        // For SYVARIA a missing key reads as 0, which gives false.
        boolean ret = false;
        if (OemType.SYVARIA == OemManager.getInstance().getOemType()) {
            ret = Settings.System.getInt(mContext.getContentResolver(), "syvaria_home_laidiandumingzi", 0) != 0;
        }else{
            return true;
        }
        return ret;
    }

    /**
     * The return value describes the current ringtone, not the write. It is true when the current
     * ring URI passes isElderAngelRingtonePathWidely; with an empty ring URI it falls back to
     * isXiaoMiPlatform.
     */
    public boolean enableSpeakIncomePhone(boolean enable) {
        LauncherConfig.getInstance().enableSpeakIncomePhone(enable);

        if (OemType.SYVARIA == OemManager.getInstance().getOemType()) {
            try {
                Settings.System.putInt(mContext.getContentResolver(),
                        "syvaria_home_laidiandumingzi", enable ? 1 : 0);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        boolean defRet = Plaforms.getCurPlatformType().isXiaoMiPlatform();
        String curRingUri = SoundManager.getRingUri(SyvariaApplication.getInstance());
        if (!TextUtils.isEmpty(curRingUri)) {
            defRet = SoundManager.isElderAngelRingtonePathWidely(SyvariaApplication.getInstance().getContentResolver(), curRingUri);
        }
        return defRet;
    }

    /**
     * The stored int must be a valid ordinal, e.g. 1 maps to values()[1]; a negative value or one
     * at or beyond values().length throws ArrayIndexOutOfBoundsException.
     */
    public LauncherLayout getLauncherLayoutType() {
        int index = LauncherConfig.getInstance().getLauncherLayout();
        return LauncherLayout.values()[index];
    }
    /**
     * The ordinal is stored, so reordering the LauncherLayout constants changes which layout a
     * saved value reads back as.
     */
    public void setLauncherLayoutType(LauncherLayout type) {
        LauncherConfig.getInstance().setLauncherLayout(type.ordinal());
    }

    /**
     * Volatile, so a thread that sees a non-null value in getInstance's unsynchronized check also
     * sees the fully constructed object.
     */
    private static volatile SettingBiz sInstance = null;
    private static final Object sInstanceLocker = new Object();
    /**
     * Instance field initializers run before the constructor body, so mContext is already set when
     * the constructor schedules its tasks.
     */
    private Context mContext = SyvariaApplication.getInstance();
}
