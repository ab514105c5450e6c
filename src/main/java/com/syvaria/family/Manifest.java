/*
 * Exposes one permission name string as a constant in the nested class permission.
 */
package com.syvaria.family;

public final class Manifest {
    public static final class permission {
        /**
         * Same permission string as com.syvaria.family.miui.Manifest.permission.miui.
         */
        public static final String miui="getui.permission.GetuiService.com.syvaria.family.miui";
    }
}
