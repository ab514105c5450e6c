/*
 * Checks MmsContentActivity against an in-memory MMS store shaped like the platform's pdu, addr
 * and part tables. storeMms registers the SMS and MMS stores and writes one unread MMS from 10086.
 * changed announces the change and runs the app's named threads until a condition holds, and open
 * shows MMS 1. One test follows a message from not downloaded, through the request to the MMS app,
 * to its text shown. The other checks the link made for an audio part.
 */
package com.syvaria.mms.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.syvaria.common.util.TimeUtil;
import com.syvaria.contact.biz.XmsBiz;
import com.syvaria.family.R;
import com.syvaria.testing.TableProvider;
import com.syvaria.testing.WorkLoopers;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MmsContentActivityTest {

    /** The platform's MMS store ("content://mms"): messages, their addresses and their parts. */
    public static class MmsProvider extends TableProvider {
        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database, new for each provider instance.
            mDb = SQLiteDatabase.create(null);
            mDb.execSQL("create table pdu (_id integer primary key, msg_box integer, date integer, read integer,"
                    + " locked integer, sub text, sub_cs integer, st integer, exp integer, m_size integer)");
            mDb.execSQL("create table addr (msg_id integer, address text, type integer)");
            mDb.execSQL("create table part (_id integer primary key, mid integer, ct text, _data text, text text,"
                    + " name text, cl text)");
            return true;
        }

        @Override
        protected String table(Uri uri) {
            List<String> path = uri.getPathSegments();
            return path.isEmpty() ? "pdu" : path.get(path.size() - 1);
        }
    }

    /**
     * Stored in the exp column in seconds; the expected hint formats it after multiplying by 1000
     * into milliseconds.
     */
    private static final long EXPIRES = 1767225600L;

    /**
     * Tells the store of a change, and lets its clock run: it waits 600 ms for more changes before it reads, on its
     * own threads.
     */
    private static void changed(BooleanSupplier loaded) throws InterruptedException {
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(Uri.parse("content://mms-sms"), null);
        // Only the two named threads are run, and only until loaded returns true.
        WorkLoopers.until(loaded, "sms db 2 thread", "mms db 2 thread");
    }

    /** MMS 1, unread, from 10086, in the download state st (128: not yet downloaded, 0: downloaded). */
    private static MmsProvider storeMms(int st) {
        // The SMS store is registered too and left empty.
        Robolectric.setupContentProvider(MmsListActivityTest.SmsProvider.class, "sms");
        MmsProvider store = Robolectric.setupContentProvider(MmsProvider.class, "mms");
        ContentValues pdu = new ContentValues();
        pdu.put("msg_box", 1);
        pdu.put("date", 1700000000L);
        pdu.put("read", 0);
        pdu.put("locked", 0);
        pdu.put("st", st);
        pdu.put("exp", EXPIRES);
        pdu.put("m_size", 3000);
        // The first pdu row takes _id 1, the id that the addr row, the parts and open all refer
        // to.
        store.insert(Uri.parse("content://mms"), pdu);
        ContentValues from = new ContentValues();
        from.put("msg_id", 1);
        from.put("address", "10086");
        from.put("type", 137);
        store.insert(Uri.parse("content://mms/1/addr"), from);
        return store;
    }

    private static MmsContentActivity open() {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MmsContentActivity.class)
                .putExtra("extra_mms_id", 1L);
        return Robolectric.buildActivity(MmsContentActivity.class, open).setup().get();
    }

    @Test
    public void anMmsNotYetDownloadedIsRequestedFromTheMmsAppAndShownWhenItArrives() throws InterruptedException {
        MmsProvider store = storeMms(128);
        changed(() -> XmsBiz.getInstance().getMms(1) != null);

        MmsContentActivity activity = open();
        TextView hint = (TextView) activity.findViewById(R.id.text_error_hint);
        // The 3000 stored bytes show as 2 KB, next to the expiry formatted from milliseconds.
        assertEquals("2 KB, expires " + TimeUtil.simpleFormat(activity, EXPIRES * 1000), hint.getText().toString());
        // The layout_delete_mms row reads Download while the message is not downloaded.
        assertEquals("Download", ((TextView) activity.findViewById(R.id.text_delete_mms)).getText().toString());

        activity.findViewById(R.id.layout_delete_mms).performClick();
        List<Intent> started = shadowOf(activity).getAllStartedServices();
        // The download request is the last service started, addressed by explicit component to the
        // MMS app's TransactionService.
        Intent request = started.get(started.size() - 1);
        assertEquals("com.android.mms", request.getComponent().getPackageName());
        assertEquals("com.android.mms.transaction.TransactionService", request.getComponent().getClassName());
        assertEquals("content://mms/1", request.getStringExtra("uri"));
        assertEquals(1, request.getIntExtra("type", 0));
        // The hint switches to Downloading… at once, before anything changes in the store.
        assertEquals("Downloading…", hint.getText().toString());

        // The MMS app stores the message and its text.
        ContentValues done = new ContentValues();
        done.put("st", 0);
        store.update(Uri.parse("content://mms"), done, "_id = 1", null);
        ContentValues text = new ContentValues();
        text.put("mid", 1);
        text.put("ct", "text/plain");
        text.put("text", "photos from the trip");
        // The part's text column carries the message text, and mid ties it to MMS 1.
        store.insert(Uri.parse("content://mms/part"), text);
        TextView content = (TextView) activity.findViewById(R.id.text_mms_info);
        // The text view turns visible only once the reloaded message has its text part.
        changed(() -> content.getVisibility() == View.VISIBLE);
        // trim is used because the view may put whitespace around the message text.
        assertEquals("photos from the trip", content.getText().toString().trim());
    }

    @Test
    public void theAudioLinkCoversExactlyItsText() throws InterruptedException {
        MmsProvider store = storeMms(0);
        ContentValues audio = new ContentValues();
        audio.put("mid", 1);
        audio.put("ct", "audio/amr");
        audio.put("cl", "voice.amr");
        // An audio part with a cl name and no text.
        store.insert(Uri.parse("content://mms/part"), audio);
        // The stored message is already downloaded (st 0), so the activity opens on its parts.
        changed(() -> XmsBiz.getInstance().getMms(1) != null);

        MmsContentActivity activity = open();
        Spanned content = (Spanned) ((TextView) activity.findViewById(R.id.text_mms_info)).getText();
        // There must be exactly one clickable span, covering the "[audio]" label and nothing more.
        ClickableSpan[] links = content.getSpans(0, content.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        assertEquals("[audio]", content.subSequence(content.getSpanStart(links[0]), content.getSpanEnd(links[0])).toString());
    }
}
