/*
 * Robolectric tests of the welcome pager. Opening it marks the welcome as shown, and it shows four
 * page points whose selection follows the page. From the last page, the launcher button starts
 * Launcher and finishes. The website button first opens an ACTION_VIEW page and keeps the activity
 * alive, and the activity then goes on to Launcher when it returns to the foreground.
 */
package com.syvaria.home.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.syvaria.family.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    /**
     * Jumps straight to item 3, the last of the four pages, without a smooth scroll, and returns
     * the same activity so calls can be chained.
     */
    private static WelcomeActivity toLastPage(WelcomeActivity welcome) {
        ViewPager pager = (ViewPager) welcome.findViewById(R.id.viewpager);
        pager.setCurrentItem(3, false);
        return welcome;
    }

    @Test
    public void lastPageGoesOnToTheLauncher() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Merely opening the welcome screen is expected to record it as shown.
        assertTrue(LauncherConfig.getInstance().isWelcomeShowed());
        ViewGroup points = (ViewGroup) welcome.findViewById(R.id.points);
        assertEquals(4, points.getChildCount());

        toLastPage(welcome);
        // Only the fourth point is selected on the last page, and the first is checked to be
        // cleared.
        assertTrue(points.getChildAt(3).isSelected());
        assertFalse(points.getChildAt(0).isSelected());

        welcome.findViewById(R.id.btn_goto_launcher).performClick();
        assertEquals(Launcher.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void websiteOpensFirstAndTheLauncherFollowsOnReturn() {
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        WelcomeActivity welcome = toLastPage(controller.get());

        // The website button opens a view intent for the design page but does not finish the
        // welcome screen.
        welcome.findViewById(R.id.btn_goto_website).performClick();
        Intent web = shadowOf(welcome).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse("http://www.launcher.example/design.html"), web.getData());
        assertFalse(welcome.isFinishing());

        // Walks the activity through leaving and coming back, from pause to resume. That return is
        // what makes it start Launcher and finish.
        controller.pause().stop().restart().start().resume();
        assertEquals(Launcher.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }
}
