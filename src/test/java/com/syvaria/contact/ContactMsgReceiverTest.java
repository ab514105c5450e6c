/*
 * Checks that ContactMsgReceiver, sent a broadcast naming a caller action, answers with a
 * broadcast of that action carrying unread counts. The call-log and SMS providers are fakes from
 * other test classes. They are filled with known rows before the stores load: two missed calls
 * that differ in their last flag, and one unread SMS.
 */
package com.syvaria.contact;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ContentValues;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.CallLog;

import com.syvaria.contact.biz.CallBiz;
import com.syvaria.contact.biz.XmsBiz;
import com.syvaria.mms.ui.MmsListActivityTest.SmsProvider;
import com.syvaria.phone.ui.PhoneListActivityTest;
import com.syvaria.phone.ui.PhoneListActivityTest.CallLogProvider;
import com.syvaria.testing.Await;

import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactMsgReceiverTest {

    @Test
    public void answersTheCallersActionWithTheUnreadCounts() throws InterruptedException {
        CallLogProvider calls = Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        // The two missed calls differ in the last flag, and only one of them is expected in
        // call_miss below.
        calls.call("13800138000", CallLog.Calls.MISSED_TYPE, 2000L, false);
        calls.call("10086", CallLog.Calls.MISSED_TYPE, 1000L, true);
        SmsProvider sms = Robolectric.setupContentProvider(SmsProvider.class, "sms");
        ContentValues unread = new ContentValues();
        unread.put("type", 1);
        unread.put("address", "10010");
        unread.put("date", 3000L);
        // read 0 marks the message as unread, which is the only thing mms_unread should count.
        unread.put("read", 0);
        unread.put("body", "hello");
        sms.insert(Uri.parse("content://sms"), unread);
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(Uri.parse("content://mms-sms"), null);
        // This waits until the call store holds both calls and the message store holds its one
        // message, so the receiver counts data that has already loaded.
        PhoneListActivityTest.storesLoad(() -> CallBiz.getInstance().getAllCallInfo() != null
                && CallBiz.getInstance().getAllCallInfo().size() == 2 && XmsBiz.getInstance().getAllXms().size() == 1);
        Application app = RuntimeEnvironment.getApplication();
        LinkedBlockingQueue<Intent> answers = new LinkedBlockingQueue<>();
        // The answer is caught by a receiver registered for the very action that the request
        // names.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        }, new IntentFilter("com.example.widget.UNREAD"));

        // An explicit component sends the request only to ContactMsgReceiver; caller_action names
        // the action it must answer with.
        app.sendBroadcast(new Intent().setComponent(new ComponentName(app, ContactMsgReceiver.class))
                .putExtra("caller_action", "com.example.widget.UNREAD"));

        Intent answer = Await.onMainLooper(answers);
        // Only one of the two missed calls counts, and the one unread SMS gives mms_unread 1.
        assertEquals(1, answer.getIntExtra("call_miss", -1));
        assertEquals(1, answer.getIntExtra("mms_unread", -1));
    }
}
