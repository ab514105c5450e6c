/*
 * Maps between zero-based phone slot ids and one-based SIM ids, for the SAMSUNG_I909 and
 * COOLPAD_8675 platforms that Plaforms assigns to this manager.
 */
package com.syvaria.common.platform;

import android.content.Context;

public class SimIdChangedOemManager extends DefaultOemManager {
    
    private final static int SIM1_REAL_ID = 1;
    private final static int SIM2_REAL_ID = 2;
    protected final static int SIM_REAL_UNKNOWN_ID = -1;
    
    public SimIdChangedOemManager(Context ctx) {
        super(ctx);
    }
    
    @Override
    public int getSimIdByPhoneId(Context ctx, int phoneId){
        // For example, phone id 1 gives SIM id 2, and phone id 2 gives -1. The reverse maps 1 to
        // 0, 2 to 1, and anything else, including 0, to -1.
        switch(phoneId){
        case 0 : return SIM1_REAL_ID;
        case 1 : return SIM2_REAL_ID;
        default: return SIM_REAL_UNKNOWN_ID;
        }
    }
    
    @Override
    public int getPhoneIdBySimId(Context ctx, int simId){
        switch(simId){
        case SIM1_REAL_ID: return 0;
        case SIM2_REAL_ID: return 1;
        default: return SIM_REAL_UNKNOWN_ID;
        }
    }
    
}
