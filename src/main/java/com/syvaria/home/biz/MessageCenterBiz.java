package com.syvaria.home.biz;

import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import com.syvaria.common.AppEnv;
import com.syvaria.message.center.db.ProviderModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher's view of the message center: its unread count, read from the message center's
 * provider, and watchers told on the main thread when its messages change.
 */
public class MessageCenterBiz {
    public interface IMessageCenterBizWatcher {
        void onChanged();
    }

    private static MessageCenterBiz sInstance;

    private final List<IMessageCenterBizWatcher> mWatchers = new ArrayList<IMessageCenterBizWatcher>();
    private final ContentObserver mObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            List<IMessageCenterBizWatcher> watchers;
            synchronized (mWatchers) {
                watchers = new ArrayList<IMessageCenterBizWatcher>(mWatchers);
            }
            for (IMessageCenterBizWatcher w : watchers) {
                w.onChanged();
            }
        }
    };

    public static synchronized MessageCenterBiz getInstance() {
        if (sInstance == null) {
            sInstance = new MessageCenterBiz();
        }
        return sInstance;
    }

    /** The provider is watched while at least one watcher is registered. */
    public void registerWatcher(IMessageCenterBizWatcher watcher) {
        synchronized (mWatchers) {
            if (mWatchers.contains(watcher)) {
                return;
            }
            mWatchers.add(watcher);
            if (mWatchers.size() == 1) {
                AppEnv.context.getContentResolver().registerContentObserver(
                        ProviderModel.Message.MESSAGE_URI, true, mObserver);
            }
        }
    }

    public void unregisterWatcher(IMessageCenterBizWatcher watcher) {
        synchronized (mWatchers) {
            if (mWatchers.remove(watcher) && mWatchers.isEmpty()) {
                AppEnv.context.getContentResolver().unregisterContentObserver(mObserver);
            }
        }
    }

    /** 0 when the message center's provider is not there or fails. */
    public int getUnreadMessageCount() {
        int count = 0;
        Cursor cursor = null;
        try {
            cursor = AppEnv.context.getContentResolver().query(
                    ProviderModel.Message.MESSAGE_UNREAD_COUNT_URI, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }
}
