package com.syvaria.contact.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.syvaria.family.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AttachPhotoActivityTest {

    private static AttachPhotoActivity attach(String image) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, AttachPhotoActivity.class).setData(Uri.parse(image));
        return Robolectric.buildActivity(AttachPhotoActivity.class, intent).setup().get();
    }

    @Test
    public void anImageAsksForTheContactAndACancelledPickEndsIt() {
        AttachPhotoActivity activity = attach("file:///sdcard/DCIM/photo.jpg");

        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ContactSelectionActivity.class.getName(), pick.intent.getComponent().getClassName());
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals(Phone.CONTENT_TYPE, pick.intent.getType());

        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aGifIsRefused() {
        AttachPhotoActivity activity = attach("file:///sdcard/DCIM/anim.gif");
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.camera_unsupported_file_type), ShadowToast.getTextOfLatestToast());
    }
}
