package com.syvaria.home.launcher;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;

/** Starts a screen as another program does: by its name, which the system allows only for an exported screen. */
final class OtherPrograms {
    private OtherPrograms() {
    }

    static Intent intentFor(Class<? extends Activity> screen) {
        Context app = RuntimeEnvironment.getApplication();
        ComponentName name = new ComponentName(app.getPackageName(), screen.getName());
        try {
            assertTrue(screen.getSimpleName() + " is not exported",
                    app.getPackageManager().getActivityInfo(name, 0).exported);
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
        return new Intent().setComponent(name);
    }
}
