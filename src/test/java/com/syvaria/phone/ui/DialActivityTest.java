/*
 * Tests the dialer as other apps reach it. dial resolves a DIAL or VIEW intent through the package
 * manager, checks that it lands on DialActivity, and builds that activity. press turns a string of
 * keys into clicks on the keypad buttons. The tests read DialActivity's private fields by
 * reflection to wait for its background contact read and for the lookup after each key. They also
 * drain the application's private work-thread pool so that a lookup which finds nothing has surely
 * ended. Tests that need a contact add it and wait on storesLoad before the dialer opens.
 */
package com.syvaria.phone.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.syvaria.contact.biz.ContactBiz;
import com.syvaria.contact.ui.EditContactActivity;
import com.syvaria.family.R;
import com.syvaria.home.SyvariaApplication;
import com.syvaria.home.test.TestActivity;
import com.syvaria.testing.Await;
import com.syvaria.testing.WorkLoopers;

import java.lang.reflect.Field;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DialActivityTest {

    private static DialActivity dial(String data) {
        return dial(Intent.ACTION_DIAL, data);
    }

    private static DialActivity dial(String action, String data) {
        // A null data string gives an intent with no uri, which must still resolve to the dialer.
        Intent intent = new Intent(action, data == null ? null : Uri.parse(data));
        ResolveInfo dialer = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertEquals(DialActivity.class.getName(), dialer.activityInfo.name);
        intent.setClassName(dialer.activityInfo.packageName, dialer.activityInfo.name);
        return Robolectric.buildActivity(DialActivity.class, intent).setup().get();
    }

    private static void press(DialActivity activity, String keys) {
        int[] ids = {R.id.btn_dial_num_0, R.id.btn_dial_num_1, R.id.btn_dial_num_2, R.id.btn_dial_num_3,
            R.id.btn_dial_num_4, R.id.btn_dial_num_5, R.id.btn_dial_num_6, R.id.btn_dial_num_7,
            R.id.btn_dial_num_8, R.id.btn_dial_num_9};
        for (char key : keys.toCharArray()) {
            // '#' and '*' have their own buttons, and any other character is used as a digit index
            // into ids, so keys must hold only digits, '#' and '*'.
            int id = key == '#' ? R.id.btn_dial_num_j : key == '*' ? R.id.btn_dial_num_x : ids[key - '0'];
            activity.findViewById(id).performClick();
        }
    }

    @Test
    public void theKeypadBuildsTheNumberShowsTheMatchingContactAndSavesIt() throws Exception {
        PhoneListActivityTest.contact(7, "Mum", "13800138000");
        PhoneListActivityTest.storesLoad(() -> ContactBiz.getInstance().findContactByContactId(7) != null);
        DialActivity activity = dial(null);
        EditText number = (EditText) activity.findViewById(R.id.editview_dial_num);
        TextView hint = (TextView) activity.findViewById(R.id.text_contact);
        // The dialer reads the contacts in the background when it opens; a user types after that.
        Field finder = DialActivity.class.getDeclaredField("mContactFinder");
        finder.setAccessible(true);
        Field contacts = finder.getType().getDeclaredField("mAllContactInfos");
        contacts.setAccessible(true);
        Await.onMainLooper(() -> {
            try {
                return contacts.get(finder.get(activity)) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });

        // Each key looks the contact up again; the user waits for the hint before the next key.
        Field matched = DialActivity.class.getDeclaredField("mInputContactInfo");
        matched.setAccessible(true);
        java.util.function.BooleanSupplier found = () -> {
            try {
                return matched.get(activity) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        };
        // The keys type 1380013. The repeal button then removes the last digit, leaving 138001,
        // which must still match Mum.
        for (String key : new String[] {"1", "3", "8", "0", "0", "1", "3"}) {
            press(activity, key);
            Await.onMainLooper(found);
        }
        activity.findViewById(R.id.btn_dial_repeal).performClick();
        assertEquals("138001", number.getText().toString());
        Await.onMainLooper(found);
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals("Mum", hint.getText().toString());

        // Tapping the hint replaces the typed digits with the contact's full number.
        hint.performClick();
        assertEquals("13800138000", number.getText().toString());
        // layout_contact opens EditContactActivity with the full number to save it.
        activity.findViewById(R.id.layout_contact).performClick();
        Intent save = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditContactActivity.class.getName(), save.getComponent().getClassName());
        assertEquals("13800138000", save.getStringExtra("extra_phone_number"));
    }

    @Test
    public void aTelNumberIsShownAndTheTestScreensCodeOpensItAndClearsTheNumber() {
        DialActivity activity = dial("tel:10086");
        EditText number = (EditText) activity.findViewById(R.id.editview_dial_num);
        assertEquals("10086", number.getText().toString());
        activity.findViewById(R.id.btn_dial_repeal).performLongClick();

        // After the long press on the repeal button, press clicks each key in turn, with '#' using
        // its own button.
        press(activity, "##79791779##");

        assertEquals(TestActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The field is empty afterwards, so the typed code is not left behind as a number.
        assertEquals("", number.getText().toString());
    }

    @Test
    public void aNumberFromAnotherAppShowsItsContactOnceTheContactsHaveLoaded() throws Exception {
        PhoneListActivityTest.contact(7, "Mum", "13800138000");
        PhoneListActivityTest.storesLoad(() -> ContactBiz.getInstance().findContactByContactId(7) != null);

        // A VIEW intent for Mum's number shows her name once the loaded contacts have been
        // searched.
        TextView hint = (TextView) dial(Intent.ACTION_VIEW, "tel:13800138000").findViewById(R.id.text_contact);
        Await.onMainLooper(() -> hint.getVisibility() == View.VISIBLE);
        assertEquals("Mum", hint.getText().toString());

        TextView none = (TextView) dial(Intent.ACTION_VIEW, "tel:10086").findViewById(R.id.text_contact);
        // mWorkThreads is the application's private executor. Draining it and then idling the main
        // looper lets the lookup for 10086 finish, so INVISIBLE below is the final state and not a
        // pending one.
        Field workThreads = SyvariaApplication.class.getDeclaredField("mWorkThreads");
        workThreads.setAccessible(true);
        WorkLoopers.drain((ScheduledThreadPoolExecutor) workThreads.get(SyvariaApplication.getInstance()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, none.getVisibility());
    }
}
