/*
 * Checks the application that Robolectric creates from the manifest: what its start leaves in
 * place in the main process, and that its work threads skip a task removed before it ran. The
 * second test first fills the workers with blocked tasks, then queues a task and removes it. It
 * then frees the workers and drains the core executor before the check.
 */
package com.syvaria.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.syvaria.common.AppEnv;
import com.syvaria.common.platform.Plaforms;
import com.syvaria.common.sdk.oem.OemManager;
import com.syvaria.common.sdk.oem.OemType;
import com.syvaria.family.jni.JniT9MatchingSource;
import com.syvaria.home.biz.LauncherModel;
import com.syvaria.home.foundation.AppFinder;
import com.syvaria.home.foundation.AppManager;
import com.syvaria.home.foundation.lightapp.LightAppManager;
import com.syvaria.home.launcher.ResConfig;
import com.syvaria.home.launcher.services.LauncherService;
import com.syvaria.testing.WorkLoopers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyvariaApplicationTest {

    // The manifest's application starts in the main process: platform, preset, native library,
    // the home model's singletons and the launcher service.
    @Test
    public void mainProcessStartPreparesTheHome() {
        SyvariaApplication app = (SyvariaApplication) RuntimeEnvironment.getApplication();

        // getInstance returns the very object Robolectric created.
        assertSame(app, SyvariaApplication.getInstance());
        assertNotNull(Plaforms.getCurPlatformType());
        assertEquals(OemType.GENERAL, OemManager.getInstance().getOemType());
        assertTrue("the GENERAL preset is picked", BuildInfo.ENABLE_WELCOME);
        // The home grid is 2 cells wide and 3 high.
        assertEquals(2, ResConfig.getCellCountX());
        assertEquals(3, ResConfig.getCellCountY());
        assertNotNull(AppManager.getInstance());
        assertNotNull(AppFinder.getInstance());
        assertNotNull(LightAppManager.getInstance());
        assertNotNull(LauncherModel.getInstance());
        // The pinyin sort key shows that the native matching library was loaded and answers.
        assertEquals("zhangsan", JniT9MatchingSource.getOnlyPinyinSortKeyOfHanziString("张三"));
        List<String> services = new ArrayList<String>();
        // Component names are collected as strings so that a failure message lists every started
        // service.
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            services.add(String.valueOf(started.getComponent()));
        }
        assertTrue(services.toString(), services.contains(
                new android.content.ComponentName(app, LauncherService.class).toString()));
    }

    // Work taken back while every worker is still busy does not run.
    @Test
    public void workTakenBackDoesNotRun() throws Exception {
        SyvariaApplication app = (SyvariaApplication) RuntimeEnvironment.getApplication();
        // busy reaches zero only when three tasks are running at once, since each one blocks on
        // free after counting down; with fewer workers the await below would time out.
        final CountDownLatch busy = new CountDownLatch(3);
        final CountDownLatch free = new CountDownLatch(1);
        for (int i = 0; i < 3; i++) {
            app.runOnWorkThread(() -> {
                busy.countDown();
                try {
                    free.await();
                } catch (InterruptedException e) {
                    // The interrupt flag is set again so it is not lost.
                    Thread.currentThread().interrupt();
                }
            });
        }
        // All three workers are held now, so any new task has to wait in the queue.
        assertTrue(busy.await(10, TimeUnit.SECONDS));
        final AtomicBoolean ran = new AtomicBoolean();
        Runnable task = () -> ran.set(true);

        // With a delay of 0 the task is queued but cannot start, since no worker is free.
        app.runOnWorkThread(task, 0);
        // Removal happens while the task is still waiting in the queue.
        app.removeFromWorkThread(task);
        free.countDown();
        // Draining after freeing the workers gives a still-queued task its chance to run before
        // the assertion.
        WorkLoopers.drain(AppEnv.coreExecutor);

        assertFalse(ran.get());
    }
}
