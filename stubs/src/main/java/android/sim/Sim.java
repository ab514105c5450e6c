// Stand-in for android.sim.Sim of the maker's own ROM (not in Android, served by no registry).
package android.sim;

/** One active SIM card and the phone (slot) that holds it. */
public class Sim {
    private final int mPhoneId;

    public Sim(int phoneId) {
        mPhoneId = phoneId;
    }

    public int getPhoneId() {
        return mPhoneId;
    }
}
