package com.syvaria.home.launcher.services;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

import com.syvaria.home.foundation.LauncherNoticier;

/**
 * Learns of the notifications apps post, where the ROM sends no broadcast for them, and counts
 * them on the apps' desktop tiles.
 */
public class NotificationAccessibilityService extends AccessibilityService {

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		if (event.getEventType() == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED
				&& event.getPackageName() != null) {
			String packageName = event.getPackageName().toString();
			LauncherNoticier noticier = LauncherNoticier.getInstance(this);
			if (noticier.checkValid(packageName)) {
				noticier.notifyMsg(packageName);
			}
		}
	}

	@Override
	public void onInterrupt() {
	}
}
