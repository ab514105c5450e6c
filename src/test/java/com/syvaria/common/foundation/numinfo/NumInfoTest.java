/*
 * Checks PhoneLocaleFinder lookups against the data shipped with the app, calling asyncPhoneLocal
 * the way callers do. locate turns the asynchronous callback into a return value by queueing the
 * answer and waiting for it with Await.onMainLooper. A null location becomes "".
 */
package com.syvaria.common.foundation.numinfo;

import static org.junit.Assert.assertEquals;

import com.syvaria.common.util.PhoneLocaleFinder;
import com.syvaria.testing.Await;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class NumInfoTest {

    /** Asks the finder as the contact and call lists do, and waits for the answer ("" for none). */
    private static String locate(String number) throws InterruptedException {
        final BlockingQueue<String> found = new LinkedBlockingQueue<String>();
        PhoneLocaleFinder.getInstance().asyncPhoneLocal(RuntimeEnvironment.getApplication(), number,
                new PhoneLocaleFinder.IGeocodeCallback() {
                    @Override
                    public void onCompleted(String phoneNumber, String phoneLocale) {
                        // A BlockingQueue rejects null elements, so "no location" is queued as "".
                        found.add(phoneLocale == null ? "" : phoneLocale);
                    }
                });
        return Await.onMainLooper(found);
    }

    @Test
    public void locationsComeFromShippedData() throws InterruptedException {
        assertEquals("北京", locate("13801234567"));
        // A country code, spaces and dashes in the input are expected to be handled before the
        // lookup.
        assertEquals("上海", locate("+86 138-2000-1234"));
        assertEquals("北京", locate("010-12345678"));
        assertEquals("香港", locate("+852 9123 4567"));
        assertEquals("中国移动客服", locate("10086"));
    }

    @Test
    public void unknownNumbersHaveNoLocation() throws InterruptedException {
        // Numbers missing from the data, including a short malformed one, must give no location at
        // all.
        assertEquals("", locate("13802345678"));
        assertEquals("", locate("13712345678"));
        assertEquals("", locate("0999-1234567"));
        assertEquals("", locate("12345"));
    }
}
