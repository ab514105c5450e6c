package com.syvaria.common.sdk.oem;

import android.content.Context;

import com.syvaria.common.platform.Plaforms;
import com.syvaria.common.platform.PlatformType;

import java.util.Locale;

/** Classifies the device once, from the platform type, into an OemType. */
public class OemManager {
    private static volatile OemManager sInstance = new OemManager(OemType.GENERAL);

    private final OemType mOemType;

    private OemManager(OemType type) {
        mOemType = type;
    }

    public static synchronized void prepare(Context context) {
        // Plaforms.prepare calls back here once its type is known; a second call returns at once.
        Plaforms.prepare(context);
        PlatformType type = Plaforms.getCurPlatformType();
        if (type == null) return;
        if (type.isDesayPlatform() || type.isSyvariaPlatform()) {
            sInstance = new OemManager(OemType.SYVARIA);
        } else if (type.isXiaoMiPlatform()) {
            sInstance = new OemManager(OemType.REDMI);
        } else {
            sInstance = new OemManager(OemType.GENERAL);
        }
    }

    /** Never null: GENERAL until prepare has classified the device. */
    public static OemManager getInstance() {
        return sInstance;
    }

    public OemType getOemType() {
        return mOemType;
    }

    public String getOemKey() {
        return mOemType.name().toLowerCase(Locale.US);
    }
}
