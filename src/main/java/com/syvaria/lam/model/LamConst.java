/*
 * Gathers the app-wide constants: the content provider address, debug switches, process and thread
 * names, component class names, update timings, on-disk directory and file names, internal URL
 * prefixes and intent actions. Most fields are plain mutable statics, and derived ones such as the
 * directory tag and database names are fixed once at class initialization from the two DEBUGGING_*
 * server and pack flags through a 0-to-3 index into four-entry arrays. makeCloudGplUrl is the one
 * method; it builds the pack list address from that array choice and an optional saved server
 * base.
 */
package com.syvaria.lam.model;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.syvaria.library.statistics.EventReporter;

public class LamConst {

    
	public static final String MAIN_PROVIDER_AUTHORITY = "com.syvaria.lam.provider";
	public static final String MAIN_PROVIDER_APPS_PATH = "apps";
    public static final String MAIN_PROVIDER_APP_URL_COLUMN_NAME = "app_url";

    ///////////////////////////////////////
    ////////// flags ///////////////
    public static boolean DEBUG = false;

    /**
     * These flags copy DEBUG only when the class initializes, so changing DEBUG at runtime leaves
     * them and every value derived from them unchanged.
     */
    public static boolean DEBUGGING_USE_TEST_SERVER = DEBUG;
    public static boolean DEBUGGING_INCLUDE_DEBUG_PACKS = DEBUG;
    
    /**
     * The four conditions cover every combination of the two flags, so the index is always 0 to 3
     * and valid for the four-entry arrays below; with DEBUG false both flags are false and it is
     * 0, with DEBUG true both are true and it is 3. Java rejects reading a static by simple name
     * before its declaration, so this must stay below the two flags.
     */
    private static int _TESTFLAGS_INDEX = ((!DEBUGGING_USE_TEST_SERVER && !DEBUGGING_INCLUDE_DEBUG_PACKS) ? 0 :
        ((!DEBUGGING_USE_TEST_SERVER && DEBUGGING_INCLUDE_DEBUG_PACKS) ? 1 :
        ((DEBUGGING_USE_TEST_SERVER && !DEBUGGING_INCLUDE_DEBUG_PACKS) ? 2 :
        ((DEBUGGING_USE_TEST_SERVER && DEBUGGING_INCLUDE_DEBUG_PACKS) ? 3 : -1))));
    
    // 将逻辑类别命名为0~3，分别对应：0无debug服务器无测试包；1无debug服务器有测试包；2有debug服务器无测试包；3有debug服务器有测试包。
    
    // 调试期间是否加入debugTesting的包？
    public static boolean DEBUGGING_USING_TESTTING_PACKS = DEBUG;
    
    // 是否显示导航栏
    public static boolean DEBUGGING_SHOW_NAVIGATOR_BAR = DEBUG;
    // 是否禁止 splash 与欢迎画面的逻辑
    public static boolean DEBUGGING_DISABLE_SPLASH = false;
    // 禁用自动删除旧Packs?
    public static boolean DEBUGGING_DISABLE_AUTO_DELETE_OLD_PACKS = false;
    
    // 禁用自动删除网页缓存？
    public static boolean DEBUGGING_DISABLE_AUTO_DELETE_WEB_CACHE = false;
    // 总是重新初始化数据？
    public static boolean DEBUGGING_ALWAYS_REINIT_DATA = false;
    // 禁用 PackUpdater 逻辑（阻止自动下载）？
    public static boolean DEBUGGING_DISABLE_PACK_UPDATER = false;
    // 禁用 PackUpdater 的自动检查逻辑？
    public static boolean DEBUGGING_DISABLE_PACK_UPDATER_AUTO_CHECK = false;
    
    // 该选项会将 LamMainActivity 的默认打开 app url 替换为 DEBUGGING_LAM_ACTIVITY_DEFAULT_APP_URL
    public static boolean DEBUGGING_LAM_ACTIVITY_MAIN_ACTION_AS_OPEN_APP = DEBUG;
    public static String DEBUGGING_LAM_ACTIVITY_DEFAULT_APP_URL = DEBUG ?
        "file:///lam_app/help.m.example/help" : null;
    
    // 是否禁用"即便低版本，也重启一次宿主app"的功能？
    public static boolean DEBUGGING_DISABLE_RELOAD_APP_WHEN_UPDATED_FROM_INVALID_VERSION = false;
    
    // 是否可能全部只跑在主进程中
    public static boolean DEBUGGING_MAYBE_ALL_IN_MAIN_PROCESS_ONLY = DEBUG;
    // 允许在任何网络下载新的包！
    public static boolean DEBUGGING_ALLOW_DOWNLOADING_ON_ANY_NET = DEBUG;
    // 当 TRY_DOWNLOAD_GPL_WITH_DEFAULT_CAT_WHEN_MISSED 时，如果用 
    // MY_PACK_CAT 失败的话，再用 DEFAULT_PACK_CAT 尝试下载 GPL
    public static boolean TRY_DOWNLOAD_GPL_WITH_DEFAULT_CAT_WHEN_MISSED = false;

    public static boolean ENABLE_APPS_CONTENT_OBSERVER_NOTIFIER = true;

    public static String MY_HOST_VERSION = "1.0";

    public static String MY_EVENT_REPORTER_AID = "YOUR_EVENT_REPORTER_AID";
    public static String MY_EVENT_REPORTER_URL = "http://log.example/log";
    public static String MY_EVENT_REPORTER_DATA_VER = "1.0";
    public static EventReporter.EventReportPolicy MY_EVENT_REPORTER_POLICY = EventReporter.EventReportPolicy.REPORT_HEADERS_WHEN_NON_WIFI;
    
    ////////// 用于后台独立进程的名称 ///////////
    public static String SUB_PACK_UPDATER_PROC_NAME_SUFFIX = "lam_pack_updater";
    public static String SUB_LITE_PUSH_PROC_NAME_SUFFIX = "lam_lite_push";


    ////////// 用于线程的名称 ///////////
    public static String INIT_PHASE2_THREAD_NAME = "init phase2 thread";
    public static String BKGND_HANDLER_THREAD_NAME = "bkgnd handler thread";


    ////////// 有关主 app 与其主 service 的配置 ///////////
    public static final Uri MAIN_PROVIDER_APPS_CONTENT_URI = Uri.parse(
            ContentResolver.SCHEME_CONTENT
            + "://"
            + LamConst.MAIN_PROVIDER_AUTHORITY
            + "/" + LamConst.MAIN_PROVIDER_APPS_PATH);
    /**
     * The first column spells out the same "app_url" literal as MAIN_PROVIDER_APP_URL_COLUMN_NAME
     * instead of referring to it.
     */
    public static final String[] MAIN_PROVIDER_APPS_COLUMN_NAMES = new String[] {
        "app_url", "app_ver", "app_label", "icon_file_url"
    };


    public static String MAIN_ACTIVITY_CLASSNAME = "com.syvaria.lam.LamMainActivity";
    /**
     * Component names are plain strings, so renaming or moving a class is not caught by the
     * compiler; LamLitePushReceiver uses this one to address its forwarded push intent.
     */
    public static String MAIN_SERVICE_CLASSNAME = "com.syvaria.lam.LamMainService";
    public static String PACK_UPDATER_SERVICE_CLASSNAME = "com.syvaria.lam.pack_updater_proc.LamPackUpdaterService";
    public static String LITE_PUSH_RECEIVER_CLASSNAME = "com.syvaria.lam.lite_push_proc.LamLitePushReceiver";

    ///////////// 后台更新 App 包行为 ///////////////
    private static long _THE_PACK_UPDATER_AUTO_CHECK_PERIOD_FOR_DEBUG = 1000L;   // 做为Debug版本时
    /**
     * All periods here are in milliseconds: with DEBUG false the first start delay is 20000, or 20
     * seconds, and with DEBUG true it is 1000.
     */
    public static long MAIN_START_PACK_UPDATER_FIRST_DELAY = (!DEBUG ? 20000L : _THE_PACK_UPDATER_AUTO_CHECK_PERIOD_FOR_DEBUG);
    /**
     * 4 * 3600000 is 14,400,000 ms, four hours, regardless of DEBUG.
     */
    public static long MAIN_KEEP_PACK_UPDATER_PERIOD = 4 * 3600000L;
    
    // 默认8时，做为非Debug版本时
    public static long THE_PACK_UPDATER_AUTO_CHECK_PERIOD = (!DEBUG ? 8 * 3600000L : _THE_PACK_UPDATER_AUTO_CHECK_PERIOD_FOR_DEBUG);
    /**
     * 20 * 60000 is 1,200,000 ms, a 20-minute period used after an HTTP failure instead of the
     * eight-hour one, shortened to 1000 in debug like the others.
     */
    public static long THE_PACK_UPDATER_AUTO_CHECK_PERIOD_ON_HTTP_FAIL = (!DEBUG ? 20 * 60000L : _THE_PACK_UPDATER_AUTO_CHECK_PERIOD_FOR_DEBUG);
    /**
     * Same 20-minute and 1000 ms debug values as the HTTP failure period.
     */
    public static long THE_PACK_UPDATER_AUTO_CHECK_PERIOD_ON_INVALID_NET = (!DEBUG ? 20 * 60000L : _THE_PACK_UPDATER_AUTO_CHECK_PERIOD_FOR_DEBUG);


    public static long MAX_SPLASH_DURATION = 12000L;



    ////////////////////////////////////
    ///////////// 有关 Plugin 的配置 ///////////////
    
    private static String[] _ALL_CLOUD_GPL_URL_FORMATTER_ARRAY = new String[] {
        "http://plugin.example/repo/gpl.r.%s.json",
        "http://plugin.example/repo/gpl.d.%s.json",
        "http://plugin-demo.example:8181/repo/gpl.r.%s.json",
        "http://plugin-demo.example:8181/repo/gpl.d.%s.json",
    };
    
    // 如：repo/gpl.r.%s.json  /  repo/gpl.d.%s.json
    public static String CLOUD_GPL_URL_FORMATTER = _ALL_CLOUD_GPL_URL_FORMATTER_ARRAY[_TESTFLAGS_INDEX];

    // The pack server's base address (scheme, host, port) is a setting: PREF_PACK_SERVER_URL in the
    // shared preferences PACK_SERVER_PREF_FILE; when it is set it replaces that of the URL above.
    public static String PACK_SERVER_PREF_FILE = "lam_config";
    public static String PREF_PACK_SERVER_URL = "PREF_PACK_SERVER_URL";

    public static String makeCloudGplUrl(Context context, String cat) {
        String url = String.format(CLOUD_GPL_URL_FORMATTER, cat);
        // A missing preference yields null, which TextUtils.isEmpty treats like an empty value,
        // keeping the formatted URL as is.
        String base = context.getSharedPreferences(PACK_SERVER_PREF_FILE, Context.MODE_PRIVATE).getString(PREF_PACK_SERVER_URL, null);
        return TextUtils.isEmpty(base) ? url : base.replaceAll("/+$", "") + Uri.parse(url).getPath();
    }
    
    
    // 该值也是存放软件包数据和相关信息的目录名
    private static String[] _ALL_TOP_DIRTAG_ARRAY = new String[] {
        "lam",            // 常规版
        "lam_d",          // 打 debug 更新网址包的版本
        "lam_t",          // 一般测试版
        "lam_td",         // 打 debug 的测试版
    };
    
    /**
     * Chosen by the same index, so the data directory, both database names and the pack list URL
     * switch together: index 0 gives lam and index 3 gives lam_td.
     */
    public static String TOP_DIRTAG = _ALL_TOP_DIRTAG_ARRAY[_TESTFLAGS_INDEX];
    public static String USE_PACKS_PARENT_DIRNAME = "packss";
    public static String NEW_PACKS_DIRNAME = "packs.new";          // 已经全部处理好，但未swap入用的包
    public static String DEX_OUTPUT_DIRNAME = "dexout";
    public static String UP_KNOWN_PACKS_DIRNAME = "packs.known";   // 在 updater 中的已收到 gpl，但尚未 ready
    public static String UP_READY_PACKS_DIRNAME = "packs.ready";
    public static String UP_DOWNLOADING_ZIPPACKS_DIRNAME = "zippacks.dl";
    public static String UP_LAST_GPL_FILENAME = "last_gpl";        // 用 updater 最后一次收到的 gpl json文件暂存
    public static String UP_TEMP_UNZIPPING_PACKS_DIRNAME = "packs.unzipping";
    public static String DELETING_FILEEXT = ".del~";
    public static String SWAPPING_FILEEXT = ".swap~";    
    public static String INITED_FILENAME = "inited";
    public static String GPL_FILENAME = "GPL";        // 在可用 Packs 目录下为其自身的gpl，在新包初始化过程中临时存放下载的gpl
    public static String DUP_GPL_FILEEXT = ".dup";
    public static String USE_PACKS_DIRNAME_BASE = "packs.";
    public static String PACK_MANIF_FILENAME = "META-INF";
    public static String PACK_JAR_FILENAME = "dex.jar";
    public static String PACK_LIB_FILENAME = "lib";
    public static String ZIPPACK_FILEEXT = ".pack";
    public static String STD_PACK_JAR_FILEEXT = ".dex.jar";
    
    public static String PACK_NAME_SPLITTER = "_";

    public static int JSON_INDENT_SPACES = 2;
    
    private static String[] _ALL_MAIN_DB_NAME_ARRAY = new String[] {
        "lam_main.db",            // 常规版
        "lam_main_d.db",          // 打 debug 更新网址包的版本
        "lam_main_t.db",          // 一般测试版
        "lam_main_td.db",         // 打 debug 的测试版
    };
    
    /**
     * Index 0 gives lam_main.db and index 3 gives lam_main_td.db, so each build variant uses a
     * distinct database file.
     */
    public static String MAIN_DB_NAME = _ALL_MAIN_DB_NAME_ARRAY[_TESTFLAGS_INDEX];

    private static String[] _ALL_PACK_UPDATER_DB_NAME_ARRAY = new String[] {
        "lam_pack_updater.db",            // 常规版
        "lam_pack_updater_d.db",          // 打 debug 更新网址包的版本
        "lam_pack_updater_t.db",          // 一般测试版
        "lam_pack_updater_td.db",         // 打 debug 的测试版
    };
    
    /**
     * Follows the same index as MAIN_DB_NAME, e.g. lam_pack_updater.db for index 0.
     */
    public static String PACK_UPDATER_DB_NAME = _ALL_PACK_UPDATER_DB_NAME_ARRAY[_TESTFLAGS_INDEX];

    public static String LAM_APP_URL_LEADER = "file:///lam_app/";            // 完整应为： file:///lam_app/{organ}/{name}/…
    public static String LAM_SYS_URL_LEADER = "file:///lam_sys/";            // 完整应为： file:///lam_sys/…
    public static String LAM_FILE_URL_LEADER = "file:///lam_file/";          // 其他路径内容


    public static String ASSET_INIT_PACKS_DIRNAME = "lam/packs.init/";    // 尾缀的/ 不可少
    public static String ASSET_SYS_PAGE_REAL_URLBASE = "file:///android_asset/lam/syspg/";
    public static String SYS_OPEN_APP_FAILED_URL = LAM_SYS_URL_LEADER + "open_app_failed.html";
    public static String SYS_OPEN_APP_INCOMPATIBLE_URL = LAM_SYS_URL_LEADER + "open_app_incompatible.html";
    public static String SYS_RELOAD_APP_FAILED_URL = LAM_SYS_URL_LEADER + "reload_app_failed.html";
    public static String SYS_START_URL = LAM_SYS_URL_LEADER + "start.html";
    public static String SYS_QUIT_APP_DONE_URL = LAM_SYS_URL_LEADER + "quit_app_done.html";
    public static String SYS_INITING_SPLASH_URL = LAM_SYS_URL_LEADER + "initing_splash.html";
    public static String SYS_OPENING_APP_SPLASH_URL = LAM_SYS_URL_LEADER + "opening_app_splash.html";
    public static String SYS_RELOADING_APP_SPLASH_URL = LAM_SYS_URL_LEADER + "reloading_app_splash.html";
    public static String SYS_GENERAL_WAITING_SPLASH_URL = LAM_SYS_URL_LEADER + "general_waiting_splash.html";


    public static String BLACK_PACK_ORGANIZATION = "do.not.use.me";

    // "|" 用于分隔多个分类名称
    public static String PACK_CAT_SPLITTER = "|";

    // "default" 所有约定为默认分类的分类名
    public static String DEFAULT_PACK_CAT = "default";

    // 本apk所用的分类
    public static String MY_PACK_CAT = DEFAULT_PACK_CAT;


    //// 用于从推送消息json中判定其意义的 ////
    
    // 有新的包？
    public static String PUSHJSON_CMD_HAS_NEW_PACKS = "has_new_packs";
    // （直接在 PUSH MSG 中携带）新版 GPL 的版本
    public static String PUSHJSON_EXTRA_NEW_GPL_VERSION = "new_gpl_version";

    
    
    ///////////////////////////////////////
    //////////// Action-intent //////////////
    /////////////////////////////////////////
    
    //////// 供外部app使用的action

    // 发 intent 到本app要求其打开特定url的应用界面
    public static String LAM_MAIN_ACTIVITY_ACTION_OPEN_APP = "com.syvaria.lam.action.OPEN_APP";
    // 必须是完整的应用层路径，即以 file:///lam_app/ 作为为前缀
    public static String LAM_MAIN_ACTIVITY_EXTRA_APP_URL = "com.syvaria.lam.app_url";
    
    // 发 intent 到本app要求启动本 app 全局。调用的 intent 应设置 classname 为 MAIN_SERVICE_CLASSNAME
    public static String LAM_APP_SERVICE_ACTION_STARTUP_LAM = "com.syvaria.lam.service.action.STARTUP";


    //////// 内部用的 action

    // 通知主service：新的app包资料已准入本app使用
    public static String INTERNAL_WORK_ACTION_ON_DL_PACKS_READY = "com.syvaria.lam.work.action.internal.ON_DL_PACKS_READY";
    // 通知主service，收到了推送消息
    public static String INTERNAL_WORK_ACTION_ON_RECV_PUSH_MSG = "com.syvaria.lam.work.action.internal.ON_RECV_PUSH_MSG";
    /**
     * LamLitePushReceiver sends the raw push_msg text under this key together with
     * INTERNAL_WORK_ACTION_ON_RECV_PUSH_MSG.
     */
    public static String INTERNAL_WORK_EXTRA_PUSH_MSG = "com.syvaria.lam.push_msg";



    public static String INTERNAL_PACK_UPDATER_ACTION_KEEP_ALIVE = "com.syvaria.lam.pack_updater.action.internal.KEEP_ALIVE";
    // 尽量触摸激活（如创建）本进程
    public static String INTERNAL_PACK_UPDATER_ACTION_TOUCH  = "com.syvaria.lam.pack_updater.action.internal.TOUCH";
        
    
}
