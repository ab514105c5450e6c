/*
 * Robolectric tests of the launcher-layout pickers, the guide variant and the settings variant,
 * both started through OtherPrograms.intentFor. Highlighting is checked through the resource id
 * each image's background was inflated from: the "_2" drawable marks the chosen layout and "_1" an
 * unchosen one. A layout is stored in SettingBiz only when the confirm button is pressed. The
 * settings variant also has LauncherModel report a "restart" event to a RecordingCallbacks.
 */
package com.syvaria.home.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.syvaria.family.R;
import com.syvaria.home.biz.LauncherModel;
import com.syvaria.home.biz.RecordingCallbacks;
import com.syvaria.home.biz.SettingBiz;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SwitchLayoutActivityTest {

    /**
     * Returns the drawable resource id that the view's background was created from, using
     * Robolectric's shadow, so the tests can tell the highlighted image from the plain one.
     */
    private static int backgroundOf(Activity activity, int id) {
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void guideSavesTheChosenLayoutAndReturnsOk() {
        // With "fromsetsetwizard" set to true the guide shows its next button, as the first
        // assertion checks.
        Intent intent = OtherPrograms.intentFor(GuideSwitchLayoutActivity.class).putExtra("fromsetsetwizard", true);
        GuideSwitchLayoutActivity guide = Robolectric.buildActivity(GuideSwitchLayoutActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, guide.findViewById(R.id.layout_btn_setting_next).getVisibility());

        // Choosing jingjian and pressing next stores LAYOUT_4_1, then returns RESULT_OK and
        // finishes.
        guide.findViewById(R.id.layout_jingjian).performClick();
        guide.findViewById(R.id.layout_btn_setting_next).performClick();

        assertEquals(LauncherLayout.LAYOUT_4_1, SettingBiz.getInstance().getLauncherLayoutType());
        assertEquals(Activity.RESULT_OK, shadowOf(guide).getResultCode());
        assertTrue(guide.isFinishing());
    }

    @Test
    public void onlyTheChosenLayoutIsHighlightedAndOkSavesItAndRestartsTheLauncher() throws InterruptedException {
        // The recorder is registered with LauncherModel before the activity starts, so the restart
        // triggered by OK reaches it.
        RecordingCallbacks home = new RecordingCallbacks();
        LauncherModel.getInstance().initialize(home);
        SwitchLayoutActivity activity = Robolectric.buildActivity(SwitchLayoutActivity.class,
                OtherPrograms.intentFor(SwitchLayoutActivity.class)).setup().get();
        // Nothing has been chosen yet, so the stored layout is LAYOUT_3_2 and jingdian shows its
        // "_2" highlight.
        LauncherLayout stored = SettingBiz.getInstance().getLauncherLayoutType();
        assertEquals(LauncherLayout.LAYOUT_3_2, stored);
        assertEquals(R.drawable.launcher_layout_jingdian_2, backgroundOf(activity, R.id.image_jingdian));

        // Clicking qingchun moves the highlight (jingdian drops to "_1", qingchun rises to "_2")
        // but leaves the stored layout at LAYOUT_3_2.
        activity.findViewById(R.id.layout_qingchun).performClick();
        assertEquals(R.drawable.launcher_layout_jingdian_1, backgroundOf(activity, R.id.image_jingdian));
        assertEquals(R.drawable.launcher_layout_qingchun_2, backgroundOf(activity, R.id.image_qingchun));
        assertEquals(LauncherLayout.LAYOUT_3_2, SettingBiz.getInstance().getLauncherLayoutType());

        // OK stores qingchun as LAYOUT_4_2. awaitEvent then waits for the restart reported through
        // the recorder.
        activity.findViewById(R.id.layout_btn_sel_ok).performClick();
        assertEquals(LauncherLayout.LAYOUT_4_2, SettingBiz.getInstance().getLauncherLayoutType());
        home.awaitEvent("restart");
    }
}
