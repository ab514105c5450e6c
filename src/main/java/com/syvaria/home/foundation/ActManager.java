package com.syvaria.home.foundation;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/** The stack of the app's open screens, so that exit() can close them all. */
public class ActManager {
    private static final ActManager sInstance = new ActManager();

    private final List<Activity> mActivities = new ArrayList<Activity>();

    public static ActManager getInstance() {
        return sInstance;
    }

    public synchronized void push(Activity activity) {
        mActivities.add(activity);
    }

    public synchronized void pop(Activity activity) {
        mActivities.remove(activity);
    }

    /** Finishes every open screen, the newest first. */
    public void exit() {
        List<Activity> activities;
        synchronized (this) {
            activities = new ArrayList<Activity>(mActivities);
            mActivities.clear();
        }
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (!activities.get(i).isFinishing()) {
                activities.get(i).finish();
            }
        }
    }
}
