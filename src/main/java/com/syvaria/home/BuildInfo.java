/*
 * Holds the app's feature switches as public static booleans that other code reads. Each switch
 * starts from its field initializer, and one of three preset methods can then overwrite nearly all
 * of them at once. The presets only assign and read nothing, so whichever preset runs last decides
 * every switch it sets. Running none leaves the initializer values, which match none of the
 * presets; for example, ENABLE_INCOME_PHONE starts false but the general preset sets it true.
 */
package com.syvaria.home;

public class BuildInfo {
    /**
     * Default values used until a preset runs; no preset resets a switch to these values as a
     * whole.
     */
    public static boolean ENABLE_BIG_TOAST = true;
    public static boolean ENABLE_WHITE_LIST = false;
    public static boolean ENABLE_SCREEN_LOCKER = true;
    public static boolean ENABLE_EXIT_APP = true;
    public static boolean ENABLE_MIUI_SET_STATUS_BAR = false;
    public static boolean ENABLE_SPEAK_INCOME_PHONE = true;
    public static boolean ENABLE_EDIT_MODE = true;
    public static boolean ENABLE_AUTO_MATCH_ICON_FONT_SIZE = true;
    public static boolean ENABLE_INCOME_PHONE = false;
    public static boolean ENABLE_MOBILE_INTERNET_LOCK = false;
    public static boolean ENABLE_LAUNCHER_NOTIFICATION = false;
    public static boolean ENABLE_LAUNCHER_WEATHER = true;
    public static boolean ENABLE_LAUNCHER_STORE = true;
    public static boolean ENABLE_SYVARIA_ACCOUNT = false;
    public static boolean ENABLE_SYVARIA_GALLERY = false;
    public static boolean ENABLE_RECOGNITION_SPAM_PHONE = true;
    public static boolean ENABLE_RECOGNITION_SPAM_SMS = false;
    public static boolean ENABLE_WELCOME = false;
    public static boolean ENABLE_USE_LOCAL_PHOTO = false;
    public static boolean ENABLE_SMS_BLOCK_TYPE = false;
    public static boolean ENABLE_USE_STATUSMENT = false;
    public static boolean ENABLE_LAUNCHER_KNOWLEDGE = false;
    public static boolean ENABLE_MESSAGE_CENTER = false;
    public static boolean ENABLE_AUTO_UPGRADE = false;
    public static boolean ENABLE_UPGRADE_LAUNCHER_NOTIFICATION = true;
    public static boolean ENABLE_UPGRADE_DIALOG = true;
    public static boolean ENABLE_MIUI_CONTAINER = false;
    public static boolean ENABLE_EMERGENCY_CALL = false;
    public static boolean ENABLE_LINGXI_VOICE_HELPER = false;
    public static boolean ENABLE_TINGTING_VOICE_HELPER = false;
    public static boolean ENABLE_AISOUND_VOICE_HELPER = false;
    /**
     * After any of the three presets, exactly one voice-helper switch is on: each preset sets the
     * AISOUND one true and the other three false, while the defaults leave all four off.
     */
    public static boolean ENABLE_DEFAULT_VOICE_HELPER = false;
    public static boolean ENABLE_FULL_SCREEN = true;
    public static boolean ENABLE_SEND_MMS = false;
    public static boolean ENABLE_ABOART_SMS = false;
    public static boolean ENABLE_SHOW_DEFAULT_LAUNCHER = false;
    public static boolean ENABLE_LIGHT_APP = false;
    /**
     * None of the three presets assigns this switch, so it keeps its default of false unless
     * something outside this class changes it.
     */
    public static boolean ENABLE_HELPER = false;

    /**
     * General preset, and the only one that turns on incoming phone, the two account and gallery
     * switches, welcome and showing the default launcher. It is also the only preset that leaves
     * both screen locker and exit app on, and the only one that turns automatic upgrade and
     * emergency call off.
     */
    public static void initForGeneral(){
        ENABLE_BIG_TOAST = true;
        ENABLE_WHITE_LIST = false;
        ENABLE_SCREEN_LOCKER = true;
        ENABLE_EXIT_APP = true;
        ENABLE_MIUI_SET_STATUS_BAR = false;
        ENABLE_SPEAK_INCOME_PHONE = true;
        ENABLE_EDIT_MODE = true;
        ENABLE_AUTO_MATCH_ICON_FONT_SIZE = true;
        ENABLE_INCOME_PHONE = true;
        ENABLE_MOBILE_INTERNET_LOCK = true;
        ENABLE_LAUNCHER_NOTIFICATION = true;
        ENABLE_LAUNCHER_WEATHER = true;
        ENABLE_LAUNCHER_STORE = true;
        ENABLE_SYVARIA_ACCOUNT = true;
        ENABLE_SYVARIA_GALLERY = true;
        ENABLE_RECOGNITION_SPAM_PHONE =false;
        ENABLE_RECOGNITION_SPAM_SMS = false;
        ENABLE_WELCOME = true;
        ENABLE_USE_LOCAL_PHOTO = true;
        ENABLE_SMS_BLOCK_TYPE = false;
        ENABLE_USE_STATUSMENT = false;
        ENABLE_LAUNCHER_KNOWLEDGE = true;
        ENABLE_MESSAGE_CENTER = true;
        ENABLE_AUTO_UPGRADE = false;
        ENABLE_UPGRADE_LAUNCHER_NOTIFICATION = true;
        ENABLE_UPGRADE_DIALOG = true;
        ENABLE_MIUI_CONTAINER = false;
        ENABLE_EMERGENCY_CALL = false;
        ENABLE_LINGXI_VOICE_HELPER = false;
        ENABLE_TINGTING_VOICE_HELPER = false;
        ENABLE_AISOUND_VOICE_HELPER =true;
        ENABLE_DEFAULT_VOICE_HELPER = false;
        // Unlike the field default of true, this preset turns full screen off.
        ENABLE_FULL_SCREEN = false;
        ENABLE_SEND_MMS = false;
        ENABLE_ABOART_SMS = true;
        ENABLE_SHOW_DEFAULT_LAUNCHER = true;
        ENABLE_LIGHT_APP = true;
    }

    /**
     * Syvaria preset. It is the only one that enables both spam recognitions and full screen, and
     * that turns off edit mode, the store and the upgrade launcher notification.
     */
    public static void initForSyvaria(){
        ENABLE_BIG_TOAST = true;
        ENABLE_WHITE_LIST = false;
        ENABLE_SCREEN_LOCKER = false;
        ENABLE_EXIT_APP = false;
        ENABLE_MIUI_SET_STATUS_BAR = false;
        ENABLE_SPEAK_INCOME_PHONE = true;
        ENABLE_EDIT_MODE = false;
        ENABLE_AUTO_MATCH_ICON_FONT_SIZE = true;
        ENABLE_INCOME_PHONE = false;
        ENABLE_MOBILE_INTERNET_LOCK = true;
        ENABLE_LAUNCHER_NOTIFICATION = true;
        ENABLE_LAUNCHER_WEATHER = true;
        ENABLE_LAUNCHER_STORE = false;
        ENABLE_SYVARIA_ACCOUNT = false;
        ENABLE_SYVARIA_GALLERY = false;
        ENABLE_RECOGNITION_SPAM_PHONE =true;
        ENABLE_RECOGNITION_SPAM_SMS = true;
        ENABLE_WELCOME = false;
        ENABLE_USE_LOCAL_PHOTO = true;
        ENABLE_SMS_BLOCK_TYPE = false;
        ENABLE_USE_STATUSMENT = false;
        // This preset assigns the same switches in a slightly different order from the other two;
        // the order has no effect because no assignment reads another switch.
        ENABLE_MESSAGE_CENTER = true;
        ENABLE_LAUNCHER_KNOWLEDGE = false;
        ENABLE_ABOART_SMS = false;
        ENABLE_AUTO_UPGRADE = true;
        ENABLE_UPGRADE_LAUNCHER_NOTIFICATION = false;
        ENABLE_UPGRADE_DIALOG = true;
        ENABLE_MIUI_CONTAINER = false;
        ENABLE_EMERGENCY_CALL = true;
        ENABLE_LINGXI_VOICE_HELPER = false;
        ENABLE_TINGTING_VOICE_HELPER = false;
        ENABLE_AISOUND_VOICE_HELPER =true;
        ENABLE_DEFAULT_VOICE_HELPER = false;
        ENABLE_FULL_SCREEN = true;
        ENABLE_SEND_MMS = false;//彩信发送
        ENABLE_SHOW_DEFAULT_LAUNCHER = false;
        ENABLE_LIGHT_APP = true;
    }


    /**
     * MIUI preset, and the only one that turns on the MIUI status bar, the MIUI container and the
     * SMS block type. It also turns light app off, which the other two presets keep on.
     */
    public static void initForMiui(){
        ENABLE_BIG_TOAST = true;
        ENABLE_WHITE_LIST = false;
        ENABLE_SCREEN_LOCKER = false;
        ENABLE_EXIT_APP = false;
        ENABLE_MIUI_SET_STATUS_BAR = true;
        ENABLE_SPEAK_INCOME_PHONE = true;
        ENABLE_EDIT_MODE = true;
        ENABLE_AUTO_MATCH_ICON_FONT_SIZE = true;
        ENABLE_INCOME_PHONE = false;
        ENABLE_MOBILE_INTERNET_LOCK = true;
        ENABLE_LAUNCHER_NOTIFICATION = true;
        ENABLE_LAUNCHER_WEATHER = true;
        ENABLE_LAUNCHER_STORE = true;
        ENABLE_SYVARIA_ACCOUNT = false;
        ENABLE_SYVARIA_GALLERY = false;
        ENABLE_RECOGNITION_SPAM_PHONE =false;
        ENABLE_RECOGNITION_SPAM_SMS = false;
        ENABLE_WELCOME = false;
        ENABLE_USE_LOCAL_PHOTO = false;
        ENABLE_SMS_BLOCK_TYPE = true;
        ENABLE_USE_STATUSMENT = false;
        ENABLE_LAUNCHER_KNOWLEDGE = true;
        ENABLE_MESSAGE_CENTER = true;
        ENABLE_AUTO_UPGRADE = true;
        ENABLE_UPGRADE_LAUNCHER_NOTIFICATION = true;
        ENABLE_UPGRADE_DIALOG = true;
        ENABLE_MIUI_CONTAINER = true;
        ENABLE_ABOART_SMS = true;
        ENABLE_EMERGENCY_CALL = true;
        ENABLE_LINGXI_VOICE_HELPER = false;
        ENABLE_TINGTING_VOICE_HELPER = false;
        ENABLE_AISOUND_VOICE_HELPER =true;
        ENABLE_DEFAULT_VOICE_HELPER = false;
        ENABLE_FULL_SCREEN = false;
        ENABLE_SEND_MMS = false;
        ENABLE_SHOW_DEFAULT_LAUNCHER = false;
        ENABLE_LIGHT_APP = false;
    }
}
