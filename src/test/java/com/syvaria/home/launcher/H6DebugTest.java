package com.syvaria.home.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class H6DebugTest {
    @Test
    public void debug() throws Exception {
        LauncherConfig.getInstance().setWelcomeShowed();
        Intent i = new Intent("com.syvaria.home.launcher.EDIT_MODE");
        org.robolectric.shadows.ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        Launcher l = Robolectric.buildActivity(Launcher.class, i).setup().get();
        for (int k = 0; k < 40; k++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(15); }
        CellLayout cl = l.mWorkspace.getCellLayout(1);
        View t = cl.getChildAt(1);
        System.out.println("editing=" + l.isInEditing() + " locked=" + l.isWorkspaceLocked() + " allow=" + l.mWorkspace.allowLongPress() + " touchmode=" + t.isInTouchMode() + " longclickable=" + t.isLongClickable() + " tag=" + t.getTag());
        int[] loc = new int[2];
        Utilities.getDescendantCoordRelativeToAncestor(t, l.getDragLayer(), loc, true);
        long down = SystemClock.uptimeMillis();
        MotionEvent ev = MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, loc[0] + 50, loc[1] + 50, 0);
        boolean h = l.dispatchTouchEvent(ev);
        System.out.println("down handled=" + h + " pressed=" + t.isPressed() + " cltag=" + cl.getTag());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        System.out.println("dragging=" + l.getDragController().isDragging());
        System.out.println("perform=" + t.performLongClick() + " dragging=" + l.getDragController().isDragging());
    }
}
