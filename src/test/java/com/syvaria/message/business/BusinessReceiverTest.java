/*
 * Checks that a business push broadcast from the push center ends up as a stored message in the
 * message center's process. sendPush puts the fields into the push JSON, broadcasts it to this
 * package and waits for the work threads. After that, the tests read the stored list.
 */
package com.syvaria.message.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.Build;

import com.syvaria.message.center.InMsgCenterProcess;
import com.syvaria.message.center.util.MessageProviderUtil;
import com.syvaria.message.model.Message;
import com.syvaria.message.model.MessageCenterModel;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BusinessReceiverTest extends InMsgCenterProcess {

    // A business push message, as the push center hands it on, becomes a message of the center.
    @Test
    public void pushMessageBecomesAMessage() throws Exception {
        sendPush(42, "");

        List<Message> messages = MessageProviderUtil.getMessageList(app);
        assertEquals(1, messages.size());
        Message msg = messages.get(0);
        assertEquals("business", msg.sub_type);
        assertEquals(app.getPackageName(), msg.pkgName);
        // The push carries no title, so the stored one is "Message". Its pop becomes desc, its
        // desc becomes ttsContent, and its single action feeds both the go and the reply intents.
        assertEquals("Message", msg.title);
        assertEquals("Your bill is ready", msg.desc);
        assertEquals("<p>Bill: 30</p>", msg.body);
        assertEquals("The bill for May is ready", msg.ttsContent);
        assertEquals(MessageCenterModel.SHOWTYPE.TYPE_CLOSE_REPLY, msg.dialogBtnType);
        assertEquals("com.example.BILL", msg.goBtnIntent.getAction());
        assertEquals("com.example.BILL", msg.replyIntent.getAction());
        // The push's mid is kept as text in data1.
        assertEquals("42", msg.data1);
    }

    @Test
    public void pushMessageForAnotherModelIsDropped() throws Exception {
        // A platform naming a model other than this device's drops the message.
        sendPush(43, "Other" + Build.MODEL);

        // With nothing stored, the list comes back null, not empty.
        assertNull(MessageProviderUtil.getMessageList(app));
    }

    private void sendPush(int mid, String platform) throws Exception {
        JSONObject content = new JSONObject()
                .put("body", "<p>Bill: 30</p>")
                .put("desc", "The bill for May is ready")
                .put("pop", "Your bill is ready")
                .put("show", true)
                .put("action", "intent:#Intent;action=com.example.BILL;end")
                .put("platform", platform);
        // content goes in as a JSON string inside the outer object, not as a nested object.
        String json = new JSONObject().put("mid", mid).put("content", content.toString()).toString();
        // The push center's intent carries the type com.syvaria.pushcenter/business, which the
        // manifest's filter takes; Robolectric hands manifest receivers broadcasts by action only.
        Intent push = new Intent("com.syvaria.pushcenter.ACTION_PUSH_MSG").setPackage(app.getPackageName());
        // The broadcast below goes without the type, so this query checks that the manifest's
        // typed filter would pick BusinessReceiver.
        assertEquals(BusinessReceiver.class.getName(), app.getPackageManager().queryBroadcastReceivers(
                new Intent(push).setType("com.syvaria.pushcenter/business"), 0).get(0).activityInfo.name);
        app.sendBroadcast(push.putExtra("push_msg", json));
        // Delivery and storing happen on the main looper and on MessageApp's pool, so the reads
        // come only after both are idle.
        awaitWorkThreads();
    }
}
