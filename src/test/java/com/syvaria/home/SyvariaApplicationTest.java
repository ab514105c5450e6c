package com.syvaria.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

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

import java.util.ArrayList;
import java.util.List;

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

        assertSame(app, SyvariaApplication.getInstance());
        assertNotNull(Plaforms.getCurPlatformType());
        assertEquals(OemType.GENERAL, OemManager.getInstance().getOemType());
        assertTrue("the GENERAL preset is picked", BuildInfo.ENABLE_WELCOME);
        assertEquals(2, ResConfig.getCellCountX());
        assertEquals(3, ResConfig.getCellCountY());
        assertNotNull(AppManager.getInstance());
        assertNotNull(AppFinder.getInstance());
        assertNotNull(LightAppManager.getInstance());
        assertNotNull(LauncherModel.getInstance());
        assertEquals("zhangsan", JniT9MatchingSource.getOnlyPinyinSortKeyOfHanziString("张三"));
        List<String> services = new ArrayList<String>();
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            services.add(String.valueOf(started.getComponent()));
        }
        assertTrue(services.toString(), services.contains(
                new android.content.ComponentName(app, LauncherService.class).toString()));
    }
}
