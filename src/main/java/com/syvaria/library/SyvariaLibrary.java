package com.syvaria.library;

import android.content.Context;

import com.syvaria.library.tools.net.NetworkCenter;

/** Start-up of the shared library in a process. */
public class SyvariaLibrary {

    public static void initialize(Context context) {
        NetworkCenter.prepare(context);
    }
}
