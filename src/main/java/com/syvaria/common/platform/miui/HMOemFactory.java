/*
 * Chooses the platform manager for a Redmi model. A device detected as V6 gets V6OemManager
 * whatever type is passed; otherwise the type maps to one model-specific manager. Types not listed
 * in the switch return null, so callers must handle a missing manager.
 */
package com.syvaria.common.platform.miui;

import com.syvaria.common.platform.IPlatformManager;
import com.syvaria.common.platform.PlatformType;

public class HMOemFactory {

    public static IPlatformManager createHMOemManager(PlatformType type) {
        if (V6OemManager.isV6()) {
            return new V6OemManager();
        }

        IPlatformManager manager = null;
        switch (type) {
            case REDMI2:
                manager = new HM2OemManager();
                break;
            case REDMI3:
                manager = new HM3OemManager();
                break;
            case REDMI2A:
                manager = new HM2AOemManager();
                break;
            case REDMI2S:
                manager = new HM2SOemManager();
                break;
            case REDMI3QcomLTE:
                manager = new HM3QcomLteOemManager();
                break;
            case REDMI2SMtkLTE:
                manager = new HM2SMtkLteOemManager();
                break;
            case REDMI2SLCLTE:
                // REDMI2SLCLTE shares HM2SOemManager with REDMI2S instead of having a class of its
                // own.
                manager = new HM2SOemManager();
                break;
            case REDMI2XQcomLTE:
                manager = new HM2XOemManager();
                break;
            case REDMI3X:
                manager = new HM3XOemManager();
                break;
            case REDMI2XLC:
                manager = new HM2XLCOemManager();
            default:
                break;
        }
        return manager;
    }
}
