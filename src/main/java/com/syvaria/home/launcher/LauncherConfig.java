/*
 * Keeps the launcher's flags, timestamps, font sizes, URLs and other settings in one process-wide
 * object. The values live in a preference store named launcher_config, and a named-value reader
 * over /system/etc/syvaria/launcher_config supplies the preset for most keys. Setters write only
 * to the preference store and never to the preset file. A few getters skip the preset and use a
 * literal default directly. The spam white list, the per-SIM ICC keys and the resume-time keys are
 * built by string concatenation rather than from a fixed key.
 */
package com.syvaria.home.launcher;

import com.syvaria.home.SyvariaApplication;
import com.syvaria.home.launcher.util.NamedValueReader;
import com.syvaria.home.launcher.util.PrefOperater;

/**
 * Singleton holding the launcher's persistent settings. Most getters read the stored preference
 * first, then the system file under /system/etc/syvaria, then a literal default, so a device image
 * can preset a value that any later set call overrides.
 */
public class LauncherConfig {

    /**
     * Volatile, so a thread that sees a non-null reference in the unlocked check of getInstance
     * also sees the fully constructed object.
     */
    private static volatile LauncherConfig sInstance = null;
    /**
     * Lock object used only for the second, locked check in getInstance.
     */
    private static final Object sInstanceLocker = new Object();

    /**
     * Each constant is both the stored preference key and the name looked up in the preset file.
     * Renaming one changes both lookups, and values already stored under the old name stop being
     * read.
     */
    private final static String PREF_DEFAULT_SCREEN = "PREF_DEFAULT_SCREEN";
    private final static String LAUNCHER_ININED = "LAUNCHER_ININED";
    private final static String PREF_CONTACT_BACKGROUND = "PREF_CONTACT_BACKGROUND";
    private final static String PREF_CONTACT_BACKGROUND_4_1 = "PREF_CONTACT_BACKGROUND_4_1";
	private final static String PREF_CONTACT_BACKGROUND_4_2 = "PREF_CONTACT_BACKGROUND_4_2";
    private static final String PREF_APP_SUBSTITUTE = "PREF_APP_SUBSTITUTE";
    private static final String PREF_ENABLE_TTS = "PREF_ENABLE_TTS";
    private static final String PREF_RUN_LAUNCHER_MODE = "PREF_RUN_LAUNCHER_MODE";
    private static final String PREF_ENABLE_LOCKSCREEN = "PREF_ENABLE_LOCKSCREEN";
    private static final String PREF_ENABLE_LOCK_LAUNCHER = "PREF_ENABLE_LOCK_LAUNCHER";
    private static final String PREF_DIAL_VOICE = "PREF_DIAL_VOICE";
    private static final String PREF_SPEAK_INCOME_PHONE = "PREF_SPEAK_INCOME_PHONE";
    private static final String PREF_AUTO_SPEAK_INCOME_PHONE = "PREF_AUTO_SPEAK_INCOME_PHONE";
    private static final String PREF_BACK_UP_RING_URI = "PREF_BACK_UP_RING_URI";
    private static final String PREF_CHECKED_SPEAK_INCOME_PHONE = "PREF_CHECKED_SPEAK_INCOME_PHONE";
    private static final String PREF_LAUNCHER_LAST_REPORT_TIME = "PREF_LAUNCHER_LAST_REPORT_TIME";
    private static final String PREF_CONTACT_LAST_REPORT_TIME = "PREF_CONTACT_LAST_REPORT_TIME";
    private static final String PREF_IMPORTED_SIM_CONTACTS = "PREF_IMPORTED_SIM_CONTACTS";
    private static final String PREF_ICON_FONT_SIZE = "PREF_ICON_FONT_SIZE";
    private static final String PREF_FOLDER_ICON_FONT_SIZE = "PREF_FOLDER_ICON_FONT_SIZE";
    private static final String PREF_SETTING_MOBILE_INTERNET_LOCK = "PREF_SETTING_MOBILE_INTERNET_LOCK";
    private static final String PREF_SETTING_INCOME_COVER = "PREF_SETTING_INCOME_COVER";
    private final static String PREF_INIT_STORE = "PREF_INIT_STORE";
    private final static String PREF_SETTINGS_LAUNCHER_NOTIFICATION = "PREF_SETTINGS_LAUNCHER_NOTIFICATION";
    private final static String PREF_DISABLE_TTS_DIALOG = "PREF_DISABLE_TTS_DIALOG";
    private final static String PREF_SETTINGS_AUTO_CHECK_LAUNCHER_NOTIFICATION = "PREF_SETTINGS_AUTO_CHECK_LAUNCHER_NOTIFICATION";
    /**
     * Used as a prefix: the stored key gets the phone id appended, while the preset lookup uses it
     * bare.
     */
    private final static String PREF_ICC_URL = "PREF_ICC_URL";
    /**
     * Prefix for resume timestamps; an optional type suffix is appended after an underscore.
     */
    private static final String PREF_LAUNCHER_LAST_RESUME_TIME = "PREF_LAUNCHER_LAST_RESUME_TIME";

    /**
     * Holds one string of phone numbers, each wrapped in dollar signs. Only the spam white-list
     * methods read or write it.
     */
    private final static String PREF_SPAM_CONTACTS_WHITE_LIST = "PREF_SPAM_CONTACTS_WHITE_LIST";
    private static final String PREF_WELCOME_SHOWED = "PREF_WELCOME_SHOWED";
    private static final String PREF_ENABLE_PREF_LAUNCHER = "PREF_ENABLE_PREF_LAUNCHER";
    private static final String PREF_USE_STATUSMENT = "PREF_USE_STATUSMENT";
    private static final String PREF_LAUNCHER_SETTING_DEFAULT = "PREF_LAUNCHER_SETTING_DEFAULT";
    private static final String PREF_LAUNCHER_LAYOUT = "PREF_LAUNCHER_LAYOUT";
    private static final String PREF_LIGHT_APP_URLS = "PREF_LIGHT_APP_URLS";
    private static final String LAUNCHER_NEED_RELOAD = "LAUNCHER_NEED_RELOAD";
    private static final String PREF_DELETED_LAM_URLS = "PREF_DELETED_LAM_URLS";
    
    /**
     * Both readers are created when the singleton is first constructed, using the application
     * instance available at that moment.
     */
    private PrefOperater mPrefOper = 
            new PrefOperater(SyvariaApplication.getInstance(), "launcher_config");
    /**
     * Source of device-image presets, used as the fallback argument by most getters.
     */
    private NamedValueReader mNVReader = 
            new NamedValueReader(SyvariaApplication.getInstance(), "/system/etc/syvaria/launcher_config", "");
    
    /**
     * Double-checked locking. The first null check avoids taking the lock once the instance
     * exists. The second check stops two threads that both passed the first one from each
     * constructing an instance.
     */
    public static LauncherConfig getInstance() {
        if (null == sInstance) {
            synchronized (sInstanceLocker) {
                if (null == sInstance) {
                    sInstance = new LauncherConfig();
                }
            }
        }
        return sInstance;
    }

    /**
     * Private, so getInstance is the only way to obtain the shared instance.
     */
    private LauncherConfig() {
    }

    public boolean launcherInited() {
        // Java evaluates the fallback argument eagerly, so the preset is read before the
        // preference lookup on every call, even when a value is stored. The same cost applies to
        // every getter written this way.
        return mPrefOper.getBoolean(LAUNCHER_ININED, mNVReader.readBoolValue(LAUNCHER_ININED, false));
    }

    public void setLauncherInited() {
        mPrefOper.putBoolean(LAUNCHER_ININED, true);
    }
    
    public void cleanLauncherInited() {
    	// Writes an explicit false instead of removing the key, so a preset of true is not
    	// returned for this flag afterwards.
    	mPrefOper.putBoolean(LAUNCHER_ININED, false);
    }
    
    public long getDefaultScreen(){
		// Defaults to screen id 1 when neither the preference nor the preset supplies one.
		return mPrefOper.getLong(PREF_DEFAULT_SCREEN, mNVReader.readLongValue(PREF_DEFAULT_SCREEN, 1));
	}
	
    public void setDefaultScreen(long screenId){
    	mPrefOper.putLong(PREF_DEFAULT_SCREEN, screenId);
	}

	public String getContactBg(){
		return mPrefOper.getString(PREF_CONTACT_BACKGROUND, mNVReader.readStringValue(PREF_CONTACT_BACKGROUND, ""));
	}
	
	public void setContactBg(String contactBg){
		mPrefOper.putString(PREF_CONTACT_BACKGROUND, contactBg);
	}
	
	public void enableLockScreen(boolean enable) {
	    mPrefOper.putBoolean(PREF_ENABLE_LOCKSCREEN, enable);
	}
	
    public boolean isEnableLockScreen() {
        return mPrefOper.getBoolean(PREF_ENABLE_LOCKSCREEN, mNVReader.readBoolValue(PREF_ENABLE_LOCKSCREEN, true));
    }
    
    public void setAppSubstitute(String subJson) {
        mPrefOper.putString(PREF_APP_SUBSTITUTE, subJson);
    }
    
    public String getAppSubstitute() {
        // Unlike most string getters here, the final default is null rather than an empty string,
        // so callers must handle a missing substitute JSON.
        return mPrefOper.getString(PREF_APP_SUBSTITUTE, mNVReader.readStringValue(PREF_APP_SUBSTITUTE, null));
    }
    
    public void enableTts(boolean enable) {
        mPrefOper.putBoolean(PREF_ENABLE_TTS, enable);
    }
    
    public boolean isEnableTts() {
        return mPrefOper.getBoolean(PREF_ENABLE_TTS, mNVReader.readBoolValue(PREF_ENABLE_TTS, true));
    }
    
    public void disableTtsDialog(boolean disable) {
        mPrefOper.putBoolean(PREF_DISABLE_TTS_DIALOG, disable);
    }
    
    public boolean isDisableTtsDialog() {
        return mPrefOper.getBoolean(PREF_DISABLE_TTS_DIALOG, mNVReader.readBoolValue(PREF_DISABLE_TTS_DIALOG, false));
    }
    
    public void enableLockLauncher(boolean enable) {
        mPrefOper.putBoolean(PREF_ENABLE_LOCK_LAUNCHER, enable);
    }
    
    public boolean isEnableLockLauncher() {
        return mPrefOper.getBoolean(PREF_ENABLE_LOCK_LAUNCHER, mNVReader.readBoolValue(PREF_ENABLE_LOCK_LAUNCHER, false));
    }
    
    public void setRunLauncherMode(boolean home) {
        mPrefOper.putBoolean(PREF_RUN_LAUNCHER_MODE, home);
    }
    
    public boolean isRunLauncherMode() {
        return mPrefOper.getBoolean(PREF_RUN_LAUNCHER_MODE, mNVReader.readBoolValue(PREF_RUN_LAUNCHER_MODE, true));
    }
    
    public void enableDialVoice(boolean enable) {
        mPrefOper.putBoolean(PREF_DIAL_VOICE, enable);
    }
    
    public boolean isEnableDialVoice() {
        return mPrefOper.getBoolean(PREF_DIAL_VOICE, mNVReader.readBoolValue(PREF_DIAL_VOICE, true));
    }
    
    public void enableSpeakIncomePhone(boolean enable) {
        mPrefOper.putBoolean(PREF_SPEAK_INCOME_PHONE, enable);
    }
    
    public boolean isEnableSpeakIncomePhone() {
        return mPrefOper.getBoolean(PREF_SPEAK_INCOME_PHONE, mNVReader.readBoolValue(PREF_SPEAK_INCOME_PHONE, false));
    }
    
    public boolean isAutoEnableSpeakIncomePhone() {
        return mPrefOper.getBoolean(PREF_AUTO_SPEAK_INCOME_PHONE, mNVReader.readBoolValue(PREF_AUTO_SPEAK_INCOME_PHONE, true));
    }
    
    public boolean isCheckedSpeakIncomePhone() {
        return mPrefOper.getBoolean(PREF_CHECKED_SPEAK_INCOME_PHONE, mNVReader.readBoolValue(PREF_CHECKED_SPEAK_INCOME_PHONE, false));
    }
    
    public void setCheckedSpeakIncomePhone() {
        mPrefOper.putBoolean(PREF_CHECKED_SPEAK_INCOME_PHONE, true);
    }
    
    public String getBackupRingUri() {
        return mPrefOper.getString(PREF_BACK_UP_RING_URI, mNVReader.readStringValue(PREF_BACK_UP_RING_URI, ""));
    }
    
    public void setBackupRingUri(String uri) {
        mPrefOper.putString(PREF_BACK_UP_RING_URI, uri);
    }
    
    public long getLauncherLastReportTime() {
        return mPrefOper.getLong(PREF_LAUNCHER_LAST_REPORT_TIME, mNVReader.readLongValue(PREF_LAUNCHER_LAST_REPORT_TIME, 0));
    }
    
    public void setLauncherLastReportTime(long time) {
        mPrefOper.putLong(PREF_LAUNCHER_LAST_REPORT_TIME, time);
    }
    
    public long getContactLastReportTime() {
        return mPrefOper.getLong(PREF_CONTACT_LAST_REPORT_TIME, mNVReader.readLongValue(PREF_CONTACT_LAST_REPORT_TIME, 0));
    }
    
    public void setContactLastReportTime(long time) {
        mPrefOper.putLong(PREF_CONTACT_LAST_REPORT_TIME, time);
    }
    
    public boolean isImportedSimContacts() {
        return mPrefOper.getBoolean(PREF_IMPORTED_SIM_CONTACTS, mNVReader.readBoolValue(PREF_IMPORTED_SIM_CONTACTS, false));
    }
    
    public void setImportedSimContacts() {
        mPrefOper.putBoolean(PREF_IMPORTED_SIM_CONTACTS, true);
    }
    
    
    public int getIconFontSize() {
        // Falls back to -1 when nothing is stored or preset; the folder font size below uses the
        // same fallback.
        return mPrefOper.getInt(PREF_ICON_FONT_SIZE, mNVReader.readIntValue(PREF_ICON_FONT_SIZE, -1));
    }
    
    public void setIconFontSize(int fontsize) {
        mPrefOper.putInt(PREF_ICON_FONT_SIZE, fontsize);
    }
    
    public int getFolderIconFontSize() {
        return mPrefOper.getInt(PREF_FOLDER_ICON_FONT_SIZE, mNVReader.readIntValue(PREF_FOLDER_ICON_FONT_SIZE, -1));
    }
    
    public void setFolderIconFontSize(int fontsize) {
        mPrefOper.putInt(PREF_FOLDER_ICON_FONT_SIZE, fontsize);
    }
    
    public boolean isEnableMobileInternetLock() {
        return mPrefOper.getBoolean(PREF_SETTING_MOBILE_INTERNET_LOCK, mNVReader.readBoolValue(PREF_SETTING_MOBILE_INTERNET_LOCK, false));
    }
    
    public void enableMobileInternetLock(boolean enable) {
        mPrefOper.putBoolean(PREF_SETTING_MOBILE_INTERNET_LOCK, enable);
    }
    
    public boolean isEnableIncomeCover() {
        return mPrefOper.getBoolean(PREF_SETTING_INCOME_COVER, mNVReader.readBoolValue(PREF_SETTING_INCOME_COVER, false));
    }
    
    public void enableIncomeCover(boolean enable) {
        mPrefOper.putBoolean(PREF_SETTING_INCOME_COVER, enable);
    }

    public boolean isEnableLauncherNotification() {
        return mPrefOper.getBoolean(PREF_SETTINGS_LAUNCHER_NOTIFICATION,
                mNVReader.readBoolValue(PREF_SETTINGS_LAUNCHER_NOTIFICATION, false));
    }

    public void enableLauncherNotification(boolean enable) {
        mPrefOper.putBoolean(PREF_SETTINGS_LAUNCHER_NOTIFICATION, enable);
    }

    public boolean isAutoCheckLauncherNotification() {
        return mPrefOper.getBoolean(PREF_SETTINGS_AUTO_CHECK_LAUNCHER_NOTIFICATION,
                mNVReader.readBoolValue(PREF_SETTINGS_AUTO_CHECK_LAUNCHER_NOTIFICATION, false));
    }

    public String getIccUri(int phoneId) {
        // Example: phoneId 1 reads PREF_ICC_URL1, but the preset lookup uses PREF_ICC_URL for
        // every phone id. All SIMs therefore share one preset, and the result is null if none
        // exists.
        return mPrefOper.getString(PREF_ICC_URL + phoneId,
                mNVReader.readStringValue(PREF_ICC_URL, null));
    }

    public void setIccUri(int phoneId, String iccUri) {
        mPrefOper.putString(PREF_ICC_URL + phoneId, iccUri);
    }

    public boolean getInitStoreFlag() {
        return mPrefOper.getBoolean(PREF_INIT_STORE, mNVReader.readBoolValue(PREF_INIT_STORE, false));
    }

    public void setInitStoreFlag() {
        mPrefOper.putBoolean(PREF_INIT_STORE, true);
    }
    
    /**
     * With type null the key is PREF_LAUNCHER_LAST_RESUME_TIME; with type "home" it becomes
     * PREF_LAUNCHER_LAST_RESUME_TIME_home. Each type thus keeps its own millisecond timestamp.
     */
    public void updateLauncherLastResumeTimeNow(String type) {
        String key = PREF_LAUNCHER_LAST_RESUME_TIME;
        if (type != null) {
            key = key + "_" + type;
        }
        mPrefOper.putLong(key, System.currentTimeMillis());
    }
    
    /**
     * Builds the key exactly as updateLauncherLastResumeTimeNow does, so the two must change
     * together. There is no preset lookup, and 0 is returned when no timestamp has been recorded
     * for that key.
     */
    public long getLauncherLastResumeTime(String type) {
        String key = PREF_LAUNCHER_LAST_RESUME_TIME;
        if (type != null) {
            key = key + "_" + type;
        }
        return mPrefOper.getLong(key, 0);
    }
    
    /**
     * Reads only the preference store, with an empty string as the fallback when nothing has been
     * added yet.
     */
    private String getSpamContactWhiteList() {
    	return mPrefOper.getString(PREF_SPAM_CONTACTS_WHITE_LIST, "");
    }
    
    /**
     * Appends the number in dollar-delimited form without doubling separators. Starting from an
     * empty list, adding 123 gives $123$ because the empty string does not end with $. Adding 456
     * next gives $123$456$ because the list already ends with $. Duplicates are not checked, so
     * the same number can appear more than once.
     */
    public void addSpamPhoneNumber(String number) {
		String whiteList = getSpamContactWhiteList();
		String split = "$";
		if (whiteList.endsWith("$")) {
			split = "";
		}
		whiteList += split + number + "$";
		mPrefOper.putString(PREF_SPAM_CONTACTS_WHITE_LIST, whiteList);
	}

    public boolean isSpamPhone(String number) {
		// Matches the whole delimited token. With list $123$456$, the number 456 is found and the
		// method returns false, while 45 is not found and it returns true. Any number never added
		// counts as spam.
		return !getSpamContactWhiteList().contains("$" + number + "$");
	}

    public boolean isWelcomeShowed(){
    	return mPrefOper.getBoolean(PREF_WELCOME_SHOWED, mNVReader.readBoolValue(PREF_WELCOME_SHOWED, false));
    }
    
    public void setWelcomeShowed(){
    	 mPrefOper.putBoolean(PREF_WELCOME_SHOWED, true);
    }
    
    public boolean isEnablePrefLauncher(){
    	return mPrefOper.getBoolean(PREF_ENABLE_PREF_LAUNCHER, mNVReader.readBoolValue(PREF_ENABLE_PREF_LAUNCHER, false));
    }
    
    public boolean isUsedStatusment(){
        return mPrefOper.getBoolean(PREF_USE_STATUSMENT, mNVReader.readBoolValue(PREF_USE_STATUSMENT, false));
    }
    
    public void usedStatusment(){
        mPrefOper.putBoolean(PREF_USE_STATUSMENT, true);
    }
    
    public boolean isLauncherSettingDefault(){
        return mPrefOper.getBoolean(PREF_LAUNCHER_SETTING_DEFAULT, mNVReader.readBoolValue(PREF_LAUNCHER_SETTING_DEFAULT, false));
    }
    
    public void setLauncherSettingDefault(){
        mPrefOper.putBoolean(PREF_LAUNCHER_SETTING_DEFAULT, true);
    }
    
    public int getLauncherLayout(){
    	// The layout is an int index, and the default is LAYOUT_3_2's ordinal, so reordering
    	// LauncherLayout constants changes what stored values mean. The preset file is not
    	// consulted here.
    	return mPrefOper.getInt(PREF_LAUNCHER_LAYOUT, LauncherLayout.LAYOUT_3_2.ordinal());
    }
    
    public void setLauncherLayout(int layoutIndex){
    	mPrefOper.putInt(PREF_LAUNCHER_LAYOUT, layoutIndex);
    }
    
    public  String getLightAppUrls(){
    	// No preset fallback; null is the default until setLightAppUrls stores a value.
    	return mPrefOper.getString(PREF_LIGHT_APP_URLS, null);
    }
    
    public void setLightAppUrls(String urls){
    	mPrefOper.putString(PREF_LIGHT_APP_URLS, urls);
    }
    
    public boolean launcherNeedReload(){
    	// Set and cleared explicitly by the two methods below, so once set it stays true until
    	// clearLauncherNeedReload runs.
    	return mPrefOper.getBoolean(LAUNCHER_NEED_RELOAD, mNVReader.readBoolValue(LAUNCHER_NEED_RELOAD, false));
    }
    
    public void setLauncherNeedReload(){
    	mPrefOper.putBoolean(LAUNCHER_NEED_RELOAD, true);
    }
    
    public void clearLauncherNeedReload(){
    	mPrefOper.putBoolean(LAUNCHER_NEED_RELOAD, false);
    }
    
    public String getContactBg_4_1(){
		return mPrefOper.getString(PREF_CONTACT_BACKGROUND_4_1, mNVReader.readStringValue(PREF_CONTACT_BACKGROUND_4_1, ""));
	}
	
	public void setContactBg_4_1(String contactBg){
		mPrefOper.putString(PREF_CONTACT_BACKGROUND_4_1, contactBg);
	}
	
	public String getContactBg_4_2(){
		return mPrefOper.getString(PREF_CONTACT_BACKGROUND_4_2, mNVReader.readStringValue(PREF_CONTACT_BACKGROUND_4_2, ""));
	}
	
	public void setContactBg_4_2(String contactBg){
		mPrefOper.putString(PREF_CONTACT_BACKGROUND_4_2, contactBg);
	}
	
	public String getDeletedLamUrls(){
		return mPrefOper.getString(PREF_DELETED_LAM_URLS, mNVReader.readStringValue(PREF_DELETED_LAM_URLS, ""));
	}
	
	public void setDeletedLamUrls(String urls){
		mPrefOper.putString(PREF_DELETED_LAM_URLS, urls);
	}
}
