/*
 * Robolectric tests of the launcher's manifest broadcast receivers, each fed a broadcast through
 * the application and then given a drained main looper. An INSTALL_SHORTCUT broadcast is expected
 * to add a shortcut to LauncherBiz's item list, stored with its target intent as a URI string. A
 * connectivity change while mobile data is connected and the mobile-internet lock is on is
 * expected to give the close-succeed toast. A finished bug report is expected to show a toast
 * naming the report file.
 */
package com.syvaria.home.launcher.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.syvaria.family.R;
import com.syvaria.home.biz.LauncherBiz;
import com.syvaria.home.biz.model.ItemInfo;
import com.syvaria.home.biz.model.LauncherShortcutInfo;
import com.syvaria.home.launcher.LauncherConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherReceiversTest {

    /**
     * Delivery to receivers runs on the main looper, so idling it here makes each receiver finish
     * before the caller asserts.
     */
    private static void send(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void installShortcutPutsTheShortcutOnTheHomeScreen() {
        // The shortcut's target is a VIEW intent bound to one package, so its URI form carries
        // that package.
        Intent target = new Intent(Intent.ACTION_VIEW).setPackage("com.example.maps");
        Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT")
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, target)
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, "Way home")
                .putExtra(Intent.EXTRA_SHORTCUT_ICON, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        send(intent);

        LauncherShortcutInfo added = null;
        // The whole item list is scanned, and the last shortcut titled "Way home" wins.
        // Non-shortcut items are skipped.
        for (ItemInfo item : LauncherBiz.getInstance().getAllItemInfoList()) {
            if (item instanceof LauncherShortcutInfo && "Way home".equals(((LauncherShortcutInfo) item).title)) {
                added = (LauncherShortcutInfo) item;
            }
        }
        assertTrue(added != null);
        // The stored intent is compared as the string from toUri(0), not as an Intent object.
        assertEquals(target.toUri(0), added.strIntent);
    }

    @Test
    public void mobileDataGoesOffWhenTheLockIsOn() {
        Application app = RuntimeEnvironment.getApplication();
        LauncherConfig.getInstance().enableMobileInternetLock(true);
        // A connected, available LTE network of TYPE_MOBILE is built and made the active network,
        // so the receiver sees mobile data in use.
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(mobile);

        send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        assertEquals(app.getString(R.string.mobile_internet_close_succeed_toast_hint), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bugReportToastNamesTheReportFile() {
        send(new Intent("android.intent.action.BUGREPORT_FINISHED").putExtra("bugreport", "/data/bugreports/b1.txt"));

        // The toast uses a custom view, so its text is read from the TextView rather than through
        // getTextOfLatestToast().
        TextView view = (TextView) ShadowToast.getLatestToast().getView();
        assertEquals("Bugreport succeed!(/data/bugreports/b1.txt)", view.getText().toString());
    }
}
