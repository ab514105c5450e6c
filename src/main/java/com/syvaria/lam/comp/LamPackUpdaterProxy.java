/*
 * Keeps the pack updater service running by starting it with a keep-alive action on a repeating
 * timer, and lets callers send a touch action on demand. Both paths go through doSendAction, which
 * targets the service by class name in the app context and calls startService.
 */
package com.syvaria.lam.comp;

import android.content.Intent;

import com.syvaria.lam.model.LamConst;

public class LamPackUpdaterProxy {
    
    private static LamPackUpdaterProxy msInstance = null;
    public static LamPackUpdaterProxy getInstance() {
        if (msInstance == null) {
            synchronized (LamPackUpdaterProxy.class) {
                if (msInstance == null) {
                    msInstance = new LamPackUpdaterProxy();
                }
            }
        }
        return msInstance;
    }
    
    private LamPackUpdaterProxy() {}
    
    /**
     * The first keep-alive is sent after the initial delay, then the runnable reschedules itself
     * each period on the background handler. Calling init twice starts two independent cycles.
     */
    public void init() {
        // 保持保活周期
        LamEnv.bkgndHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                doSendAction(LamConst.INTERNAL_PACK_UPDATER_ACTION_KEEP_ALIVE);
                LamEnv.bkgndHandler.postDelayed(this, LamConst.MAIN_KEEP_PACK_UPDATER_PERIOD);
            }
        }, LamConst.MAIN_START_PACK_UPDATER_FIRST_DELAY);
    }
    
    public void touch() {
        doSendAction(LamConst.INTERNAL_PACK_UPDATER_ACTION_TOUCH);
    }
    
    private void doSendAction(String action) {
        Intent intent = new Intent();
        intent.setClassName(LamEnv.appContext, LamConst.PACK_UPDATER_SERVICE_CLASSNAME);
        intent.setAction(action);
        LamEnv.appContext.startService(intent);
    }

}
