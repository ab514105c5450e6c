// Stand-in for android.sim.SimManager of the maker's own ROM (not in Android, served by no registry).
// A plain device has no such service, so get() finds none and callers take their fallbacks.
package android.sim;

import android.content.Context;

/** The ROM's SIM service: the cards that are active. */
public class SimManager {
    /** The ROM's SIM manager; null on a device without that ROM service. */
    public static Object get(Context context) {
        return null;
    }

    public Sim[] getActiveSims() {
        return new Sim[0];
    }
}
