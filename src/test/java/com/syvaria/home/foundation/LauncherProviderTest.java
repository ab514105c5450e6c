/*
 * Drives the launcher's storage from outside through LauncherUtil and the provider URI, then
 * checks each result both through LauncherUtil's own queries and in the items LauncherBiz holds.
 * Apps and contacts are put on and taken off, screens are filled until a new one is made or an
 * insert is refused, and the desktop is read and written back as a JSON backup through the
 * LAUNCHER_BACKUP path. The desktop() helper turns the stored desktop into comparable strings so a
 * restore can be checked cell by cell.
 */
package com.syvaria.home.foundation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.syvaria.common.util.LauncherUtil;
import com.syvaria.common.util.LauncherUtil.LauncherProviderModel;
import com.syvaria.contact.biz.model.ContactInfo;
import com.syvaria.contact.biz.model.PhoneNumberEx;
import com.syvaria.family.R;
import com.syvaria.home.biz.LauncherBiz;
import com.syvaria.home.biz.LauncherModel;
import com.syvaria.home.biz.RecordingCallbacks;
import com.syvaria.home.biz.model.ItemInfo;
import com.syvaria.home.biz.model.LauncherContactInfo;
import com.syvaria.home.launcher.Launcher;
import com.syvaria.home.launcher.LauncherConfig;
import com.syvaria.testing.Await;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The Box and the contact screens put items on the desktop and take them off through the
// launcher's provider, with LauncherUtil.
@RunWith(RobolectricTestRunner.class)
public class LauncherProviderTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void appGoesOnAndOffTheDesktop() {
        RecordingCallbacks.installApp(context, "com.example.radio", "com.example.radio.Radio");

        assertEquals(LauncherUtil.RESULT_SUCCEED,
                LauncherUtil.insertAppToLauncher(context, "com.example.radio", "com.example.radio.Radio"));
        assertTrue(LauncherUtil.isAppInLauncher(context, "com.example.radio", "com.example.radio.Radio"));
        // Exactly one stored item for the package means the insert made a single tile and no
        // duplicate.
        assertEquals(1, LauncherBiz.getInstance().getAppInfosByPackageName("com.example.radio").size());

        // Removal uses the same package and class pair as the insert, and both the stored list and
        // the provider query must then show the app gone.
        assertEquals(LauncherUtil.RESULT_SUCCEED,
                LauncherUtil.removeAppFromLauncher(context, "com.example.radio", "com.example.radio.Radio"));
        assertTrue(LauncherBiz.getInstance().getAppInfosByPackageName("com.example.radio").isEmpty());
        assertFalse(LauncherUtil.isAppInLauncher(context, "com.example.radio", "com.example.radio.Radio"));
    }

    @Test
    public void contactGoesOnAndOffTheContactScreen() {
        // contact(42, "Anna") builds the phone number 13800000042, which the stored copy must keep
        // unchanged.
        assertEquals(LauncherUtil.RESULT_SUCCEED, LauncherUtil.insertContactToLauncher(context, contact(42, "Anna")));

        assertTrue(LauncherUtil.isContactInLauncher(context, 42));
        LauncherContactInfo stored = LauncherBiz.getInstance().getContactInfoByContactId(42);
        assertEquals("Anna", stored.contactName);
        assertEquals("13800000042", stored.contactPhone);
        // Contacts go on the separate contact screen, LauncherModel.CONTACT_SCREENID, and not on
        // an app screen.
        assertEquals(LauncherModel.CONTACT_SCREENID, stored.screenId);

        assertEquals(LauncherUtil.RESULT_SUCCEED, LauncherUtil.removeContactFromLauncher(context, 42));
        assertNull(LauncherBiz.getInstance().getContactInfoByContactId(42));
    }

    // The contact list marks each contact that is on the desktop; the provider lists them all.
    @Test
    public void allContactsOnTheDesktopAreListed() {
        assertEquals(LauncherUtil.RESULT_SUCCEED, LauncherUtil.insertContactToLauncher(context, contact(1, "Anna")));
        assertEquals(LauncherUtil.RESULT_SUCCEED, LauncherUtil.insertContactToLauncher(context, contact(2, "Ben")));

        // The ids come back as Long, so the check uses 1L and 2L; an int literal would box to
        // Integer and never match.
        List<Long> listed = LauncherUtil.getAllContactInLauncher(context);

        assertEquals(2, listed.size());
        // The list is passed as the failure message so a mismatch prints what was listed.
        assertTrue(listed.toString(), listed.contains(1L) && listed.contains(2L));
    }

    // Apps go on the first app screen with room, the default screen keeping one cell free, and
    // then on a new screen.
    @Test
    public void appsFillTheDefaultScreenThenANewOne() throws Exception {
        RecordingCallbacks home = new RecordingCallbacks();
        // The model is loaded and the screen list noted before any insert, so that a screen added
        // by the inserts can be told apart from the existing ones.
        home.load(LauncherModel.getInstance());
        List<Long> screensBefore = LauncherBiz.getInstance().getScreenIds();

        for (int i = 1; i <= 6; i++) {
            RecordingCallbacks.installApp(context, "com.example.app" + i, "com.example.app" + i + ".Main");
            assertEquals(LauncherUtil.RESULT_SUCCEED,
                    LauncherUtil.insertAppToLauncher(context, "com.example.app" + i, "com.example.app" + i + ".Main"));
        }

        long defaultScreen = LauncherConfig.getInstance().getDefaultScreen();
        int onDefault = 0;
        for (ItemInfo item : LauncherBiz.getInstance().getAllItemInfoList()) {
            // Counts every item placed straight on the desktop (container -100) on the default
            // screen, whatever put it there.
            onDefault += item.container == -100 && item.screenId == defaultScreen ? 1 : 0;
        }
        // A full 2 by 3 grid less the one free cell gives 2 * 3 - 1 = 5, so the sixth app cannot
        // fit on the default screen.
        assertEquals(2 * 3 - 1, onDefault);
        List<Long> screens = LauncherBiz.getInstance().getScreenIds();
        // The last screen id must not have existed before the inserts, and app6, the sixth insert,
        // must be the item stored on it.
        long last = screens.get(screens.size() - 1);
        assertFalse(screensBefore.contains(last));
        assertEquals(last, LauncherBiz.getInstance().getAppInfosByPackageName("com.example.app6").get(0).screenId);
    }

    // The contact screen holds one contact a cell (2 by 3); the next one is refused as full.
    @Test
    public void fullContactScreenRefusesAContact() {
        // Six contacts fill the six cells; ids 1 to 6 give the phones 13800000001 to 13800000006.
        for (int i = 1; i <= 6; i++) {
            assertEquals(LauncherUtil.RESULT_SUCCEED, LauncherUtil.insertContactToLauncher(context, contact(i, "C" + i)));
        }
        // The seventh is refused with RESULT_LAUNCHER_FULL and nothing is stored for it, so no
        // occupied cell is overwritten.
        assertEquals(LauncherUtil.RESULT_LAUNCHER_FULL, LauncherUtil.insertContactToLauncher(context, contact(7, "C7")));
        assertNull(LauncherBiz.getInstance().getContactInfoByContactId(7));
    }

    // An outside backup app reads the desktop as JSON and later writes it back while the home
    // screen is open; the home screen then starts afresh.
    @Test
    public void backupRestoresTheDesktop() throws Exception {
        RecordingCallbacks.installApp(context, "com.google.android.deskclock", "com.google.android.deskclock.DeskClock");
        // With the welcome page marked as seen, the Launcher goes straight to the desktop; the
        // hidden loading view is taken as the sign that the desktop has loaded.
        LauncherConfig.getInstance().setWelcomeShowed();
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        View loading = launcher.findViewById(R.id.loading);
        Await.onMainLooper(() -> loading.getVisibility() == View.GONE);
        List<String> before = desktop();
        // The query on this path returns one row whose "backup" column holds the whole desktop as
        // a string.
        Uri uri = Uri.parse("content://" + LauncherProviderModel.LAUNCHER_AUTHORITY + "/LAUNCHER_BACKUP/1");
        ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(uri, null, null, null, null);
        c.moveToFirst();
        String backup = c.getString(c.getColumnIndex("backup"));
        c.close();

        // The desktop is changed between the read and the write, so only a real restore can make
        // the final comparison pass.
        LauncherUtil.removeAppFromLauncher(context, "com.google.android.deskclock", "com.google.android.deskclock.DeskClock");
        assertFalse(desktop().equals(before));
        ContentValues values = new ContentValues();
        values.put("backup", backup);
        // The update reports one restored row. The restore makes the Launcher start another
        // activity, so the comparison waits until that has happened.
        assertEquals(1, cr.update(uri, values, null, null));
        Await.onMainLooper(() -> shadowOf(launcher).peekNextStartedActivity() != null);

        assertEquals(before, desktop());
    }

    // A backup whose entry lacks a field is refused, and the desktop stays as it was.
    @Test
    public void aBackupWithAnEntryLackingAFieldLeavesTheDesktop() {
        RecordingCallbacks.installApp(context, "com.example.radio", "com.example.radio.Radio");
        LauncherUtil.insertAppToLauncher(context, "com.example.radio", "com.example.radio.Radio");
        List<String> before = desktop();
        Uri uri = Uri.parse("content://" + LauncherProviderModel.LAUNCHER_AUTHORITY + "/LAUNCHER_BACKUP/1");
        ContentValues values = new ContentValues();
        // The one entry has only a title, an empty intent and an item type.
        values.put("backup", "{\"items\":[{\"title\":\"Radio\",\"intent\":\"\",\"itemType\":0}]}");

        // -1 from update marks the refusal. The main looper is then idled so that any work the
        // call posted has run before the desktop is compared.
        assertEquals(-1, context.getContentResolver().update(uri, values, null, null));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(before, desktop());
    }

    /**
     * Builds a contact with a single phone: "138000000" followed by the id padded to two digits,
     * so id 7 gives 13800000007 and id 42 gives 13800000042.
     */
    private static ContactInfo contact(long id, String name) {
        ContactInfo contact = new ContactInfo();
        contact.contactId = id;
        contact.contactName = name;
        contact.phoneList = new ArrayList<ContactInfo.PhoneItem>();
        ContactInfo.PhoneItem phone = new ContactInfo.PhoneItem();
        phone.phoneNumberEx = PhoneNumberEx.valueOf("138000000" + (id < 10 ? "0" + id : String.valueOf(id)));
        contact.phoneList.add(phone);
        return contact;
    }

    /** The stored desktop without contacts (the restore keeps only contacts of the phone book). */
    private static List<String> desktop() {
        List<String> items = new ArrayList<String>();
        for (ItemInfo item : LauncherBiz.getInstance().getAllFavoritesList()) {
            if (!(item instanceof LauncherContactInfo)) {
                // Each entry has the form key@container/screen/cellX,cellY, so two desktops are
                // equal only when the same items sit in the same cells in the same list order.
                items.add(item.getKey() + "@" + item.container + "/" + item.screenId + "/" + item.cellX + "," + item.cellY);
            }
        }
        return items;
    }
}
