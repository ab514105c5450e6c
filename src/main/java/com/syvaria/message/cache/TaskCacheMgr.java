/*
 * Tracks the popup messages still waiting to be shown as two stacks of string keys plus a shared
 * key-to-Uri map. Keys of packages in sPriorPkgList go on the priority stack and are served before
 * the ordinary stack. addTask pushes a key or moves it to the top, getNewTask pops the entry just
 * shown and returns the next Uri, and removeTaskBy drops entries by key or by package prefix.
 */
package com.syvaria.message.cache;

import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class TaskCacheMgr {

    /**
     * Every key held in either stack has its Uri here; pushTask, getNewTask and the removal
     * helpers change the map and the stack together to keep that true.
     */
    private static Map<String, Uri> sUriMap = Collections
            .synchronizedMap(new LinkedHashMap<String, Uri>());
    private static Stack<String> sPkgAndUUIDStack = new Stack<String>();
    /**
     * Keys from packages in sPriorPkgList go here and are served before the ordinary stack.
     */
    private static Stack<String> sPriorStack = new Stack<String>();
    private static List<String> sPriorPkgList = new ArrayList<String>();

    static {
        sPriorPkgList.add("com.syvaria.smsdialog");
    }

    /**
     * 压栈，同时维护uri map。
     */
    public static void addTask(String pkgName, String uuidKey, Uri uri) {
        if (!TextUtils.isEmpty(uuidKey)) {
            if (sPriorPkgList.contains(pkgName)) {
                pushTask(uuidKey, sPriorStack, uri);
            } else {
                pushTask(uuidKey, sPkgAndUUIDStack, uri);
            }
        }

    }

    public static void removeTaskBy(String pkgName, String uuidTitle) {
        // Builds the key as package name, underscore, then the given title-and-UUID text, and
        // removes it from the stack that the package maps to.
        String uuidKey = pkgName + "_" + uuidTitle;
        if (!TextUtils.isEmpty(uuidKey)) {
            if (sPriorPkgList.contains(pkgName)) {
                removeTaskBy(uuidKey, sPriorStack);
            } else {
                removeTaskBy(uuidKey, sPkgAndUUIDStack);
            }
        }
    }

    /**
     * 弹出栈顶消息，然后取出栈顶元素对应的Uri返回。弹窗界面调用。 优先从优先级栈中取出消息。
     * 优先级栈为空后，再从普通栈中取；优先包名调用时普通栈只读不弹出。
     * @return Uri
     */
    public static Uri getNewTask(String pkgName) {
        Uri ret = null;
        String key = null;

        // The top priority entry is taken to be the one on screen, so it is popped as handled; if
        // another priority entry remains, its Uri is returned at once.
        if (!sPriorStack.empty()) {
            key = sPriorStack.pop();
            sUriMap.remove(key);

            if (!sPriorStack.empty()) {
                key = sPriorStack.peek();
                ret = sUriMap.get(key);

                return ret;
            }
        }

        if (sPkgAndUUIDStack.empty()) {
            ret = null;
        } else {
            // A priority package only peeks at the ordinary stack, so ordinary entries stay queued
            // until a non-priority caller pops them. Example: ordinary stack [a, b] with b on top
            // and the priority stack empty: a priority caller gets b's Uri and both stay, while
            // any other caller pops b and gets a's Uri.
            if (sPriorPkgList.contains(pkgName)) {
                key = sPkgAndUUIDStack.peek();
                ret = sUriMap.get(key);
            } else {
                key = sPkgAndUUIDStack.pop();
                sUriMap.remove(key);

                if (!sPkgAndUUIDStack.empty()) {
                    key = sPkgAndUUIDStack.peek();
                    ret = sUriMap.get(key);
                }
            }
        }

        return ret;
    }

    /**
     * 删除与包名相关的的消息，移除栈中与包名相关的元素，并同步删除uri map中对应的元素。然后 现在栈的栈顶元素对应的Uri返回。
     * 
     * @return Uri
     * @param pkgName 包名
     */
    public static Uri removeTaskBy(String pkgName) {
        Uri uri = null;

        if (TextUtils.isEmpty(pkgName)) {
            return uri;
        } else {
            if (!sPkgAndUUIDStack.empty()) {
                uri = removeTask(pkgName, sPkgAndUUIDStack);
            }

            // A priority package's entries are also cleared from the priority stack, and that
            // stack's new top, when present, wins over the ordinary one.
            if (sPriorPkgList.contains(pkgName)) {
                if (!sPriorStack.empty()) {
                    Uri priorUri = removeTask(pkgName, sPriorStack);

                    if (null != priorUri) {
                        uri = priorUri;
                    }
                }
            }

            return uri;
        }
    }

    /**
     * 取得栈顶元素对应的Uri
     */
    public static Uri getTopTask() {
        Uri ret = null;
        String key = null;

        if (!sPkgAndUUIDStack.empty()) {
            key = sPkgAndUUIDStack.peek();

            if (key != null) {
                ret = sUriMap.get(key);
            }
        }

        // Checked second so that a priority entry overrides the ordinary top, matching the order
        // in which getNewTask serves them.
        if (!sPriorStack.empty()) {
            key = sPriorStack.peek();
            if (key != null) {
                Uri uri = sUriMap.get(key);
                if (uri != null) {
                    ret = uri;
                }
            }
        }

        return ret;
    }

    private static void pushTask(String pkgNameAndUUID, Stack<String> stack, Uri uri) {
        // Re-adding an existing key moves it to the top with the new Uri instead of duplicating
        // it.
        int index = stack.indexOf(pkgNameAndUUID);

        if (index == -1) {
            stack.push(pkgNameAndUUID);
            sUriMap.put(pkgNameAndUUID, uri);
        } else {
            stack.remove(index);
            sUriMap.remove(pkgNameAndUUID);

            stack.push(pkgNameAndUUID);
            sUriMap.put(pkgNameAndUUID, uri);
        }
    }

    /**
     * 从栈中删除相关元素，并同步删除uri map中对应的元素。然后现在栈的栈顶元素对应的Uri返回。
     */
    private static Uri removeTask(String pkgName, Stack<String> stack) {
        Iterator<String> iter = stack.iterator();

        while (iter.hasNext()) {
            String key = iter.next();
            // Matches by prefix, so a package name that prefixes another package's keys also
            // removes those keys.
            if (!TextUtils.isEmpty(key) && key.startsWith(pkgName)) {
                sUriMap.remove(key);
                iter.remove();
            }
        }

        Uri uri = null;
        if (stack.empty()) {
            uri = null;
        } else {
            String key = stack.peek();
            uri = sUriMap.get(key);
        }

        return uri;
    }

    private static void removeTaskBy(String uuidKey, Stack<String> stack) {
        stack.remove(uuidKey);
        sUriMap.remove(uuidKey);
    }
}
