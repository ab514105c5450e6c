/*
 * Replays the whole push path by hand. The package manager resolves a push intent to the receiver
 * that subscribes to it. That receiver is then run, and the main-service intent it starts is taken
 * from the recorded started services. The main service is built with that intent, and the test
 * checks whether a touch intent for the pack updater was started. Robolectric only records service
 * starts, so each hop between components is driven explicitly by the test.
 */
package com.syvaria.lam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.syvaria.lam.comp.LamEnv;
import com.syvaria.lam.model.LamConst;
import com.syvaria.testing.Await;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A push of "has new packs" wakes the pack updater, unless the packs in use are as new. */
@RunWith(RobolectricTestRunner.class)
public class LamLitePushReceiverTest {

    /**
     * Builds a has_new_packs message carrying the given GPL version. The tests expect "2.0" to
     * wake the updater and "1.0" not to.
     */
    private static boolean pushWakesTheUpdater(String gplVersion) throws Exception {
        return pushMsgWakesTheUpdater("{\"cmd\":\"has_new_packs\",\"new_gpl_version\":\"" + gplVersion + "\"}");
    }

    private static boolean pushMsgWakesTheUpdater(String pushMsg) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Delivery waits until LamEnv reports phase 2 as initialised.
        Await.onMainLooper(LamEnv::isPhase2Inited);
        // The push center finds its subscribers by action and type, then hands each its message.
        Intent push = new Intent("com.syvaria.pushcenter.ACTION_PUSH_MSG").setType("com.syvaria.pushcenter/lam")
                .putExtra("push_msg", pushMsg);
        // The first matching receiver is used. If the manifest declares none, get(0) throws before
        // any assertion runs.
        ResolveInfo subscriber = app.getPackageManager().queryBroadcastReceivers(push, PackageManager.GET_META_DATA).get(0);
        assertEquals("lam", subscriber.activityInfo.metaData.getString("sub_type"));
        ((BroadcastReceiver) Class.forName(subscriber.activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(app, push);
        Intent work = new Intent(LamConst.INTERNAL_WORK_ACTION_ON_RECV_PUSH_MSG).setClassName(app, LamConst.MAIN_SERVICE_CLASSNAME);
        // filterEquals compares action, component and the other filter fields but not extras, so
        // any start of the main service with this action matches.
        Await.onMainLooper(() -> shadowOf(app).getAllStartedServices().stream().anyMatch(work::filterEquals));
        Intent received = shadowOf(app).getAllStartedServices().stream().filter(work::filterEquals).findFirst().get();
        // startCommand(0, 1) delivers the intent with no flags and start id 1.
        Robolectric.buildService(LamMainService.class, received).create().startCommand(0, 1);
        Intent touch = new Intent(LamConst.INTERNAL_PACK_UPDATER_ACTION_TOUCH).setClassName(app, LamConst.PACK_UPDATER_SERVICE_CLASSNAME);
        // The main service handles the message on its background thread: a marker posted after it runs after it.
        boolean[] done = new boolean[1];
        LamEnv.bkgndHandler.post(() -> done[0] = true);
        Await.onMainLooper(() -> done[0]);
        // Only the recorded starts are checked. The pack updater is not run here.
        return shadowOf(app).getAllStartedServices().stream().anyMatch(touch::filterEquals);
    }

    @Test
    public void aNewerGplWakesThePackUpdater() throws Exception {
        assertTrue(pushWakesTheUpdater("2.0"));
    }

    @Test
    public void theGplInUseDoesNot() throws Exception {
        assertFalse(pushWakesTheUpdater("1.0"));
    }

    @Test
    public void aPushWithoutAGplVersionWakesThePackUpdater() throws Exception {
        assertTrue(pushMsgWakesTheUpdater("{\"cmd\":\"has_new_packs\"}"));
    }
}
