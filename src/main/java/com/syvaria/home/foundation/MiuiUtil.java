package com.syvaria.home.foundation;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.syvaria.contact.biz.ContactBiz;
import com.syvaria.contact.biz.model.PhoneNumberEx;
import com.syvaria.miui.ZenModeConfigUtil;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Do-not-disturb rules of MIUI for calls and messages, read from the MIUI container service
 * (ZenModeConfigUtil over MiuiIntercepter). With quiet mode off everything may sound; with it on a
 * call or message sounds when the mode lets calls or messages through and the sender is of the
 * allowed kind (0 anyone, 1 contacts, 2 starred contacts), and a call also when it is a repeated
 * call (a second ring from the same number within 15 minutes) and repeated calls are let through.
 */
public class MiuiUtil {
    private static final long REPEATED_CALL_MILLIS = 15 * 60 * 1000L;

    private static final int SOURCE_ANYONE = 0;
    private static final int SOURCE_CONTACT = 1;
    private static final int SOURCE_STAR = 2;

    private static final HashMap<String, Long> sLastRingTimes = new HashMap<String, Long>();
    private static final HashSet<String> sRepeatedNumbers = new HashSet<String>();

    /** Block type stored with a received SMS: 0, none; the container service gives no verdict. */
    public static int getSmsBlockType(Context context, String address, String body, int phoneId) {
        return 0;
    }

    public static boolean canNotifySms(Context context, String address, String body, int phoneId) {
        if (!ZenModeConfigUtil.isQuietModeEnable(context)) {
            return true;
        }
        return ZenModeConfigUtil.getZenModeConfigAllowMessages(context) && isAllowedSource(context, address);
    }

    public static boolean canSpeakContact(Context context, String phoneNumber) {
        if (!ZenModeConfigUtil.isQuietModeEnable(context)) {
            return true;
        }
        if (ZenModeConfigUtil.isRepeatedCallActionEnable(context) && isRepeatedCall(phoneNumber)) {
            return true;
        }
        return ZenModeConfigUtil.getZenModeConfigAllwCalls(context) && isAllowedSource(context, phoneNumber);
    }

    /** A ring: repeated when the same number rang within the last 15 minutes. */
    public static synchronized void updateRepeatedCall(String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return;
        }
        long now = System.currentTimeMillis();
        Long last = sLastRingTimes.get(phoneNumber);
        if (last != null && now - last <= REPEATED_CALL_MILLIS) {
            sRepeatedNumbers.add(phoneNumber);
        } else {
            sRepeatedNumbers.remove(phoneNumber);
        }
        sLastRingTimes.put(phoneNumber, now);
    }

    /** The call was taken: the next ring of this number starts afresh. */
    public static synchronized void resetRepeatedCall(String phoneNumber) {
        if (phoneNumber != null) {
            sLastRingTimes.remove(phoneNumber);
            sRepeatedNumbers.remove(phoneNumber);
        }
    }

    private static synchronized boolean isRepeatedCall(String phoneNumber) {
        return phoneNumber != null && sRepeatedNumbers.contains(phoneNumber);
    }

    private static boolean isAllowedSource(Context context, String number) {
        int source = ZenModeConfigUtil.getZenModeConfigAllwFrom(context);
        if (source == SOURCE_ANYONE) {
            return true;
        }
        if (TextUtils.isEmpty(number)) {
            return false;
        }
        if (source == SOURCE_CONTACT) {
            return ContactBiz.getInstance().findOneContactByPhoneNumber(PhoneNumberEx.valueOf(number)) != null;
        }
        return source == SOURCE_STAR && isStarred(context, number);
    }

    private static boolean isStarred(Context context, String number) {
        Cursor cursor = null;
        try {
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            cursor = context.getContentResolver().query(uri,
                    new String[] {ContactsContract.PhoneLookup.STARRED}, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                if (cursor.getInt(0) == 1) {
                    return true;
                }
            }
        } catch (Exception e) {
            // no contacts provider: not starred
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }
}
