/*
 * Reads and changes rows of the message table through the ContentResolver. Queries turn each
 * cursor row into a Message with MessageUtil.convertToMessage and always close the cursor in a
 * finally block. Updates and deletes address messages by _id through an IN clause built by
 * createSelection. Deletes run on a worker thread from AppEnv.a and report through
 * DeleteMessageCallback, so callers get the outcome asynchronously, on that thread.
 */
package com.syvaria.message.center.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.syvaria.message.center.AppEnv;
import com.syvaria.message.model.Message;
import com.syvaria.message.model.MessageCenterModel;

import java.util.ArrayList;
import java.util.List;

public class MessageProviderUtil {
    /**
     * Returns only the first row the URI yields, or null when the query gives no cursor or no
     * rows.
     */
    public static Message getMessageByUri(Context context, Uri uri) {
        Cursor cur = null;
        try {
            cur = context.getContentResolver().query(uri, null, null, null, null);
            if (cur == null || !cur.moveToFirst()) {
                return null;
            }

            return MessageUtil.convertToMessage(cur);
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    /**
     * True only when at least one row was set to isRead=1. A null, empty or all-null list builds
     * no selection and returns false without touching the provider.
     */
    public static boolean setMessageListAsRead(Context context, List<Message> msgList) {
        boolean ret = false;
        String selection = createSelection(msgList);
        if (!TextUtils.isEmpty(selection)) {
            ContentValues values = createDigestValue();
            int result = context.getContentResolver().update(
                    MessageCenterModel.TableMessage.MESSAGE_URI, values, "_id" + " in " + selection, null);
            if (result > 0) {
                ret = true;
            }
        }
        return ret;
    }


    /**
     * The id is passed as a bound argument, so the selection text stays fixed.
     */
    public static Message getMessageById(Context context, int mId) {
        Cursor cur = null;
        try {
            cur = context.getContentResolver().query(
                    MessageCenterModel.TableMessage.MESSAGE_URI, null,
                    "_id" + "=?", new String[]{String.valueOf(mId)}, null);
            if (cur == null || !cur.moveToFirst()) {
                return null;
            }

            return MessageUtil.convertToMessage(cur);
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    /**
     * isRead 0 limits the result to unread rows. An empty title or uuid drops that filter.
     */
    public static List<Message> getMessageNotRead(Context context, String pkgName, String title, String uuid) {
        return queryMessageListBy(context, pkgName, title, uuid, 0);
    }

    public static List<Message> getMessageListBy(Context context, String pkgName) {
        // The value -1 hits the default branch in queryMessageListBy, so both read and unread rows
        // come back.
        return queryMessageListBy(context, pkgName, null, null, -1);
    }

    /**
     * Returns visible rows newest first, or null rather than an empty list when none match.
     */
    public static List<Message> getMessageList(Context context) {
        List<Message> ret = null;
        String selection = "isShowInList" + "=1";  // 列表可见
        Cursor cur = null;
        try {
            cur = context.getContentResolver().query(MessageCenterModel.TableMessage.MESSAGE_URI, null, selection, null,
                    "date" + " desc");
            if (cur == null || !cur.moveToFirst()) {
                return ret;
            }

            // Sized from the cursor count so the list does not grow while filling.
            ret = new ArrayList<Message>(cur.getCount());
            do {
                Message msg = MessageUtil.convertToMessage(cur);
                ret.add(msg);
            } while (cur.moveToNext());
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        return ret;
    }

    /**
     * If the list yields no ids, nothing runs and the callback is never called. Otherwise the
     * callback gets true when at least one row was deleted.
     */
    public static void deleteMessages(final Context context, List<Message> msgList, final DeleteMessageCallback callback) {
        final String selection = createSelection(msgList);
        if (!TextUtils.isEmpty(selection)) {
            AppEnv.a.runOnWorkThread(new Runnable() {
                @Override
                public void run() {
                    int result = context.getContentResolver().delete(
                            MessageCenterModel.TableMessage.MESSAGE_URI, "_id" + " in " + selection, null);
                    if (callback != null) {
                        callback.onFinish(result > 0);
                    }
                }
            });
        }
    }

    /**
     * Uses a separate URI with no selection, so which rows are removed is decided by the provider
     * for that URI.
     */
    public static void deleteAllMessages(final Context context, final DeleteMessageCallback callback) {
        AppEnv.a.runOnWorkThread(new Runnable() {
            @Override
            public void run() {
                int result = context.getContentResolver().delete(
                        MessageCenterModel.TableMessage.MESSAGE_DELETE_ALL_URI, null, null);
                if (callback != null) {
                    callback.onFinish(result > 0);
                }
            }
        });
    }

    /**
     * Returns null when pkgName is empty or no row matches. isRead 0 adds isRead=0, 1 adds
     * isRead=1, and any other value adds no read filter. For example, pkgName p, title t, an empty
     * uuid and isRead 0 give "pkgName=? and title=? and isRead=0" with args {p, t}.
     */
    private static List<Message> queryMessageListBy(Context context, String pkgName, String title, String uuid, int isRead) {
        List<Message> ret = null;
        if (!TextUtils.isEmpty(pkgName)) {
            String selection = "pkgName" + "=?";
            List<String> selectionList = new ArrayList<String>();
            selectionList.add(String.valueOf(pkgName));

            if (!TextUtils.isEmpty(title)) {
                selection += " and " + "title" + "=?";
                selectionList.add(String.valueOf(title));
            }

            if (!TextUtils.isEmpty(uuid)) {
                selection += " and " + "uuid" + "=?";
                selectionList.add(String.valueOf(uuid));
            }

            // The read clause has no placeholder, so building the args array before that clause is
            // appended keeps arguments and placeholders matched.
            String[] selectionArgs = new String[selectionList.size()];
            selectionList.toArray(selectionArgs);

            switch (isRead) {
                case 0:
                    selection += " and isRead=0";
                    break;
                case 1:
                    selection += " and isRead=1";
                    break;
                default:
                    break;
            }

            Cursor cur = null;
            try {
                cur = context.getContentResolver().query(MessageCenterModel.TableMessage.MESSAGE_URI, null, selection, selectionArgs, null);
                if (cur == null || !cur.moveToFirst()) {
                    return ret;
                }

                ret = new ArrayList<Message>(cur.getCount());
                do {
                    Message msg = MessageUtil.convertToMessage(cur);
                    ret.add(msg);
                } while (cur.moveToNext());
            } finally {
                if (cur != null) {
                    cur.close();
                }
            }
        }

        return ret;
    }

    private static ContentValues createDigestValue() {
        ContentValues values = new ContentValues();
        values.put("isRead", 1);
        return values;
    }

    /**
     * Returns "(id1, id2, ...)", or null when the list is null, empty or holds only null entries.
     * For example, ids 3 and 7 give temp "3, 7, ", then "(3, 7, "; the trailing ", " is cut to
     * leave "(3, 7", and ")" closes it as "(3, 7)".
     */
    private static String createSelection(List<Message> msgList) {
        String ret = null;
        List<String> list = new ArrayList<String>();
        if (msgList == null || msgList.isEmpty()) {
        } else {
            for (Message msg : msgList) {
                if (msg != null) {
                    list.add(String.valueOf(msg._id));
                }
            }
        }

        if (list.size() < 1 || list.isEmpty()) {

        } else {
            StringBuffer temp = new StringBuffer();
            for (String item : list) {
                if (!TextUtils.isEmpty(item)) {
                    temp.append(item + ", ");
                }
            }

            if (!TextUtils.isEmpty(temp)) {
                StringBuffer sBuffer = new StringBuffer("(");
                sBuffer.append(temp);

                String selection = sBuffer.toString();

                if (selection.endsWith(", ")) {
                    int index = selection.lastIndexOf(", ");
                    selection = selection.substring(0, index);
                }
                selection += ")";

                ret = selection;
            }
        }

        return ret;
    }

    public interface DeleteMessageCallback {
        public void onFinish(boolean success);
    }
}
