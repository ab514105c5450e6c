package com.syvaria.home.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.pm.ProviderInfo;

import com.syvaria.message.center.AppEnv;
import com.syvaria.message.center.db.ProviderModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageCenterBizTest {

    // The launcher's process runs no MessageApp, yet it asks for the unread count under the
    // authority of the message center's provider in :msgcenter.
    @Test
    public void launcherProcessAsksTheMessageCenterProvider() {
        Application app = RuntimeEnvironment.getApplication();
        assertNull(AppEnv.app);

        ProviderInfo provider = app.getPackageManager().resolveContentProvider(ProviderModel.getMessageAuthority(), 0);

        assertEquals(app.getPackageName() + ":msgcenter", provider.processName);
    }
}
