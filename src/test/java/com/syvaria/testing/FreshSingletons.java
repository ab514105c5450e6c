/*
 * A Robolectric lifecycle plugin that runs the same three steps before each application start. It
 * shuts down the program's shared core executor, writes null or false into each static field in
 * SINGLETONS, and, once the application class's getInstance gives an instance, also resets the
 * fields in APPLICATION_SINGLETONS. Each entry is a fully qualified class name and a declared
 * field name joined by '#'. Any lookup that fails becomes an IllegalStateException, so an entry
 * naming a missing class or field stops the setup.
 */
package com.syvaria.testing;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Robolectric builds a new application for every test but keeps the static fields of the
 * program's classes. Before each application start this drops the singletons that hold the last
 * test's context, and resets the static flags that a new process would start without, so that
 * every test starts the program afresh.
 */
public class FreshSingletons implements TestEnvironmentLifecyclePlugin {

    /**
     * Every entry must name an existing class and declared field or setup throws; a listed field
     * that is not static is skipped.
     */
    private static final String[] SINGLETONS = {
        "com.syvaria.home.foundation.ProcessManager#sInstance",
        "com.syvaria.home.biz.LauncherModel#sInstance",
        "com.syvaria.home.biz.LauncherBiz#sInstance",
        "com.syvaria.home.biz.SettingBiz#sInstance",
        "com.syvaria.home.launcher.LauncherConfig#sInstance",
        "com.syvaria.home.foundation.AppManager#sInstance",
        "com.syvaria.home.foundation.AppFinder#sInstance",
        "com.syvaria.home.foundation.LauncherNoticier#sInstance",
        "com.syvaria.home.foundation.ContactBgManager#sInstance",
        "com.syvaria.home.foundation.SimCardImporter#sInstance",
        "com.syvaria.home.foundation.UpdaterModel#sInstance",
        "com.syvaria.common.updater.AppUpdater#sInstance",
        "com.syvaria.common.updater.AppUpdatePreferences#sInstance",
        "com.syvaria.common.foundation.tts.TTSManager#instance",
        "com.syvaria.common.foundation.tts.aisound.AiSound#sInstance",
        "com.syvaria.home.foundation.lightapp.LightAppManager#sInstance",
        "com.syvaria.contact.biz.ContactBiz#sInstance",
        "com.syvaria.contact.biz.CallBiz#sInstance",
        "com.syvaria.contact.biz.XmsBiz#ms_instance",
        "com.syvaria.library.statistics.EventReporter#sInstance",
        "com.syvaria.library.tools.net.NetworkCenter#sInstance",
        "com.syvaria.container.miui.MiuiIntercepter#sInst",
        "com.syvaria.account.service.manager.SyvariaUCManager#msInstance",
        "com.syvaria.account.service.dao.SyvariaUCUserDao#msInstance",
        "com.syvaria.home.biz.MessageCenterBiz#sInstance",
        "com.syvaria.phone.FreeCallManager#sInstance",
        "com.syvaria.home.launcher.ScreenLocker#instance",
        "com.syvaria.home.launcher.ScreenLocker#sLastAction",
        "com.syvaria.home.launcher.Launcher#mIsFromBackUp",
        "com.syvaria.home.launcher.Launcher#_instanceLauncher",
        "com.syvaria.home.foundation.IncomeCoverManager#sInstance",
        "com.syvaria.home.foundation.SyvariaYellowPageManager#sInstance",
        "com.syvaria.home.launcher.receiver.PhoneStatusReceiver#sHasPhoneRinging",
        "com.syvaria.message.center.AppEnv#app",
        "com.syvaria.message.center.AppEnv#a",
        "com.syvaria.message.center.AppEnv#instance",
        "com.syvaria.message.center.BuildInfo#APP_PACKAGE_NAME",
        "com.syvaria.message.center.db.ProviderModel#MESSAGE_AUTHORIY",
        "com.syvaria.message.center.db.MsgDbBiz#sInstance",
        "com.syvaria.message.center.db.MsgDbBiz#mDBHelper",
        "com.syvaria.global.tts.TTSManager#sInstance",
        "com.syvaria.push.MessageCenter#_instance",
        "com.syvaria.push.MessageCenterCore#_instance",
        "com.syvaria.push.util.HttpUtil#_instance",
        "com.syvaria.pushcenter.biz.PushMsgBiz#mInstance",
        "com.syvaria.pushcenter.biz.PushAppBiz#mInstance",
        "com.syvaria.pushcenter.biz.DigestMsgBiz#mInstance",
        "com.syvaria.pushcenter.monitor.PushServiceStateMonitor#mMonitorHandler",
        "com.igexin.sdk.PushManager#sInstance",
        "com.syvaria.mms.transaction.SmsStatusMonitor#_instance",
        "com.syvaria.lam.comp.LamEnv#_initPhase1Done",
        "com.syvaria.lam.comp.LamEnv#_initPhase2Done",
        "com.syvaria.lam.comp.LamEnv#_initPhase2Doing",
        "com.syvaria.lam.comp.LamEnv#_initPhase2HandlerThread",
        "com.syvaria.lam.comp.LamMainDb#msInstance",
        "com.syvaria.lam.comp.LamPackManager#msInstance",
        "com.syvaria.lam.comp.LamPackUpdaterProxy#msInstance",
        "com.syvaria.lam.comp.LamAppsContentObserverNotifier#msInstance",
        "com.syvaria.lam.pack_updater_proc.comp.LamPackUpdater#msInstance",
        "com.syvaria.lam.pack_updater_proc.comp.LamPackUpdaterDb#msInstance",
        "com.syvaria.lam.pack_updater_proc.comp.LamPackUpdaterEventSender#msInstance",
        "com.syvaria.webengine.cache.WebCacheManager#sInstance",
        "com.syvaria.webengine.cache.AssetCacheManager#sInstance",
        "com.syvaria.home.foundation.WeatherAdapter#sInstance",
        "com.syvaria.library.log.JLogger#sAppTag",
        "com.syvaria.library.log.JLogger#sKeepDebug",
    };

    /**
     * Singletons whose classes read the started application as they are initialised: until an
     * application has started in this sandbox they hold nothing, and touching them would fail.
     */
    private static final String[] APPLICATION_SINGLETONS = {
        "com.syvaria.mms.transaction.SmsReceiver#ms_instance",
        "com.syvaria.mms.transaction.SmsReceiver#mLastMsg",
        "com.syvaria.mms.transaction.MmsReceiver#ms_instance",
        "com.syvaria.contact.biz.util.SmsApi#ms_instance",
    };

    @Override
    public void onSetupApplicationState() {
        // The program's classes are looked up through the loader of this plugin class, so the
        // fields reset belong to the classes that this loader gives.
        ClassLoader loader = getClass().getClassLoader();
        // The executor ends first, so no queued task can fill a singleton again after it has been
        // cleared.
        endLastWorkThreads(loader);
        reset(loader, SINGLETONS);
        try {
            // This class is initialised here and getInstance is called without a receiver. In a
            // sandbox's first test it gives null, so that list is left alone.
            if (Class.forName("com.syvaria.home.SyvariaApplication", true, loader).getMethod("getInstance")
                    .invoke(null) != null) {
                reset(loader, APPLICATION_SINGLETONS);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void reset(ClassLoader loader, String[] singletons) {
        for (String entry : singletons) {
            String[] parts = entry.split("#");
            try {
                // Loading with initialize false finds the field without running the class's static
                // initialiser.
                Field field = Class.forName(parts[0], false, loader).getDeclaredField(parts[1]);
                if (Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    // A boolean field gets false and any other field gets null.
                    field.set(null, field.getType() == boolean.class ? (Object) false : null);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The last test's work threads may still run its queued work, which would take up the singletons of the new
     * start with the last test's application: they end here, as a process's threads end with it.
     */
    private static void endLastWorkThreads(ClassLoader loader) {
        try {
            // getField finds only a public field; if the value is null or not an ExecutorService,
            // nothing is shut down.
            Object executor = Class.forName("com.syvaria.common.AppEnv", false, loader).getField("coreExecutor").get(null);
            if (executor instanceof ExecutorService) {
                ((ExecutorService) executor).shutdownNow();
                ((ExecutorService) executor).awaitTermination(10, TimeUnit.SECONDS);
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            // An interrupt during the wait also becomes an IllegalStateException and fails the
            // setup.
            throw new IllegalStateException(e);
        }
    }
}
