/*
 * Detects the device platform once and lazily builds the matching IPlatformManager. prepare stores
 * the PlatformsAnalyzer result and prepares OemManager. getPlaformManager builds the manager from
 * that stored type, so prepare must run first. Both use double-checked locking on sLocker.
 */
package com.syvaria.common.platform;

import android.content.Context;

import com.syvaria.common.platform.miui.HMOemFactory;
import com.syvaria.common.sdk.oem.OemManager;
import com.syvaria.home.SyvariaApplication;

public class Plaforms {

    private static final Object sLocker = new Object();
    private static final PlatformsAnalyzer sPlatformAnalyzer = new PlatformsAnalyzer();
    
    private static PlatformType sDefaultPlatformType = null;
    /**
     * volatile so that a thread skipping the lock still sees a fully built manager.
     */
    private static volatile IPlatformManager sDefaultPlatformManager = null;
    
    public static void prepare(Context context) {
        if(sDefaultPlatformType!=null){
            return;
        }
        synchronized (sLocker) {
            if(sDefaultPlatformType==null){
                sDefaultPlatformType = sPlatformAnalyzer.analyze();    
            }
	        OemManager.prepare(context);
		}
	}
    
    public static PlatformType getCurPlatformType() {
        return sDefaultPlatformType;
    }
    
    /**
     * If prepare has not stored a type yet, getCurPlatformType returns null and
     * createPlaformManager fails with a NullPointerException.
     */
    public static IPlatformManager getPlaformManager(){
        if(null == sDefaultPlatformManager){
            synchronized (sLocker) {
                if(null == sDefaultPlatformManager){
                    sDefaultPlatformManager = createPlaformManager(SyvariaApplication.getInstance());                    
                }
            }
        }
        return sDefaultPlatformManager;
    }
    
    /**
     * Xiaomi types ask HMOemFactory first. If it returns null, they fall through the switch to
     * DefaultOemManager, as GENERAL, UNKNOWN and VIVO_Y33 do. J1, SYVARIA, DESAY and J2S get
     * J1OemManager; SAMSUNG_I909 and COOLPAD_8675 get SimIdChangedOemManager.
     */
    private static IPlatformManager createPlaformManager(Context ctx){
        PlatformType oemType = getCurPlatformType();
        IPlatformManager oemMgr = null;
        if(oemType.isXiaoMiPlatform()){
            oemMgr = HMOemFactory.createHMOemManager(oemType);
        }
        
        if (oemMgr == null) {
            switch (oemType) {
            case J1:
            case SYVARIA:
            case DESAY:
            case J2S:
                oemMgr = new J1OemManager(ctx);
                break;
            case SAMSUNG_I909:
            case COOLPAD_8675:
                oemMgr = new SimIdChangedOemManager(ctx);
                break;
            default:
                oemMgr = new DefaultOemManager(ctx);
                break;
            }
        }
        return oemMgr;
    }
    
}
