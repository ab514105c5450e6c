/*
 * Stores the launcher run mode and, when local running is turned off, clears this package's
 * preferred-activity defaults. The component helpers switch a component of this package between
 * enabled and disabled, and write only when the state actually changes.
 */
package com.syvaria.home.foundation;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.syvaria.home.launcher.LauncherConfig;

public class SpringboardManager {

	public static void setRunMode(Context context, boolean localRun) {
		LauncherConfig.getInstance().setRunLauncherMode(localRun);
		if (!localRun) {
			clearDefaultPreferred(context);
		}
	}
	
	private static void _doDoEnableMyIntentComponentOf(Context context, Class<?> cls, boolean enable) {
		// Maps the boolean to enabled or disabled; the default state is never chosen here.
		_doDoEnableMyIntentComponentOfDx(context, cls, (enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED));
	}

	private static void _doDoEnableMyIntentComponentOfDx(Context context, Class<?> cls, int newState) {
		ComponentName comp = new ComponentName(context, cls);
		int oldState = 0;
		// Compared with the requested state so that an unchanged component is not written again;
		// DONT_KILL_APP keeps the process running after a change.
		oldState = context.getPackageManager().getComponentEnabledSetting(comp);
		if (newState != oldState) {
			context
			.getPackageManager()
			.setComponentEnabledSetting(comp, newState, PackageManager.DONT_KILL_APP);
		}
	}
	
	private static void clearDefaultPreferred(Context context) {
		try {
			// Any Exception or Error from the call is swallowed.
			context.getPackageManager().clearPackagePreferredActivities(context.getPackageName());
		} 
		catch (Exception e) {
			
		}
		catch (Error e) {
			
		}
	}
}
