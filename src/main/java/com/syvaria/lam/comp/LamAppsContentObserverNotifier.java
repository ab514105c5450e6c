/*
 * Tells content observers that the apps list has changed. Once init registers a watcher with the
 * pack manager, every app list change, whatever the lists hold, leads to a notifyChange on the
 * main provider's apps URI, run on the background handler.
 */
package com.syvaria.lam.comp;

import android.content.ContentResolver;

import com.syvaria.lam.model.LamAppName;
import com.syvaria.lam.model.LamConst;

import java.util.List;

public class LamAppsContentObserverNotifier {
    
    private static LamAppsContentObserverNotifier msInstance = null;
    
    /**
     * Lazily creates the single instance, checking again inside the lock so that two racing
     * callers don't both construct it.
     */
    public static LamAppsContentObserverNotifier getInstance() {
        if (msInstance == null) {
            synchronized (LamAppsContentObserverNotifier.class) {
                if (msInstance == null) {
                    msInstance = new LamAppsContentObserverNotifier();
                }
            }
        }
        return msInstance;
    }
    
    private LamAppsContentObserverNotifier() {
        
    }
    
    public void init() {
        LamPackManager packManager = LamPackManager.getInstance();
        packManager.addWatcher(new XILamPackManagerWatcher());
    }
    
    private class XILamPackManagerWatcher implements LamPackManager.ILamPackManagerWatcher {
        @Override
        public void onAppListChanged(List<LamAppName> appNamesAdded,
                List<LamAppName> appNamesRemoved, List<LamAppName> appNamesUpdated,
                List<LamAppName> appNamesUpdatedRefresh) {
            LamEnv.bkgndHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The outer task only posts this one, so the notification runs on a later turn
                    // of the same handler. The null observer means no observer is skipped as the
                    // source of the change.
                    LamEnv.bkgndHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ContentResolver cr = LamEnv.appContext.getContentResolver();
                            cr.notifyChange(LamConst.MAIN_PROVIDER_APPS_CONTENT_URI, null);
                        }
                    });
                }
            });
        }
        
    }
    
}
