/*
 * Sets up two content providers: a fixed SIM phonebook under the "icc" authority and an empty
 * contacts store backed by an in-memory database. The test then waits until LauncherConfig records
 * that the SIM import is done. It reads the contacts store's data table directly to check that
 * each named SIM record became one raw contact with a name row and a phone row, and that the
 * record with an empty name was left out.
 */
package com.syvaria.home.foundation;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.syvaria.home.launcher.LauncherConfig;
import com.syvaria.testing.Await;
import com.syvaria.testing.TableProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SimCardImporterTest {

    /** The SIM card's phonebook ("content://icc/adn"): Mum, Dad and a record without a name. */
    public static class IccProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            // Returning true marks the provider as ready for queries.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Ignores the URI, projection, selection and order and returns the same three rows on
            // every call, in the columns name and number.
            MatrixCursor card = new MatrixCursor(new String[] {"name", "number"});
            card.addRow(new Object[] {"Mum", "13800138001"});
            card.addRow(new Object[] {"Dad", "13800138002"});
            card.addRow(new Object[] {"", "13800138003"});
            return card;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes change nothing, because the card is only read here.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    /** The platform's contacts store, empty: raw contacts and their data rows. */
    public static class ContactsProvider extends TableProvider {
        @Override
        public boolean onCreate() {
            // SQLiteDatabase.create(null) makes a database in memory, so the store starts empty
            // and lasts only as long as the provider.
            mDb = SQLiteDatabase.create(null);
            mDb.execSQL("create table raw_contacts (_id integer primary key, contact_id, display_name,"
                    + " deleted default 0, account_type, account_name, aggregation_mode)");
            // Each data row points to its raw contact by raw_contact_id; data1 holds the name or
            // the number, and mimetype tells which one it is.
            mDb.execSQL("create table data (_id integer primary key, raw_contact_id, mimetype, data1, data2)");
            return true;
        }
    }

    // The SIM is ready at start (the device's default) and the phonebook is empty: once the
    // contacts are loaded, the card's named records become contacts and the import is recorded.
    @Test
    public void theSimContactsBecomeContactsAfterTheStart() throws InterruptedException {
        Robolectric.setupContentProvider(IccProvider.class, "icc");
        ContactsProvider contacts = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);

        // Polls the main looper until the import has recorded itself as done; only then is the
        // data table complete.
        Await.onMainLooper(() -> LauncherConfig.getInstance().isImportedSimContacts());

        List<String> entries = new ArrayList<String>();
        // Rows are ordered by _id so the output follows the order they were inserted in: the name,
        // then the phone, for each raw contact.
        try (Cursor rows = contacts.mDb.query("data", new String[] {"raw_contact_id", "mimetype", "data1"}, null,
                null, null, null, "_id")) {
            while (rows.moveToNext()) {
                // Any mimetype other than the phone type is printed as a name.
                String kind = Phone.CONTENT_ITEM_TYPE.equals(rows.getString(1)) ? " phone " : " name ";
                entries.add(rows.getLong(0) + kind + rows.getString(2));
            }
        }
        // Raw contacts 1 and 2 belong to Mum and Dad, and no row carries 13800138003, the number
        // of the unnamed record.
        assertEquals("[1 name Mum, 1 phone 13800138001, 2 name Dad, 2 phone 13800138002]", entries.toString());
    }
}
