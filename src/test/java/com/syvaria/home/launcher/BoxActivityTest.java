/*
 * Exercises BoxActivity's app list and two sub-app entries, using apps registered in the shadow
 * package manager. Before each test, AsyncTasks are sent to a paused executor, so every list has
 * to be loaded with loaded(), which runs the background work and then idles the main looper to
 * deliver it. Rows are found by building each adapter view and matching its label, and a click on
 * a row, menu entry or button drives the flow.
 */
package com.syvaria.home.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syvaria.common.util.LauncherUtil;
import com.syvaria.component.widget.SyvariaMenuDialog;
import com.syvaria.contact.ui.widget.SyvariaListView;
import com.syvaria.family.R;
import com.syvaria.home.foundation.AppFinder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class BoxActivityTest {

    /**
     * Registers an activity named package plus ".Main" with a MAIN/LAUNCHER filter so it counts as
     * a launchable app; nonLocalizedLabel gives the label as plain text without any resource.
     */
    private static ComponentName install(String packageName, String label) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ComponentName cn = new ComponentName(packageName, packageName + ".Main");
        ActivityInfo info = shadowOf(pm).addActivityIfNotPresent(cn);
        info.nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(cn, filter);
        return cn;
    }

    /** The box's background loads (AsyncTasks) wait here until the test runs them. */
    private final PausedExecutorService tasks = new PausedExecutorService();

    @Before
    public void holdBackgroundTasks() {
        // This must happen before any activity is built, or the box's first load would go to the
        // default executor and not wait here.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
    }

    /** Runs the box's background load, which hands its list to the main thread. */
    private ListView loaded(BoxActivity box) {
        // Order matters: the tasks post their result to the main looper, so idling before running
        // them would deliver nothing.
        tasks.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        return ((SyvariaListView) box.findViewById(R.id.listview_app_list)).getListView();
    }

    private static View row(ListView list, String label) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built fresh with no view to reuse, which is enough to read the label and
            // to click it.
            View row = adapter.getView(i, null, list);
            TextView name = (TextView) row.findViewById(R.id.text_app_name);
            if (name != null && label.equals(name.getText().toString())) {
                return row;
            }
        }
        throw new AssertionError(label + " is not listed");
    }

    @Test
    public void listsInstalledAppsAndStartsTheTappedOne() {
        ComponentName notes = install("com.example.notes", "Notes");
        BoxActivity box = Robolectric.buildActivity(BoxActivity.class).setup().get();

        row(loaded(box), "Notes").performClick();

        Intent started = shadowOf(box).getNextStartedActivity();
        assertEquals(notes, started.getComponent());
        // The started intent carries the Notes component and the launcher category, as a launch
        // from the home screen would.
        assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Test
    public void chosenAppsAreAddedToTheHomeScreen() {
        ComponentName notes = install("com.example.notes", "Notes");
        BoxActivity box = Robolectric.buildActivity(BoxActivity.class).setup().get();
        ListView list = loaded(box);

        box.findViewById(R.id.image_topbar_menu).performClick();
        SyvariaMenuDialog menu = (SyvariaMenuDialog) ShadowDialog.getLatestDialog();
        // The third entry: add apps to the home screen.
        ListView entries = (ListView) menu.findViewById(R.id.listview_menu);
        // Index 2 of the menu's adapter; clicking the built view runs the entry's listener.
        entries.getAdapter().getView(2, null, entries).performClick();

        // Notes is picked, the choice is confirmed with the bottom bar and then with the dialog's
        // OK button, and the main looper is idled before the desktop is read.
        row(list, "Notes").performClick();
        box.findViewById(R.id.layout_app_launcher).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(LauncherUtil.getAllAppInLauncher(box).contains(notes));
    }

    @Test
    public void subAppEntryHandsOnToTheDevicesApp() {
        ComponentName gallery = install("com.android.gallery3d", "Gallery 3D");
        // With the app's own gallery turned off, the gallery entry has to hand off to the
        // installed gallery app.
        com.syvaria.home.BuildInfo.ENABLE_SYVARIA_GALLERY = false;

        GalleryActivity entry = Robolectric.buildActivity(GalleryActivity.class).setup().get();

        assertEquals(gallery, shadowOf(entry).getNextStartedActivity().getComponent());
        // The entry starts the target and closes itself, so it never stays on screen.
        assertTrue(entry.isFinishing());
        // AppFinder answers with the same component the entry started.
        assertEquals(gallery, AppFinder.getInstance().getTruthApp(entry.getPackageName(), GalleryActivity.class.getName()));
    }

    @Test
    public void anEntryWithoutItsAppOpensTheBoxToChooseOneForIt() {
        // No music app is installed, so the entry starts a picker intent instead; that intent then
        // opens a new BoxActivity.
        MusicActivity entry = Robolectric.buildActivity(MusicActivity.class).setup().get();
        Intent picker = shadowOf(entry).getNextStartedActivity();

        BoxActivity box = Robolectric.buildActivity(BoxActivity.class, picker).setup().get();

        // The title is the box_app_sub_title format filled with the entry's own title.
        assertEquals(box.getString(R.string.box_app_sub_title, entry.getTitle()),
                ((TextView) box.findViewById(R.id.text_topbar_title)).getText().toString());
    }
}
