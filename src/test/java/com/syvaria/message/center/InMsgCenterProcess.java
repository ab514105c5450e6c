package com.syvaria.message.center;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.syvaria.message.cache.TaskCacheMgr;
import com.syvaria.testing.WorkLoopers;

import java.lang.reflect.Field;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Tests of the message center run in its process, :msgcenter, where ProcessManager starts
 * MessageApp (through the start runner's process name, see Start.ProcessName).
 */
public abstract class InMsgCenterProcess {
    protected Application app;

    @BeforeClass
    public static void inMsgCenterProcess() {
        System.setProperty("start.process", ":msgcenter");
    }

    @AfterClass
    public static void backToTheMainProcess() {
        System.clearProperty("start.process");
    }

    @Before
    public void setUpMsgCenter() {
        app = RuntimeEnvironment.getApplication();
        // The popup's task queue is static: a new process starts with it empty.
        while (TaskCacheMgr.getTopTask() != null) {
            TaskCacheMgr.getNewTask(null);
        }
    }

    /** Creates the service that MessageApp started, as Android does. */
    protected void startDaemonService() {
        ComponentName daemon = new ComponentName(app, DaemonService.class);
        Intent started = null;
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (daemon.equals(intent.getComponent())) {
                started = intent;
            }
        }
        assertNotNull("MessageApp starts DaemonService", started);
        Robolectric.buildService(DaemonService.class, started).create().startCommand(0, 1);
    }

    /** Delivers what the main looper holds, then waits until MessageApp's work threads are idle. */
    protected static void awaitWorkThreads() throws Exception {
        Field field = MessageApp.class.getDeclaredField("mExecutorPool");
        field.setAccessible(true);
        ScheduledThreadPoolExecutor pool = (ScheduledThreadPoolExecutor) field.get(AppEnv.app);
        shadowOf(Looper.getMainLooper()).idle();
        WorkLoopers.drain(pool);
    }

    protected static MessageCenterUtil.Message message(String pkgName, String uuid, String desc) {
        MessageCenterUtil.Message msg = new MessageCenterUtil.Message();
        msg.pkgName = pkgName;
        msg.title = "Weather";
        msg.desc = desc;
        msg.ttsContent = desc;
        msg.dialogBtnType = MessageCenterUtil.SHOWTYPE.TYPE_CLOSE_REPLY;
        msg.isShowInList = true;
        msg.isShowDialogIfAppAliving = true;
        msg.date = System.currentTimeMillis();
        msg.uuid = uuid;
        return msg;
    }
}
