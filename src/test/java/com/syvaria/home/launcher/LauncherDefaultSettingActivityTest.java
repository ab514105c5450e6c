/*
 * Opens LauncherDefaultSettingActivity on Robolectric's default device, where the general-steps
 * layout is shown and the other layout is hidden. It then checks that the set-now button starts
 * the platform's ResolverActivity with a HOME intent, so the user can choose the home app.
 */
package com.syvaria.home.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

import com.syvaria.family.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherDefaultSettingActivityTest {

    @Test
    public void plainRomGetsTheGeneralStepsAndSetNowOpensTheHomeChooser() {
        LauncherDefaultSettingActivity activity = Robolectric.buildActivity(LauncherDefaultSettingActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_inc_launcher_default_setting_google).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_inc_launcher_default_setting_miui6).getVisibility());

        activity.findViewById(R.id.btn_setting_now).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser is named by component, the platform's ResolverActivity in package "android",
        // and it must carry the HOME category.
        assertEquals(new ComponentName("android", "com.android.internal.app.ResolverActivity"), chooser.getComponent());
        assertTrue(chooser.hasCategory(Intent.CATEGORY_HOME));
    }
}
