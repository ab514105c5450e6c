/*
 * Tests the launcher model against a recording callbacks object: the first load of the default
 * workspace, a package's removal and reinstall, and a folder's deletion. Each test loads the model
 * through home.load, then changes packages or items. It waits for the matching callback event
 * before checking what LauncherBiz has stored.
 */
package com.syvaria.home.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.syvaria.family.R;
import com.syvaria.home.biz.model.ItemInfo;
import com.syvaria.home.biz.model.LauncherAppInfo;
import com.syvaria.home.biz.model.LauncherFolderInfo;
import com.syvaria.home.launcher.LauncherConfig;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherModelTest {
    private static final String CLOCK = "com.google.android.deskclock";

    /**
     * JUnit makes a new test object for each test, so each test starts with empty recorded lists
     * and events.
     */
    private final RecordingCallbacks home = new RecordingCallbacks();
    private Context context;
    private ComponentName clock;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The workspace names com.android.deskclock; only its substitute is installed.
        clock = RecordingCallbacks.installApp(context, CLOCK, CLOCK + ".DeskClock");
    }

    @Test
    public void firstLoadStoresAndBindsTheDefaultWorkspace() throws Exception {
        home.load(LauncherModel.getInstance());

        assertTrue(LauncherConfig.getInstance().launcherInited());
        assertEquals(1, home.contacts.size());
        // The default workspace holds one contact, with this phone number, on the model's contact
        // screen.
        assertEquals("4000000000", home.contacts.get(0).contactPhone);
        assertEquals(LauncherModel.CONTACT_SCREENID, home.contacts.get(0).screenId);
        assertEquals(1, home.gadgets.get(0).gadgetId);
        LauncherFolderInfo folder = home.folders.get(0);
        assertEquals(context.getString(R.string.default_folder_name), folder.title.toString());
        // The default folder has id 1.
        assertEquals("the folder's apps name it as item 1", 1, folder.id);
        // The bound apps are compared with the stored items whose container is -100, the desktop,
        // so every stored desktop app must also have been bound.
        List<ComponentName> bound = new ArrayList<ComponentName>();
        for (LauncherAppInfo app : home.apps) {
            bound.add(app.intent.getComponent());
        }
        assertTrue(bound.toString(), bound.contains(clock));
        List<ComponentName> stored = new ArrayList<ComponentName>();
        for (ItemInfo item : LauncherBiz.getInstance().getAllItemInfoList()) {
            if (item instanceof LauncherAppInfo && item.container == -100) {
                stored.add(((LauncherAppInfo) item).intent.getComponent());
            }
        }
        // Equal size plus containsAll is how the two lists are matched, without regard to order.
        assertEquals(stored.size(), bound.size());
        assertTrue(stored.containsAll(bound));
    }

    @Test
    public void removedPackageLosesItsTileAndGetsItsCellBackOnReinstall() throws Exception {
        home.load(LauncherModel.getInstance());
        // The clock's first stored record gives the screen and cell to compare with after
        // reinstall.
        LauncherAppInfo before = LauncherBiz.getInstance().getAppInfosByPackageName(CLOCK).get(0);

        // The package is taken out of the package manager before the broadcast, so the model finds
        // it gone when it handles the removal.
        shadowOf(context.getPackageManager()).removePackage(CLOCK);
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + CLOCK)));
        home.awaitEvent("removed:" + CLOCK);
        assertTrue(LauncherBiz.getInstance().getAppInfosByPackageName(CLOCK).isEmpty());
        assertFalse(LauncherModel.getInstance().isAppExistInScreen(CLOCK));

        // Reinstalling the same component under the same package is what lets the model give back
        // the old cell.
        RecordingCallbacks.installApp(context, CLOCK, CLOCK + ".DeskClock");
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + CLOCK)));
        home.awaitEvent("added");
        LauncherAppInfo after = LauncherBiz.getInstance().getAppInfosByPackageName(CLOCK).get(0);
        // The reinstalled app returns to the same screen, column and row it had before.
        assertEquals(before.screenId, after.screenId);
        assertEquals(before.cellX, after.cellX);
        assertEquals(before.cellY, after.cellY);
    }

    // Deleting a folder gives its apps of system packages, this app's own included, back to
    // the desktop.
    @Test
    public void deletedFolderGivesItsOwnAppsBackToTheDesktop() throws Exception {
        LauncherModel model = LauncherModel.getInstance();
        home.load(model);
        LauncherFolderInfo folder = new LauncherFolderInfo();
        folder.title = "Mine";
        long folderId = model.addFolderToScreen(folder);
        // addFolderToScreen returns the new folder's id, which is not 0 once the folder is stored.
        assertNotEquals(0, folderId);
        LauncherAppInfo inFolder = new LauncherAppInfo();
        inFolder.setActivity(new ComponentName(context.getPackageName(), "com.syvaria.home.test.TestActivity"));
        // Setting the container to the folder's id puts the app inside the folder.
        inFolder.container = folderId;
        model.addItemToScreen(inFolder);

        model.deleteItem(folder);
        home.awaitEvent("folderRemoved");

        for (ItemInfo item : LauncherBiz.getInstance().getAllItemInfoList()) {
            // No stored item keeps the deleted folder's id.
            assertNotEquals(folderId, item.id);
        }
        LauncherAppInfo back = LauncherBiz.getInstance().getAppInfoByIntent(inFolder.strIntent);
        // The app keeps its own id and only its container changes, to -100, the desktop.
        assertEquals(inFolder.id, back.id);
        assertEquals(-100, back.container);
    }
}
