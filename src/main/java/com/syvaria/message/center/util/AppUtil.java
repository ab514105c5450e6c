/*
 * Keeps a process-wide Context and ActivityManager, set once by prepare, and uses them to launch
 * PopupActivity with a message URI and to inspect the top activity of the most recent task.
 * prepare must run before any other method, because each one reads the static fields and would
 * throw NullPointerException while they are null.
 */
package com.syvaria.message.center.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.syvaria.message.center.PopupActivity;

import java.util.List;

public class AppUtil {
    private static final String POPUPACTIVITY_CLASS_NAME = PopupActivity.class.getName();

    private static Context sContext;
    private static ActivityManager sActMgr = null;

    /**
     * The ActivityManager is fetched from the same context, so both statics are replaced together
     * on each call.
     */
    public static void prepare(Context context) {
        sContext = context;
        sActMgr = (ActivityManager) sContext.getSystemService(Context.ACTIVITY_SERVICE);
    }

    public static void startPopupActivity(Uri uri) {
        Intent intent = new Intent(sContext, PopupActivity.class);
        intent.putExtra("msg_uri", uri);
        // Needed because sContext may not be an Activity, and starting an activity from such a
        // context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sContext.startActivity(intent);
    }

    /**
     * Checks whether the current top activity belongs to the given package.
     * An empty package name counts as alive.
     */
    public static boolean checkPkgAliving(String pkgName) {
        boolean result = true;
        if (!TextUtils.isEmpty(pkgName)) {
            String taskPackageName = null;

            // Asking for one task returns only the most recent one, so only its top activity is
            // checked.
            List<ActivityManager.RunningTaskInfo> taskList = sActMgr.getRunningTasks(1);
            if (taskList != null && !taskList.isEmpty()) {
                ActivityManager.RunningTaskInfo rInfo = taskList.get(0);
                if (rInfo != null) {
                    Log.e("AppUtil", "rInfo.topActivity.getClassName = "
                            + (rInfo.topActivity != null ? rInfo.topActivity.getClassName() : null));

                    if (null != rInfo.topActivity) {
                        taskPackageName = rInfo.topActivity.getPackageName();
                    }
                }
            }
            // When no task or top activity is found, taskPackageName stays null and the result is
            // false. For example, pkgName "a.b" with a top package of "a.b" gives true.
            result = pkgName.equals(taskPackageName);
        }

        return result;
    }

    /**
     * True only when the top activity is PopupActivity. A null or empty task list, or a null task
     * info, gives false.
     */
    public static boolean isPopActAlived() {
        boolean result = true;

        List<ActivityManager.RunningTaskInfo> taskList = sActMgr.getRunningTasks(1);
        if (taskList != null && !taskList.isEmpty()) {
            ActivityManager.RunningTaskInfo rInfo = taskList.get(0);
            if (rInfo != null) {
                if (rInfo.topActivity == null
                        || !POPUPACTIVITY_CLASS_NAME.equals(rInfo.topActivity.getClassName())) {
                    result = false;
                }
            } else {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }
}
