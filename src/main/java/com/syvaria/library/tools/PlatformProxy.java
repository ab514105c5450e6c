package com.syvaria.library.tools;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;

/**
 * Starts and binds services named by action only. Android 5+ rejects implicit service intents, so
 * such an intent is first made explicit with the service that the PackageManager resolves for it.
 */
public class PlatformProxy {

    /** Returns the started component, or null when no service answers the intent. */
    public static ComponentName startService(Context context, Intent intent) {
        Intent explicit = toExplicit(context, intent);
        return explicit == null ? null : context.startService(explicit);
    }

    /** Returns false when no service answers the intent or the bind fails. */
    public static boolean bindService(Context context, Intent intent, ServiceConnection conn, int flags) {
        Intent explicit = toExplicit(context, intent);
        return explicit != null && context.bindService(explicit, conn, flags);
    }

    private static Intent toExplicit(Context context, Intent intent) {
        if (intent.getComponent() != null || intent.getPackage() != null) {
            return intent;
        }
        ResolveInfo info = context.getPackageManager().resolveService(intent, 0);
        if (info == null || info.serviceInfo == null) {
            return null;
        }
        Intent explicit = new Intent(intent);
        explicit.setClassName(info.serviceInfo.packageName, info.serviceInfo.name);
        return explicit;
    }
}
