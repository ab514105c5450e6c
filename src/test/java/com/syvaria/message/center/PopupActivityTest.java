/*
 * Checks the popup side of the message center. MessageCenterUtil posts messages, DaemonService
 * queues them and starts PopupActivity, and the popup stacks a newer message over the one it
 * shows. Its buttons let each message go. onTop fakes the task ActivityManager reports on top,
 * which decides whether a new popup starts, an open one takes the message, or the sender's app
 * keeps it. text reads a TextView by id, and the unread count is read through MessageCenterBiz, as
 * the home screen does.
 */
package com.syvaria.message.center;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.syvaria.home.biz.MessageCenterBiz;
import com.syvaria.message.model.MessageCenterModel;
import com.syvaria.testing.Await;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PopupActivityTest extends InMsgCenterProcess {

    // Posted messages are stored, DaemonService queues each and opens the popup; a message that
    // comes while the popup is open is shown on top, and letting each go shows the one below.
    @Test
    public void postedMessagesPopUpAndAreLetGoOneByOne() throws Exception {
        // DaemonService must be running before posting, since it queues messages and opens the
        // popup.
        startDaemonService();
        MessageCenterUtil.Message first = message("com.example.weather", "w1", "Rain tomorrow");
        first.replyIntent = "intent:#Intent;action=com.example.REPLY;end";
        Uri firstUri = MessageCenterUtil.postMessage(first);
        // Storing and queuing run on MessageApp's work threads, so the popup intent exists only
        // after they are idle.
        awaitWorkThreads();

        Intent popup = shadowOf(app).getNextStartedActivity();
        assertEquals(PopupActivity.class.getName(), popup.getComponent().getClassName());
        // The popup learns which message to show from the Uri that postMessage returned.
        assertEquals(firstUri, popup.getParcelableExtra(PopupActivity.EXTRA_MSG_URI));
        // The home screen's count, read from the provider.
        assertEquals(1, MessageCenterBiz.getInstance().getUnreadMessageCount());

        final PopupActivity activity = Robolectric.buildActivity(PopupActivity.class, popup).setup().get();
        assertEquals("Weather", text(activity, R.id.title));
        assertEquals("Rain tomorrow", text(activity, R.id.tv));
        // TYPE_CLOSE_REPLY shows the close and reply buttons and hides know and go.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_close_reply).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_know).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_go).getVisibility());

        // With PopupActivity reported on top, the next message goes to this open popup rather than
        // to a new start.
        onTop(PopupActivity.class.getName());
        MessageCenterUtil.Message second = message("com.example.weather", "w2", "Wind at noon");
        second.dialogBtnType = MessageCenterUtil.SHOWTYPE.TYPE_KNOWN_ONLY;
        MessageCenterUtil.postMessage(second);
        awaitWorkThreads();
        Await.onMainLooper(() -> "Wind at noon".equals(text(activity, R.id.tv)));
        assertNull("the open popup takes it", shadowOf(app).getNextStartedActivity());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_know).getVisibility());
        // Both messages are unread, so the count shows 2 while the second is on top.
        assertEquals("2 unread", text(activity, R.id.msg_count));

        // Letting the top message go shows the one below and lowers the unread count to 1.
        activity.findViewById(R.id.btn_know).performClick();
        assertEquals("Rain tomorrow", text(activity, R.id.tv));
        assertEquals(1, MessageCenterBiz.getInstance().getUnreadMessageCount());

        // Reply starts the first message's replyIntent, marks it read and finishes the popup.
        activity.findViewById(R.id.btn_reply).performClick();
        assertEquals("com.example.REPLY", shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(0, MessageCenterBiz.getInstance().getUnreadMessageCount());
        assertTrue(activity.isFinishing());
    }

    // Closing an SMS card tells the SMS side that it is read, and fires the sender's stored
    // PendingIntent once.
    @Test
    public void closingAnSmsCardMarksTheSmsReadAndTellsTheSender() throws Exception {
        startDaemonService();
        Intent handled = new Intent("com.example.HANDLED");
        Bundle extras = new Bundle();
        extras.putParcelable("pi", PendingIntent.getBroadcast(app, 0, handled, PendingIntent.FLAG_IMMUTABLE));
        // The method name joins the pkgName and uuid of the SMS message posted below with an
        // underscore. The provider keeps the PendingIntent passed under "pi" for it and reports
        // that with the returned flag.
        Bundle stored = app.getContentResolver().call(MessageCenterModel.TableMessage.MESSAGE_URI,
                "com.syvaria.smsdialog_10086", null, extras);
        assertTrue(stored.getBoolean("store_pendint_intent_key"));

        // The uuid carries the sender's number and desc the SMS text; both come back in the read
        // broadcast.
        MessageCenterUtil.Message sms = message("com.syvaria.smsdialog", "10086", "See you at six");
        MessageCenterUtil.postMessage(sms);
        awaitWorkThreads();
        PopupActivity activity = Robolectric.buildActivity(PopupActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        activity.findViewById(R.id.btn_close).performClick();

        List<String> actions = new ArrayList<String>();
        Intent readed = null;
        // getBroadcastIntents holds every broadcast sent in this test, including the one fired
        // through the stored PendingIntent.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            actions.add(sent.getAction());
            if ("com.syvaria.mms.action.ACTION_READED_SMS".equals(sent.getAction())) {
                readed = sent;
            }
        }
        assertTrue(actions.toString(), actions.contains("com.example.HANDLED"));
        assertEquals("10086", readed.getStringExtra("extra_phone_number"));
        assertEquals("See you at six", readed.getStringExtra("extra_sms_body"));
        assertTrue(activity.isFinishing());
    }

    // A sender that wants no popup while its own screen is on top gets its message marked read.
    @Test
    public void messageOfTheAppOnTopIsOnlyMarkedRead() throws Exception {
        startDaemonService();
        onTop("com.example.chat.MainActivity");
        MessageCenterUtil.Message chat = message("com.example.chat", "c1", "Hi there");
        // This sender asks for no popup while its app is alive, and onTop above puts its screen
        // first.
        chat.isShowDialogIfAppAliving = false;
        MessageCenterUtil.postMessage(chat);
        awaitWorkThreads();

        assertNull(shadowOf(app).getNextStartedActivity());
        // No popup starts, and the unread count of 0 shows the message was marked read.
        assertEquals(0, MessageCenterBiz.getInstance().getUnreadMessageCount());
    }

    private void onTop(String className) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // The package is the class name up to the last dot, so com.example.chat.MainActivity gives
        // com.example.chat.
        task.topActivity = new ComponentName(className.substring(0, className.lastIndexOf('.')), className);
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
    }

    private static String text(PopupActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
