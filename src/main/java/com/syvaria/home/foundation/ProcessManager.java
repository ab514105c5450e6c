/*
 * Chooses, for the current process, one plugin Application class by matching the process name
 * against a table of process-name suffixes, creates an instance of it by reflection, and forwards
 * lifecycle calls to that instance. prepare builds the singleton once: the constructor resolves
 * the process name by pid, then init picks the class, loads it and instantiates it.
 * onPluginAppAttachBaseContext and onPluginAppCreate look up the matching method on the plugin
 * class and invoke it on the instance. Both do nothing when no suffix matched or when loading or
 * construction failed.
 */
package com.syvaria.home.foundation;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ProcessManager {

	private final static String PUSHCENTER_APP_NAME = "com.syvaria.pushcenter.PushCenterApplication";
	private final static String PUSHCENTER_PROC_NAME = ":pushcenter";
	private final static String MSGCENTER_APP_NAME = "com.syvaria.message.center.MessageApp";
	private final static String MSGCENTER_PROC_NAME = ":msgcenter";
	private final static String WEATHER_APP_NAME = "com.syvaria.weather.WeatherApp";
	private final static String WEATHER_PROC_NAME = ":weather";
	private final static String STORE_APP_NAME = "com.syvaria.store.StoreApplication";
	private final static String STORE_PROC_NAME = ":store";
	private final static String GALLERY_APP_NAME = "com.syvaria.gallery.MyApp";
	private final static String GALLERY_PROC_NAME = ":gallery";
	private final static String ACCOUNT_APP_NAME = "com.syvaria.account.MyApp";
	private final static String ACCOUNT_PROC_NAME = ":account";
	private final static String FAMILYGALLERY_APP_NAME = "com.syvaria.familygallery.ec.FamilyAlbumApplication";
	private final static String FAMILYGALLERY_PROC_NAME = ":familygallery";
	private final static String KNOWLEDGE_APP_NAME = "com.syvaria.knowledge.KnowledgeApp";
	private final static String KNOWLEDGE_PROC_NAME = ":knowledge";


	/**
	 * Keys are process-name suffixes and values are fully qualified Application class names; init
	 * matches them with contains, so a key must not be a substring of another process's name.
	 */
	private static Map<String, String> PLUGINS_APPS = new HashMap<String, String>();
	static {
		PLUGINS_APPS.put(WEATHER_PROC_NAME, WEATHER_APP_NAME);
		PLUGINS_APPS.put(STORE_PROC_NAME, STORE_APP_NAME);
		PLUGINS_APPS.put(GALLERY_PROC_NAME, GALLERY_APP_NAME);
		PLUGINS_APPS.put(ACCOUNT_PROC_NAME, ACCOUNT_APP_NAME);
		PLUGINS_APPS.put(FAMILYGALLERY_PROC_NAME, FAMILYGALLERY_APP_NAME);
		PLUGINS_APPS.put(KNOWLEDGE_PROC_NAME, KNOWLEDGE_APP_NAME);
		PLUGINS_APPS.put(PUSHCENTER_PROC_NAME, PUSHCENTER_APP_NAME);
		PLUGINS_APPS.put(MSGCENTER_PROC_NAME, MSGCENTER_APP_NAME);
	}


	private static Object sInstanceLocker = new Object();
	private static ProcessManager sInstance = null;

	private Context mContext;
	private String  mCurrentProcessName;
	private Class<?>   mPluginClass;
	private Application mPluginApp;

	/**
	 * Creates the instance only on the first call; later calls, even with a different context, are
	 * ignored.
	 */
	public static void prepare(Context context) {
		if (sInstance == null) {
			synchronized (sInstanceLocker) {
				if (sInstance == null) {
					sInstance = new ProcessManager(context);
				}
			}
		}
	}

	/**
	 * Returns null until prepare has run.
	 */
	public static ProcessManager getInstance() {
		return sInstance;
	}

	private ProcessManager(Context context) {
		mContext = context;
		// The name must be resolved before init(), which matches against it. If it is null,
		// no plugin is chosen.
		mCurrentProcessName = getCurProcessName();
		init();
	}
	
	// 初始化插件配置
	private void init() {
		// Stays null when the process name is null or contains no key, which leaves both plugin
		// fields null.
		String pluginApp = null;
		Set<String> pluginsKey = PLUGINS_APPS.keySet();
		// The loop does not break, so if several keys match, the last one in HashMap iteration
		// order wins. For example, a process named "pkg:weather" contains ":weather" and selects
		// the weather class.
		for (String key : pluginsKey) {
			if (mCurrentProcessName != null && mCurrentProcessName.contains(key)) {
				pluginApp = PLUGINS_APPS.get(key);
			}
		}
		if (!TextUtils.isEmpty(pluginApp)) {
			// The class is looked up twice; mPluginClass can be set while mPluginApp is null if
			// construction fails, and the lifecycle methods require both.
			mPluginClass = getPluginAppClass(pluginApp);
			mPluginApp = newInstancePluginApp(pluginApp);
		}
	}
	
	public void onPluginAppCreate() {
		try {
			if (mPluginApp != null && mPluginClass != null) {
				// getDeclaredMethod sees only methods declared by the plugin class itself, not
				// inherited ones; a missing override throws NoSuchMethodException, which is caught
				// and printed.
				Method m = mPluginClass.getDeclaredMethod("onCreate");
				m.invoke(mPluginApp);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each call has its own try, so a failing attachBaseContext does not skip
	 * initSyvariaHomeVersion. The base context is the one given to prepare.
	 */
	public void onPluginAppAttachBaseContext() {
		if (mPluginApp != null && mPluginClass != null) {
			try {
				Method m = mPluginClass.getDeclaredMethod("attachBaseContext", Context.class);
				m.invoke(mPluginApp, mContext);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				Method m = mPluginClass.getDeclaredMethod("initSyvariaHomeVersion");
				m.invoke(mPluginApp);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns null when the class cannot be found.
	 */
	private static Class<?> getPluginAppClass(String className) {
		Class<?> wClass = null;
		try {
			wClass = Class.forName(className);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return wClass;
	}

	/**
	 * Returns null on any failure, including a missing public no-argument constructor or a class
	 * that is not an Application.
	 */
	private static Application newInstancePluginApp(String className) {
		Application app = null;
		try {
			Class<?> wClass = Class.forName(className);
			final Constructor<?> cons = wClass.getConstructor();
			app = (Application) cons.newInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return app;
	}

 	/**
 	 * Returns null when no running process has this pid or when the lookup throws, for example if
 	 * the running-process list is null.
 	 */
 	private String getCurProcessName() {
		String curProcessName = null;
		try {
			int pid = Process.myPid();
			ActivityManager mActivityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
			List<RunningAppProcessInfo> runningAppProcesses = mActivityManager.getRunningAppProcesses();
			for (RunningAppProcessInfo appProcess : runningAppProcesses) {
				if (appProcess.pid == pid) {
					curProcessName = appProcess.processName;
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return curProcessName;
	}
}
