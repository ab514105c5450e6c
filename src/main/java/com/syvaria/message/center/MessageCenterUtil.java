package com.syvaria.message.center;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.syvaria.message.model.MessageCenterModel;

/**
 * Posts a message to the message center: the message becomes a row of its provider, which the
 * center's DaemonService sees and shows.
 */
public class MessageCenterUtil {
    private static Context sContext;

    /** The popup's buttons, stored by ordinal as MessageCenterModel.SHOWTYPE. */
    public enum SHOWTYPE {
        TYPE_KNOWN_ONLY, TYPE_CLOSE_REPLY
    }

    /** A message to post; the intents are intent URIs (Intent.toUri). */
    public static class Message {
        public String sub_type;
        public String pkgName;
        public String title;
        public String desc;
        public String body;
        public String ttsContent;
        public SHOWTYPE dialogBtnType;
        public String goBtnTxt;
        public String goBtnIntent;
        public String replyIntent;
        public long delayTime;
        public boolean isShowInList;
        public boolean isShowDialogIfAppAliving;
        public long date;
        public String uuid;
        public String data1;
    }

    public static void prepare(Context context) {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Returns the new row's URI, or null when the provider refused it. */
    public static Uri postMessage(Message msg) {
        ContentValues values = new ContentValues();
        values.put("sub_type", msg.sub_type);
        values.put("pkgName", msg.pkgName);
        values.put("title", msg.title);
        values.put("desc", msg.desc);
        values.put("body", msg.body);
        values.put("ttsContent", msg.ttsContent);
        if (msg.dialogBtnType != null) {
            values.put("dialogBtnType", msg.dialogBtnType.ordinal());
        }
        values.put("goBtnTxt", msg.goBtnTxt);
        values.put("goBtnIntent", msg.goBtnIntent);
        values.put("replyIntent", msg.replyIntent);
        values.put("delayTime", msg.delayTime);
        values.put("isShowInList", msg.isShowInList ? 1 : 0);
        values.put("isShowDialogIfAppAliving", msg.isShowDialogIfAppAliving ? 1 : 0);
        values.put("date", msg.date);
        values.put("uuid", msg.uuid);
        values.put("data1", msg.data1);
        return sContext.getContentResolver().insert(MessageCenterModel.TableMessage.MESSAGE_URI, values);
    }
}
