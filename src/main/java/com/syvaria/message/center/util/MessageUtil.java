/*
 * Turns one row of the message table into a Message by decoding the stored form of each field: a
 * file path becomes a Bitmap, ints become enum values or booleans, URI strings become Intents and
 * JSON objects become string maps. Each helper returns null or a default for empty or malformed
 * input instead of throwing, so one bad column does not stop the row from loading.
 */
package com.syvaria.message.center.util;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.syvaria.message.model.Message;
import com.syvaria.message.model.MessageCenterModel.SHOWTYPE;
import com.syvaria.message.model.MessageCenterModel.TITLE_BG_TYPE;

import java.io.File;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageUtil {
    /**
     * Reads columns by fixed position, 0 to 28, so the cursor must carry the full column set in
     * this order and already sit on a row. MessageProviderUtil queries with a null projection.
     */
    public static Message convertToMessage(Cursor cur) {
        Message msg = new Message();

        msg._id = cur.getInt(0); //id
        msg.sub_type = cur.getString(1); //sub_type
        msg.pkgName = cur.getString(2); //pkgName
        msg.title = cur.getString(3); //title
        msg.desc = cur.getString(4); //desc

        String iconPath = cur.getString(5); //icon
        msg.icon = convertBitmap(iconPath);
        int bgType = cur.getInt(6); //bg_type
        msg.titleBgType = convertBgType(bgType);
        msg.body = cur.getString(7); //body
        msg.ttsContent = cur.getString(8); //ttsConent

        int dialogBtnType = cur.getInt(9); //dialogButtonType
        msg.dialogBtnType = convertShowType(dialogBtnType);
        msg.knowBtnTxt = cur.getString(10); //knowButtonText
        msg.closeBtnTxt = cur.getString(11);
        msg.replyBtnTxt = cur.getString(12);

        msg.goBtnTxt = cur.getString(13); //goButtonText
        String goBtnIntent = cur.getString(14); //goButtonIntent
        msg.goBtnIntent = deserializationIntent(goBtnIntent);
        String goBtnExtra = cur.getString(15); //goButtonExtra
        msg.goBtnExtraMap = convertJson(goBtnExtra);

        String replyIntent = cur.getString(16); //replyIntent
        msg.replyIntent = deserializationIntent(replyIntent);
        String replyExtra = cur.getString(17); //replyExtra
        msg.replyExtraMap = convertJson(replyExtra);

        msg.delayTime = cur.getLong(18); //delayTime
        // Only the value 1 reads as true; 0, 2 or any other int gives false.
        msg.isRead = cur.getInt(19) == 1 ? true : false;
        msg.isShowInList = cur.getInt(20) == 1 ? true : false;
        msg.isShowDialogIfAppAliving = cur.getInt(21) == 1 ? true : false;
        msg.date = cur.getLong(22); //date
        msg.uuid = cur.getString(23); // uuid

        msg.data1 = cur.getString(24); //data1
        msg.data2 = cur.getString(25); //data2
        msg.data3 = cur.getString(26); //data3
        msg.data4 = cur.getString(27); //data4
        msg.data5 = cur.getString(28); //data5

        return msg;
    }

    /**
     * Returns null for empty text or malformed JSON. Values come from optString, so a number or
     * nested object is stored as its string form; for example, {"a":1} gives a -> "1".
     */
    private static Map<String, String> convertJson(String json) {
        Map<String, String> ret = null;

        if (TextUtils.isEmpty(json)) {
        } else {
            ret = new HashMap<String, String>();
            try {
                JSONObject jsonObject = new JSONObject(json);
                Iterator<?> iter = jsonObject.keys();
                while (iter.hasNext()) {
                    String key = (String) iter.next();
                    String value = jsonObject.optString(key);
                    ret.put(key, value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ret = null;
            }
        }

        return ret;
    }

    /**
     * Returns null when the path is empty or the file is missing. A file that cannot be decoded
     * also yields null from BitmapFactory.
     */
    private static Bitmap convertBitmap(String iconPath) {
        Bitmap bitmap = null;

        if (TextUtils.isEmpty(iconPath)) {
        } else {
            File file = new File(iconPath);
            if (file.exists()) {
                bitmap = BitmapFactory.decodeFile(iconPath);
            }
        }

        return bitmap;
    }

    /**
     * Matches the stored int against enum ordinals, so reordering SHOWTYPE changes how saved rows
     * decode. Any unmatched value falls back to TYPE_KNOWN_ONLY.
     */
    private static SHOWTYPE convertShowType(int type) {
        SHOWTYPE ret = SHOWTYPE.TYPE_KNOWN_ONLY;
        if (SHOWTYPE.TYPE_KNOWN_ONLY.ordinal() == type) {
            ret = SHOWTYPE.TYPE_KNOWN_ONLY;
        } else if (SHOWTYPE.TYPE_CLOSE_REPLY.ordinal() == type) {
            ret = SHOWTYPE.TYPE_CLOSE_REPLY;
        }

        return ret;
    }

    /**
     * Uses the same ordinal matching as convertShowType. Values outside the three listed constants
     * give DEFAULT.
     */
    private static TITLE_BG_TYPE convertBgType(int type) {
        TITLE_BG_TYPE ret = TITLE_BG_TYPE.DEFAULT;
        if (TITLE_BG_TYPE.DEFAULT.ordinal() == type) {
            ret = TITLE_BG_TYPE.DEFAULT;
        } else if (TITLE_BG_TYPE.GREEN.ordinal() == type) {
            ret = TITLE_BG_TYPE.GREEN;
        } else if (TITLE_BG_TYPE.BLUE.ordinal() == type) {
            ret = TITLE_BG_TYPE.BLUE;
        }

        return ret;
    }

    /**
     * Parses a string in Intent URI form with flags 0. Empty input or a URISyntaxException gives
     * null.
     */
    public static Intent deserializationIntent(String intentStr) {
        Intent intent = null;
        if (TextUtils.isEmpty(intentStr)) {
        } else {
            try {
                intent = Intent.parseUri(intentStr, 0);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }

        return intent;
    }
}
