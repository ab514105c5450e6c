/*
 * Builds SyvariaAlertDialog through its Builder on a bare activity and drives its buttons with
 * clicks. The tests check which title, content text and child view are shown, and when each
 * button's listener runs relative to dismissal. Listener calls are written to the clicks list.
 * Each test can then assert both whether a listener ran and whether the dialog was still showing
 * at that moment.
 */
package com.syvaria.common.ui.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.syvaria.family.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// A plain Application hosts the screen, which needs nothing of the program's start.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SyvariaAlertDialogTest {
    private Activity activity;
    /**
     * Listener calls are recorded here as strings. JUnit creates a new instance for each test, so
     * the list starts empty every time.
     */
    private final List<String> clicks = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void okShowsTitleAndChildViewAndDismissesAfterItsListener() {
        // The child view is given this layout id so the OK listener can find it again through the
        // dialog once it is part of the content.
        CheckBox deleteAll = new CheckBox(activity);
        deleteAll.setId(R.id.checkbox_delete_all);
        deleteAll.setChecked(true);
        SyvariaAlertDialog dialog = new SyvariaAlertDialog.Builder(activity)
                .setTitle("Export")
                .setContent("Copy contacts to the SIM card?")
                .setChildView(deleteAll)
                .setButtonCancel("Cancel", null)
                .setButtonOK("OK", new SyvariaAlertDialog.IDialogClickListener() {
                    @Override
                    public void onClick(Dialog d) {
                        // As the export screen does: the child view is read inside the listener.
                        CheckBox box = (CheckBox) d.findViewById(R.id.checkbox_delete_all);
                        // Recording isShowing inside the listener proves the dialog is still up
                        // while OK's listener runs, so the listener can read the dialog's views
                        // before dismissal; the expected entry is "ok true true".
                        clicks.add("ok " + box.isChecked() + " " + d.isShowing());
                    }
                })
                .create();
        dialog.show();

        TextView title = (TextView) dialog.findViewById(R.id.text_title);
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals("Export", title.getText().toString());
        assertEquals("Copy contacts to the SIM card?",
                ((TextView) dialog.findViewById(R.id.text_alert_info)).getText().toString());
        // isShown is true only if the child and every ancestor are visible, so this proves the
        // child view was attached into the shown dialog.
        assertTrue(deleteAll.isShown());

        ((Button) dialog.findViewById(R.id.btn_ok)).performClick();
        assertEquals(List.of("ok true true"), clicks);
        // Dismissal follows the OK listener, so after the click the dialog is gone.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void cancelWithoutListenerDismissesAndTitleStaysHiddenWhenUnset() {
        SyvariaAlertDialog dialog = new SyvariaAlertDialog.Builder(activity)
                .setContent("Delete?")
                .setButtonOK("OK", d -> clicks.add("ok"))
                .setButtonCancel("Cancel", null)
                .create();
        dialog.show();
        // With no setTitle call, the title view is GONE rather than shown empty.
        assertEquals(View.GONE, dialog.findViewById(R.id.text_title).getVisibility());

        Button cancel = (Button) dialog.findViewById(R.id.btn_cancel);
        assertEquals("Cancel", cancel.getText().toString());
        // A null Cancel listener still dismisses the dialog, and the OK listener must not run.
        cancel.performClick();
        assertTrue(clicks.isEmpty());
        assertFalse(dialog.isShowing());
    }
}
