package com.syvaria.message.center;

import android.net.Uri;

import com.syvaria.message.model.MessageCallback;

/** What the message-center process's application offers its components: work threads and the popup's task queue. */
public interface IApplication {
    void runOnWorkThread(Runnable command);

    void runOnWorkThread(Runnable command, long delayTime);

    void registerCallback(MessageCallback callback);

    void addTask(String pkgName, String uuidTitle, Uri uri);

    void removeTaskBy(String pkgName, String uuidTitle);

    Uri getNewTask(String pkgName);

    Uri removeTaskBy(String pkgName);
}
