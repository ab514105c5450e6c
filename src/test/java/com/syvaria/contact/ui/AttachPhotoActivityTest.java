/*
 * Robolectric tests that drive AttachPhotoActivity, plus a contacts provider that other tests in
 * this package reuse through PhoneListActivityTest.contact. In the main test the activity, started
 * with an image URI, first asks for a contact, then hands the image to the crop screen, and on the
 * crop result stores the photo for that contact. The test answers each started-for-result intent
 * by hand with receiveResult, then reads the provider's data table directly through mDb. The
 * second test checks that a GIF is turned away before any screen starts.
 */
package com.syvaria.contact.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;

import com.syvaria.contact.biz.ContactBiz;
import com.syvaria.contact.ui.camera.CropImageActivity2;
import com.syvaria.family.R;
import com.syvaria.phone.ui.PhoneListActivityTest;
import com.syvaria.testing.TableProvider;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AttachPhotoActivityTest {

    /**
     * The platform's contacts store ("content://com.android.contacts"): raw contacts and their data rows, with the
     * SIM-contact mark that some devices have (the store probes for it while no provider is there yet).
     */
    public static class ContactsProvider extends TableProvider {
        /**
         * Each provider instance gets a fresh in-memory database (a null path), so rows never
         * carry over between providers. The two triggers copy what the platform's store does on
         * insert, so the app sees a contact and its name without a test writing contact_id or
         * display_name itself.
         */
        @Override
        public boolean onCreate() {
            mDb = SQLiteDatabase.create(null);
            // Only deleted and indicate_phone_or_sim_contact have defaults, 0 and -1, so a raw
            // contact inserted without them reads as not deleted and unmarked.
            mDb.execSQL("create table raw_contacts (_id integer primary key, contact_id integer, display_name text,"
                    + " display_name_source integer, deleted integer default 0,"
                    + " indicate_phone_or_sim_contact integer default -1, account_type text, account_name text,"
                    + " aggregation_mode integer)");
            // As the platform does: a new raw contact is its own contact, and its name row names it.
            mDb.execSQL("create trigger aggregate after insert on raw_contacts when new.contact_id is null begin"
                    + " update raw_contacts set contact_id = new._id where _id = new._id; end");
            // data15 is a blob; the photo test reads the Photo row's bytes from this column.
            mDb.execSQL("create table data (_id integer primary key, raw_contact_id integer, mimetype text,"
                    + " data1 text, data2 integer, data15 blob, is_super_primary integer)");
            mDb.execSQL("create table contacts (_id integer primary key, lookup text)");
            mDb.execSQL("create trigger named after insert on data when new.mimetype = '"
                    + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "' begin update raw_contacts"
                    + " set display_name = new.data1, display_name_source = 40 where _id = new.raw_contact_id; end");
            return true;
        }

        /**
         * For any two-segment path, such as contacts/7, the caller's selection is replaced by a
         * match on the trailing id; one-segment paths keep the given selection.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (uri.getPathSegments().size() == 2) {
                // One contact: contacts/<id>.
                selection = "_id = " + ContentUris.parseId(uri);
            }
            return super.query(uri, projection, selection, args, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Every insert, whatever its table, fires a change on Contacts.CONTENT_URI, so
            // observers of the contacts list also hear about new data rows, such as a second
            // number added by a test.
            Uri row = super.insert(uri, values);
            RuntimeEnvironment.getApplication().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
            return row;
        }
    }


    /**
     * setup() takes the activity through create, start and resume, so whatever it starts at launch
     * is already recorded on its shadow.
     */
    private static AttachPhotoActivity attach(String image) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, AttachPhotoActivity.class).setData(Uri.parse(image));
        return Robolectric.buildActivity(AttachPhotoActivity.class, intent).setup().get();
    }

    /**
     * Writes a real 60 by 60 solid red JPEG at quality 90 and returns its path, so the crop result
     * points at a decodable image whatever the file is called.
     */
    private static String picture(File dir, String name) throws Exception {
        File file = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getPath();
    }

    @Test
    public void theImageBecomesThePhotoOfThePickedContactAfterTheCrop() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContactsProvider contacts = PhoneListActivityTest.contact(7, "Mum", "13800138000");
        // The activity is started only once the condition given to storesLoad, that ContactBiz
        // finds contact 7, holds.
        PhoneListActivityTest.storesLoad(() -> ContactBiz.getInstance().findContactByContactId(7) != null);

        AttachPhotoActivity activity = attach("file:///sdcard/DCIM/photo.jpg");

        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ContactSelectionActivity.class.getName(), pick.intent.getComponent().getClassName());
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals(Phone.CONTENT_TYPE, pick.intent.getType());
        // The pick is answered with contacts/7, the two-segment form that ContactsProvider.query
        // narrows to _id = 7.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")));

        // The crop screen starts only after the pick result, and gets the original image URI as a
        // string extra.
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CropImageActivity2.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals("file:///sdcard/DCIM/photo.jpg", crop.intent.getStringExtra("extra_image_uri"));
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent()
                .putExtra("extra_compounded_image_path", picture(app.getCacheDir(), "crop.dat"))
                .putExtra("extra_source_image_path", picture(app.getCacheDir(), "src.dat")));

        // Success shows three ways: the activity finishes, ContactBiz has a crop photo for 7, and
        // raw contact 7 has a Photo row with bytes in data15.
        assertTrue(activity.isFinishing());
        assertNotNull(ContactBiz.getInstance().getContactCropPhoto(7));
        try (Cursor photo = contacts.mDb.query("data", new String[] {"data15"}, "raw_contact_id = 7 and mimetype = ?",
                new String[] {Photo.CONTENT_ITEM_TYPE}, null, null, null)) {
            assertTrue(photo.moveToFirst());
            assertTrue(photo.getBlob(0).length > 0);
        }
    }

    @Test
    public void aGifIsRefused() {
        AttachPhotoActivity activity = attach("file:///sdcard/DCIM/anim.gif");
        // Idling the main looper runs what the activity posted, so the refusal and its toast have
        // happened before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.camera_unsupported_file_type), ShadowToast.getTextOfLatestToast());
    }
}
