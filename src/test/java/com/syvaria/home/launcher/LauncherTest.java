/*
 * Starts the Launcher with a MAIN/HOME intent on a fixed 360 by 640 dp screen. It checks the
 * default desktop, taps on tiles, page swipes, drags in edit mode, the removal of a package and
 * the weather tile. start() marks the welcome page as seen, turns on touch mode, builds the
 * activity and settles, and settle() follows every step that hands work to the model's worker
 * thread. Tiles are found by walking a CellLayout's children and matching their tags, stored items
 * by scanning LauncherBiz, and touches are MotionEvents sent to the activity with the main
 * looper's clock moved on between them.
 */
package com.syvaria.home.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.GridView;
import android.widget.TextView;

import com.syvaria.family.R;
import com.syvaria.home.biz.LauncherBiz;
import com.syvaria.home.biz.model.ItemInfo;
import com.syvaria.home.biz.model.LauncherAppInfo;
import com.syvaria.home.biz.model.LauncherContactInfo;
import com.syvaria.home.biz.model.LauncherFolderInfo;
import com.syvaria.home.biz.model.LauncherGadgetInfo;
import com.syvaria.home.foundation.WeatherAdapter;
import com.syvaria.testing.WorkLoopers;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPackageManager;

/** The home screen's jobs, from the program's start (application, then Launcher for MAIN/HOME). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LauncherTest {

    /**
     * The package the Launcher's intent and the expected started components are built under.
     */
    private static final String PKG = "com.syvaria.family.miui";
    /**
     * Class names used as keys both for tiles and for stored items.
     */
    private static final String PHONE = "com.syvaria.phone.ui.PhoneListActivity";
    private static final String BOX = "com.syvaria.home.launcher.BoxActivity";
    private static final String MMS = "com.syvaria.mms.ui.MmsListActivity";
    private static final String SETTINGS = "com.syvaria.home.launcher.SettingsActivity";
    /**
     * Kept so that later steps can deliver a new intent or pause and resume the activity.
     */
    private ActivityController<Launcher> mController;
    private Launcher mLauncher;

    @Test
    public void homeScreenShowsTheDefaultWorkspace() {
        start(home());
        Workspace ws = mLauncher.mWorkspace;
        // Three screens, and index 1, the middle one, is shown at start as the default.
        assertEquals(3, ws.getScreenCount());
        assertEquals(1, ws.getCurrentScreenIndex());
        assertEquals(View.GONE, mLauncher.findViewById(R.id.loading).getVisibility());
        // Screen 0 holds the contact whose phone is 4000000000; screen 1 holds the gadget and
        // Phone; screen 2 holds Settings and a folder.
        assertNotNull(tile(0, LauncherContactInfo.class, "4000000000"));
        assertNotNull(tile(1, LauncherGadgetInfo.class, null));
        assertNotNull(tile(1, LauncherAppInfo.class, PHONE));
        assertNotNull(tile(2, LauncherAppInfo.class, SETTINGS));
        assertNotNull(tile(2, LauncherFolderInfo.class, null));
    }

    @Test
    public void tappingAnAppTileStartsTheApp() {
        start(home());
        tile(1, LauncherAppInfo.class, PHONE).performClick();
        Intent started = shadowOf(mLauncher).getNextStartedActivity();
        assertEquals(new ComponentName(PKG, PHONE), started.getComponent());
    }

    @Test
    public void tappingAContactTileOpensTheContact() {
        start(home());
        View contact = tile(0, LauncherContactInfo.class, "4000000000");
        contact.performClick();
        Intent started = shadowOf(mLauncher).getNextStartedActivity();
        assertEquals("com.syvaria.contact.ui.ContactActivity", started.getComponent().getClassName());
        // -2 as the default means a missing extra cannot equal the tile's real contact id.
        assertEquals(((LauncherContactInfo) contact.getTag()).contactId, started.getLongExtra("extra_contact_id", -2));
        assertEquals("4000000000", started.getStringExtra("extra_phone_number"));
        assertTrue(started.getBooleanExtra("extra_from_home", false));
    }

    @Test
    public void tappingAFolderOpensItsApps() {
        start(home());
        tile(2, LauncherFolderInfo.class, null).performClick();
        FolderLayoutView folder = (FolderLayoutView) mLauncher.findViewById(R.id.fold_layout);
        assertTrue(folder.isOpen());
        // The open folder's grid lists four apps.
        assertEquals(4, ((GridView) folder.findViewById(R.id.grid_folder_app)).getAdapter().getCount());
        // Back closes an open folder instead of leaving the home screen.
        mLauncher.onBackPressed();
        assertFalse(folder.isOpen());
    }

    @Test
    public void swipingPagesAndHomeSnapsBackToTheDefaultScreen() {
        start(home());
        Workspace ws = mLauncher.mWorkspace;
        // A left-to-right swipe from 1/8 to 3/4 of the width pulls the previous page in, moving
        // from index 1 to 0.
        swipe(ws.getWidth() / 8, ws.getWidth() * 3 / 4, ws.getHeight() / 2);
        assertEquals(0, ws.getCurrentScreenIndex());
        // A new HOME intent brings the workspace back to the default screen.
        mController.newIntent(home());
        settle();
        assertEquals(1, ws.getCurrentScreenIndex());
    }

    @Test
    public void aDragInEditModeMovesATileAndSavesIt() {
        // The EDIT_MODE action starts the Launcher already in editing, where a long press can
        // start a drag.
        start(home().setAction("com.syvaria.home.launcher.EDIT_MODE"));
        assertTrue(mLauncher.isInEditing());
        View mms = tile(1, LauncherAppInfo.class, MMS);
        View box = tile(1, LauncherAppInfo.class, BOX);
        // The target cell is Box's. Dropping MMS on Box's centre must move MMS there, both in
        // storage and in the layout, and push Box to another cell.
        CellLayout.LayoutParams boxCell = (CellLayout.LayoutParams) box.getLayoutParams();
        int toX = boxCell.cellX;
        int toY = boxCell.cellY;
        int[] to = center(box);
        drag(mms, to[0], to[1]);
        ItemInfo stored = stored(MMS);
        assertEquals(toX, stored.cellX);
        assertEquals(toY, stored.cellY);
        assertEquals(toY, ((CellLayout.LayoutParams) mms.getLayoutParams()).cellY);
        assertTrue(stored(BOX).cellX != toX || stored(BOX).cellY != toY);
    }

    @Test
    public void droppingOnTheDeleteZoneRemovesTheTileAfterConfirming() {
        start(home().setAction("com.syvaria.home.launcher.EDIT_MODE"));
        View phone = tile(1, LauncherAppInfo.class, PHONE);
        View zone = mLauncher.findViewById(R.id.delete_zone);
        // The zone's centre is taken in its own coordinates and used as the drop point.
        drag(phone, zone.getWidth() / 2, zone.getHeight() / 2);
        View dialog = mLauncher.findViewById(R.id.uninstall_dialog);
        assertEquals(View.VISIBLE, dialog.getVisibility());
        // Dropping asks first: the dialog shows, and the item stays stored until the button is
        // clicked.
        assertNotNull(stored(PHONE));
        dialog.findViewById(R.id.btn_unstall).performClick();
        settle();
        assertNull(tile(1, LauncherAppInfo.class, PHONE));
        assertNull(stored(PHONE));
    }

    @Test
    public void aRemovedPackageTakesItsTileOff() {
        // The package and a launchable activity are registered before the start, so the first load
        // puts the clock's tile on the desktop.
        ComponentName clock = new ComponentName("com.android.deskclock", "com.android.deskclock.DeskClock");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = clock.getPackageName();
        pm.installPackage(pkg);
        pm.addActivityIfNotPresent(clock);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(clock, filter);
        start(home());
        assertNotNull(anyTile(clock.getClassName()));

        // Both the package manager entry and the broadcast are needed: the broadcast tells the
        // launcher, and the tile is gone once the work has settled.
        pm.removePackage(clock.getPackageName());
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + clock.getPackageName())));
        settle();
        assertNull(anyTile(clock.getClassName()));
    }

    // The weather clock asks the weather app for the weather; the app's reply shows on the tile. A reply without
    // a temperature is a failure: the tile goes back to its hint and the next refresh is held back.
    @Test
    public void theWeatherClockShowsTheWeatherAppsReply() {
        start(home());
        // Before any reply the tile shows the empty hint, and the start has already sent a
        // GET_WEATHER_INFO request naming this package.
        TextView weather = (TextView) tile(1, LauncherGadgetInfo.class, null).findViewById(R.id.text_hint);
        assertEquals(mLauncher.getString(R.string.launcher_weather_empty_hint), weather.getText().toString());
        assertEquals(PKG, lastWeatherRequest().getStringExtra("extra_package"));

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WeatherAdapter.ACTION_WEATHER_INFO)
                .putExtra("realTemp", "25").putExtra("realWeather", "Sunny").putExtra("cityName", "Beijing"));
        settle();
        weather = (TextView) tile(1, LauncherGadgetInfo.class, null).findViewById(R.id.text_hint);
        // The reply shows as city, weather and temperature joined by spaces and followed by the
        // temperature sign: here "Beijing Sunny 25" plus the sign.
        assertEquals("Beijing Sunny 25" + mLauncher.getString(R.string.launcher_weather_temp_char),
                weather.getText().toString());

        // A broadcast with no extras at all has no temperature, so it is handled as a failure.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WeatherAdapter.ACTION_WEATHER_INFO));
        settle();
        weather = (TextView) tile(1, LauncherGadgetInfo.class, null).findViewById(R.id.text_hint);
        assertEquals(mLauncher.getString(R.string.launcher_weather_empty_hint), weather.getText().toString());
        // Old broadcasts are cleared so the search after pause and resume sees only new requests;
        // none may come, because the refresh is held back after the failure.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        mController.pause().resume();
        settle();
        assertNull(lastWeatherRequest());
    }

    // ------------------------------------------------------------------ helpers

    private static Intent lastWeatherRequest() {
        // Scans every recorded broadcast and keeps the last one with the request action; null if
        // none was sent since the last clear.
        Intent request = null;
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.syvaria.action.GET_WEATHER_INFO".equals(sent.getAction())) {
                request = sent;
            }
        }
        return request;
    }

    private static Intent home() {
        // An explicit component with MAIN and HOME, the same intent the platform sends to a home
        // app.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .setComponent(new ComponentName(PKG, Launcher.class.getName()));
    }

    private void start(Intent intent) {
        // The first start's welcome page (a job of its own) is taken as seen.
        LauncherConfig.getInstance().setWelcomeShowed();
        // Touches on a device's screen put the window in touch mode; drags start only there.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        mController = Robolectric.buildActivity(Launcher.class, intent).setup();
        mLauncher = mController.get();
        settle();
    }

    /** Lets the model's worker thread and the main looper finish what the last step started. */
    private static void settle() {
        WorkLoopers.settle(40, Duration.ofMillis(100), "launcher-model-thread");
    }

    /** The tile on the screen whose tag is of the type and, for apps and contacts, names key. */
    private View tile(int screen, Class<? extends ItemInfo> type, String key) {
        CellLayout layout = mLauncher.mWorkspace.getCellLayout(screen);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            Object tag = child.getTag();
            // The type is checked first, so a null tag or a tile of another kind is skipped.
            if (!type.isInstance(tag)) {
                continue;
            }
            // A null key matches the first tile of the type; otherwise apps match by class name
            // and contacts by phone, and no other type matches a non-null key.
            if (key == null
                    || (tag instanceof LauncherAppInfo && key.equals(((LauncherAppInfo) tag).getClassName()))
                    || (tag instanceof LauncherContactInfo && key.equals(((LauncherContactInfo) tag).contactPhone))) {
                return child;
            }
        }
        return null;
    }

    private static ItemInfo stored(String className) {
        // Reads from LauncherBiz's stored items and not from the views, and gives the first app
        // item with the class name, or null once it is removed.
        for (ItemInfo item : LauncherBiz.getInstance().getAllItemInfoList()) {
            if (item instanceof LauncherAppInfo && className.equals(((LauncherAppInfo) item).getClassName())) {
                return item;
            }
        }
        return null;
    }

    private View anyTile(String className) {
        // Searches every screen in order and returns the first matching app tile.
        for (int screen = 0; screen < mLauncher.mWorkspace.getScreenCount(); screen++) {
            View tile = tile(screen, LauncherAppInfo.class, className);
            if (tile != null) {
                return tile;
            }
        }
        return null;
    }

    /** The view's centre in the drag layer's (here the window's) coordinates. */
    private int[] center(View view) {
        int[] loc = new int[2];
        Utilities.getDescendantCoordRelativeToAncestor(view, mLauncher.getDragLayer(), loc, true);
        // Adds integer halves of the width and height to the view's top-left corner.
        return new int[]{loc[0] + view.getWidth() / 2, loc[1] + view.getHeight() / 2};
    }

    private void dispatch(long down, int action, float x, float y) {
        // Every event of a gesture shares the same down time, so the views treat them as one
        // touch; the event time is now and the meta state 0. The event is recycled after dispatch.
        MotionEvent ev = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        mLauncher.dispatchTouchEvent(ev);
        ev.recycle();
    }

    private void swipe(int fromX, int toX, int y) {
        long down = SystemClock.uptimeMillis();
        dispatch(down, MotionEvent.ACTION_DOWN, fromX, y);
        // Five moves, 10 ms apart, each one fifth of the way in integer steps: from 0 to 100 gives
        // 20, 40, 60, 80 and 100.
        for (int i = 1; i <= 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            dispatch(down, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 5, y);
        }
        dispatch(down, MotionEvent.ACTION_UP, toX, y);
        settle();
    }

    /** Presses the tile long enough to pick it up, moves it to (x, y) of the screen and lets go. */
    private void drag(View tile, int x, int y) {
        int[] from = center(tile);
        long down = SystemClock.uptimeMillis();
        dispatch(down, MotionEvent.ACTION_DOWN, from[0], from[1]);
        // Holding past the long-press timeout, plus 100 ms of margin, starts the drag; the assert
        // stops the test here if it did not start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        assertTrue("the long press starts a drag", mLauncher.getDragController().isDragging());
        // Four steps, each a quarter of the way, so the last move already lands on (x, y) before
        // ACTION_UP.
        for (int i = 1; i <= 4; i++) {
            dispatch(down, MotionEvent.ACTION_MOVE, from[0] + (x - from[0]) * i / 4, from[1] + (y - from[1]) * i / 4);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        dispatch(down, MotionEvent.ACTION_UP, x, y);
        settle();
    }
}
