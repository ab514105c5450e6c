/*
 * Implements the model's callbacks for the tests: bind calls append to public lists, while load
 * finish, item add, package removal, unread, folder removal and restart calls put string events in
 * a blocking queue. awaitEvent reads that queue while it runs the main looper. The other callbacks
 * do nothing. Tests call load first, so the lists hold the first bind before they are read.
 */
package com.syvaria.home.biz;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.syvaria.home.biz.model.ItemInfo;
import com.syvaria.home.biz.model.LauncherAppInfo;
import com.syvaria.home.biz.model.LauncherContactInfo;
import com.syvaria.home.biz.model.LauncherFolderInfo;
import com.syvaria.home.biz.model.LauncherGadgetInfo;
import com.syvaria.home.biz.model.LauncherShortcutInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A home screen stand-in for the model's callbacks: it keeps what the model binds and unbinds. */
public class RecordingCallbacks implements LauncherModel.Callbacks {
    /**
     * Each bindAppItem call adds only its start to end slice, so several calls add up to the whole
     * list.
     */
    public final List<LauncherAppInfo> apps = new ArrayList<LauncherAppInfo>();
    public final List<LauncherContactInfo> contacts = new ArrayList<LauncherContactInfo>();
    public final List<LauncherGadgetInfo> gadgets = new ArrayList<LauncherGadgetInfo>();
    public final List<LauncherFolderInfo> folders = new ArrayList<LauncherFolderInfo>();
    /** Events in the order they came: "loaded", "added", "removed:<package>", "unread:<package>=<n>". */
    public final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

    /** Registers an app of another package with a launcher activity, as an installed one. */
    public static ComponentName installApp(Context context, String packageName, String className) {
        ComponentName cn = new ComponentName(packageName, className);
        // An activity alone is not enough for a launcher query; the MAIN and LAUNCHER filter below
        // makes the package manager return it as a launchable app.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(cn);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(cn, filter);
        return cn;
    }

    /** Starts the first load and waits until the model reports it finished. */
    public void load(LauncherModel model) throws InterruptedException {
        // initialize comes before startLoader, so this object is the one that receives the load's
        // binds and finish call.
        model.initialize(this);
        model.startLoader(true, -1);
        // finishLoading adds the loaded event, which ends the wait.
        awaitEvent("loaded");
    }

    /**
     * Runs the main looper and lets the clock go on (the model's worker posts with delays) until
     * the event comes, 10 s at most; events before it are dropped.
     */
    public void awaitEvent(String event) throws InterruptedException {
        // 2000 rounds of 5 ms of looper clock add up to the 10 s limit; each round also waits up
        // to 5 ms of real time for the event.
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            // The first poll waits up to 5 ms, then the rest of the queue is read without waiting;
            // every event that does not match is taken off and lost, so a later wait for it will
            // not see it.
            for (String e = events.poll(5, TimeUnit.MILLISECONDS); e != null; e = events.poll()) {
                if (event.equals(e)) {
                    return;
                }
            }
        }
        throw new AssertionError("no " + event + " within 10 s");
    }

    @Override public void startLoading() { }
    @Override public void bindContactItem(List<LauncherContactInfo> list) { contacts.addAll(list); }
    /**
     * subList covers start to end, end excluded, so for start 0 and end 3 three apps are added.
     */
    @Override public void bindAppItem(List<LauncherAppInfo> list, int start, int end) { apps.addAll(list.subList(start, end)); }
    @Override public void bindShortcutItems(List<LauncherShortcutInfo> list) { }
    @Override public void bindGadget(LauncherGadgetInfo gadget) { gadgets.add(gadget); }
    @Override public void bindFolders(List<LauncherFolderInfo> list) { folders.addAll(list); }
    @Override public void finishBindingSavedItems() { }
    @Override public void finishLoading() { events.add("loaded"); }
    @Override public void setLoadOnResume() { }
    @Override public void bindItemAdded(List<ItemInfo> list) { events.add("added"); }
    @Override public void updateGadgetIcon(LauncherGadgetInfo gadget) { }
    @Override public void updateItemInfo(List<ItemInfo> list) { }
    @Override public void updateItemPosition(List<ItemInfo> list) { }
    /**
     * An unread count comes out as, for example, unread:com.example=4.
     */
    @Override public void updateAppUnreadMsg(LauncherAppInfo app, int unread) { events.add("unread:" + app.getPackageName() + "=" + unread); }
    @Override public void unbindContactsRemoved(List<LauncherContactInfo> list) { }
    /**
     * Only the one-argument unbindAppsRemoved records an event; this two-argument one records
     * nothing.
     */
    @Override public void unbindAppsRemoved(String packageName, String className) { }
    @Override public void unbindFolderRemoved(LauncherFolderInfo folder) { events.add("folderRemoved"); }
    @Override public void unbindShortcutRemoved(LauncherShortcutInfo shortcut) { }
    @Override public void unbindScreenRemoved(List<Long> screenIds) { }
    @Override public void unbindAppsRemoved(String packageName) { events.add("removed:" + packageName); }
    @Override public void reStartLauncher() { events.add("restart"); }
}
