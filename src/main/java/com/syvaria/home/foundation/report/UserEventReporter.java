package com.syvaria.home.foundation.report;

/**
 * Where the user's current action started (a screen sets its number while it is open and puts the
 * previous one back when it closes); reported as the value of the "call" and message events.
 */
public class UserEventReporter {
    private static volatile int sEventSource = 0;

    public static int getEventSource() {
        return sEventSource;
    }

    public static void setEventSource(int source) {
        sEventSource = source;
    }
}
