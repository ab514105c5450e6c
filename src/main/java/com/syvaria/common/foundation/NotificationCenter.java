/*
 * Posts and cancels system notifications through one NotificationCenter per NotificationType,
 * created lazily and held in a static array indexed by the enum ordinal. The ordinal is also the
 * notification id, so each type shows one untagged notification and each new notify replaces it.
 * notifyWithTag adds a tag so that several notifications can coexist per type. Tags of
 * notifications that do not auto-cancel are kept so that cancelAllWithTags and cancelAll can
 * remove them later.
 */
package com.syvaria.common.foundation;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.widget.RemoteViews;

import com.syvaria.common.AppEnv;
import com.syvaria.common.platform.Plaforms;
import com.syvaria.miui.BreathingLightColorUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

public class NotificationCenter {

    /**
     * Sized from the enum, so every constant has a slot.
     */
    private static NotificationCenter[] instanceArray = new NotificationCenter[NotificationType.values().length];
    private final NotificationType notificationType;
    /**
     * These static fields read AppEnv.context when the class loads, so it must already be set
     * before first use.
     */
    private static final Context context = AppEnv.context;
    private static final NotificationManager nm = (NotificationManager) AppEnv.context
            .getSystemService(Context.NOTIFICATION_SERVICE);
    private Set<String> tagSet = new HashSet<String>();
    /**
     * Pre-incremented, so the first code used is 2. Each persistent tagged notification gets its
     * own request code, so FLAG_CANCEL_CURRENT does not cancel another one's PendingIntent. The
     * other notify methods all use request code 0.
     */
    private int m_lastPendingRequestCode = 1;

    public static enum NotificationType {
        QunNotification,
        SmsNotification,
        CallNotification,
        BatteryNotification,
        MyInvitedJoinQunNotification
    }

    /**
     * Double-checked creation: the slot is read again under the array lock, so two threads racing
     * on one type cannot both create and store an instance.
     */
    public static NotificationCenter getInstance(NotificationType notificationType) {
        NotificationCenter inst = instanceArray[notificationType.ordinal()];
        if (null == inst) {
            synchronized (instanceArray) {
                inst = instanceArray[notificationType.ordinal()];
                if (null == inst) {
                    inst = new NotificationCenter(notificationType);
                    instanceArray[notificationType.ordinal()] = inst;
                }
            }
        }
        return inst;
    }

    private NotificationCenter(NotificationType notificationType) {
        this.notificationType = notificationType;
    }

    /**
     * Shows an ongoing notification that uses a custom RemoteViews layout. Any exception is
     * printed and swallowed, so the caller never sees a failure.
     */
    @SuppressLint("NewApi")
    public synchronized void notifyOnGoing(int ico, RemoteViews remoteViews,
                                           Intent intent, int defaultRemind) {
        try {
            PendingIntent pi = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            Notification n = new Notification(ico, null, 0);
            // A value of 0 or below leaves defaults unset, so no default sound, vibration or
            // lights are requested.
            if (defaultRemind > 0) {
                n.defaults = defaultRemind;
            }
            n.flags |= Notification.FLAG_ONGOING_EVENT;
            n.contentView = remoteViews;
            n.contentIntent = pi;
            if (Build.VERSION.SDK_INT >= 11 && n.largeIcon != null) {
                setMiuiNotification(n);
            }
            nm.notify(notificationType.ordinal(), n);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike notifyOnGoing, this method lets exceptions reach the caller. Posting again for the
     * same type replaces the shown notification.
     */
    @SuppressLint("NewApi")
    public synchronized void notify(String title, int ico, Bitmap largeBitmap,
                                    String content, Intent intent, int defaultRemind, long date) {
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        Notification n = new Notification(ico, "", date);
        // The large icon is set only on API 11 or later, which is the same gate used below for
        // setMiuiNotification.
        if (Build.VERSION.SDK_INT >= 11 && largeBitmap != null) {
            n.largeIcon = largeBitmap;
        }

        if (defaultRemind > 0) {
            n.defaults = defaultRemind;
        }
        n.flags |= Notification.FLAG_AUTO_CANCEL;
        n.flags |= Notification.FLAG_SHOW_LIGHTS;

        n.setLatestEventInfo(context, title, content, pi);

        // For example, a title of "Battery" and content of "low" give the ticker "Battery: low".
        n.tickerText = title + ": " + content;
        if (Build.VERSION.SDK_INT >= 11 && n.largeIcon != null) {
            setMiuiNotification(n);
        }
        nm.notify(notificationType.ordinal(), n);
    }

    // On MIUI, enables the custom icon and the breathing light colour for this notification type
    private void setMiuiNotification(Notification notification) {
        // The reflective call has its own try, so a missing field or class still lets the light
        // colour be configured below. SMS and call types get their own colour setup, and every
        // other type gets the default one.
        if (Plaforms.getCurPlatformType().isXiaoMiPlatform()) {
            try {
                Field extrafield = Notification.class.getDeclaredField("extraNotification");
                Object extraNotification = extrafield.get(notification);
                Class<?> cc = Class.forName("android.app.MiuiNotification");
                Method setCustomizedIconMethod = cc.getDeclaredMethod("setCustomizedIcon", boolean.class);
                setCustomizedIconMethod.invoke(extraNotification, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            switch (notificationType) {
                case SmsNotification:
                    BreathingLightColorUtil.configNotificationForMMS(context, notification);
                    break;
                case CallNotification:
                    BreathingLightColorUtil.configNotificationForCall(context, notification);
                    break;
                default:
                    BreathingLightColorUtil.configNotificationForDefault(context, notification);
                    break;
            }
        }
    }

    @SuppressLint("NewApi")
    public synchronized void notifyWithTag(String tag, String title, int ico,
                                           String content, Intent intent, int defaultRemind, long date,
                                           boolean autoCancel, boolean showTicker) {
        // Auto-cancel notifications share request code 0, while persistent ones take the next
        // counter value.
        final PendingIntent pi = PendingIntent.getActivity(context,
                autoCancel ? 0 : ++m_lastPendingRequestCode, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        Notification n = new Notification(ico, "", date);

        if (defaultRemind > 0) {
            n.defaults = defaultRemind;
        }
        // A notification that does not auto-cancel is marked no-clear, so the user cannot dismiss
        // it; only the cancel methods remove it.
        if (autoCancel) {
            n.flags |= Notification.FLAG_AUTO_CANCEL;
        } else {
            n.flags |= Notification.FLAG_NO_CLEAR;
        }
        n.flags |= Notification.FLAG_SHOW_LIGHTS;

        n.setLatestEventInfo(context, title, content, pi);

        if (showTicker)
            n.tickerText = title + ": " + content;

        // Only persistent tags are recorded, because auto-cancel notifications go away when
        // tapped.
        if (!autoCancel)
            tagSet.add(tag);
        if (Build.VERSION.SDK_INT >= 11 && n.largeIcon != null) {
            setMiuiNotification(n);
        }
        // The tag together with the type ordinal identifies the notification, so reusing a tag
        // replaces the old one and distinct tags stack.
        nm.notify(tag, notificationType.ordinal(), n);
    }

    public synchronized void cancel() {
        nm.cancel(notificationType.ordinal());
    }

    public synchronized void cancelWithTag(String tag) {
        // Removing the tag first keeps cancelAllWithTags from cancelling it a second time.
        tagSet.remove(tag);
        nm.cancel(tag, notificationType.ordinal());
    }

    public synchronized void cancelAllWithTags() {
        if (!tagSet.isEmpty()) {
            // The local variable shadows the field. The field is swapped for a fresh set before
            // the loop, so the loop walks only the old tags.
            Set<String> tagSet = this.tagSet;
            this.tagSet = new HashSet<String>();
            for (String tag : tagSet)
                nm.cancel(tag, notificationType.ordinal());
        }
    }

    /**
     * Holds the array lock while it calls each instance's synchronized methods, so locks are taken
     * array first, then instance. Types never fetched have no instance and are skipped.
     */
    public static void cancelAll() {
        synchronized (instanceArray) {
            for (NotificationCenter inst : instanceArray) {
                if (null != inst) {
                    inst.cancel();
                    inst.cancelAllWithTags();
                }
            }
        }
    }

}
