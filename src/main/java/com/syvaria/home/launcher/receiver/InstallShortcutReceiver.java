/*
 * Handles the launcher install-shortcut broadcast by turning its extras into a
 * LauncherShortcutInfo and adding it to the screen through the application's launcher model. The
 * shortcut needs a target intent, a non-empty name and an icon that resolves to a bitmap. If any
 * of these is missing, the broadcast is dropped without feedback.
 */
package com.syvaria.home.launcher.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcelable;
import android.text.TextUtils;

import com.syvaria.home.SyvariaApplication;
import com.syvaria.home.biz.model.LauncherShortcutInfo;

public class InstallShortcutReceiver extends BroadcastReceiver {

    private static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";

    @Override
    public void onReceive(Context context, Intent intent) {

        final String action = intent.getAction();

        // Any other action delivered to this receiver is ignored.
        if (!ACTION_INSTALL_SHORTCUT.equals(action))
            return;

        Intent shortcutIntent = intent.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        String title = intent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
        if (shortcutIntent == null || TextUtils.isEmpty(title)) {
            return;
        }
        // A bitmap carried directly in the extras wins. Only when it is absent or of another type
        // is the icon looked up as a named resource in the package given by ShortcutIconResource.
        Parcelable bitmap = intent.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
        Bitmap btm = null;
        if (bitmap != null && bitmap instanceof Bitmap) {
            btm = (Bitmap) bitmap;
        } else {
            Parcelable extra = intent.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
            if (extra != null && extra instanceof Intent.ShortcutIconResource) {
                // Any failure here, such as an unknown package, leaves btm null, and the shortcut
                // is then not added.
                try {
                    Intent.ShortcutIconResource iconResource = (Intent.ShortcutIconResource) extra;
                    final PackageManager packageManager = context.getPackageManager();
                    Resources resources = packageManager
                            .getResourcesForApplication(iconResource.packageName);
                    final int id = resources.getIdentifier(iconResource.resourceName, null, null);
                    btm = BitmapFactory.decodeResource(resources, id);
                } catch (Exception e) {
                }
            }
        }
        if (btm != null) {
            LauncherShortcutInfo shortcutInfo = new LauncherShortcutInfo();
            shortcutInfo.title = title;
            shortcutInfo.intent = shortcutIntent;
            // The target intent is stored both as an object and as its URI string from toUri(0).
            // packageName stays null when the intent names no package.
            shortcutInfo.strIntent = shortcutIntent == null ? "" : shortcutIntent.toUri(0);
            shortcutInfo.icon = btm;
            shortcutInfo.packageName = shortcutIntent.getPackage();
            SyvariaApplication.getInstance().getLauncherModel().addShortcutToScreen(shortcutInfo);
        }
    }
}
