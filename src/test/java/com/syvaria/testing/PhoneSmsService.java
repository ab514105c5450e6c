package com.syvaria.testing;

import android.os.Binder;
import android.os.IBinder;
import android.telephony.SmsManager;

import com.android.internal.telephony.ISms;

import java.lang.reflect.Proxy;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * Gives the test device the SMS service ("isms") that a phone has: Robolectric's default device
 * has none, so SmsManager.divideMessage throws "Sms is not supported" before a send can reach
 * ShadowSmsManager. This service answers as a phone without IMS does (no IMS SMS, the default
 * subscription); the sends themselves stay with ShadowSmsManager. It is set up before every
 * application start, so every test shares one sandbox setup.
 */
public class PhoneSmsService implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        Binder binder = new Binder();
        ISms service = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] {ISms.class},
                (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    if (type == IBinder.class) {
                        return binder;
                    }
                    if (type == boolean.class) {
                        return false;
                    }
                    if (type == int.class) {
                        return method.getName().equals("getPreferredSmsSubscription") ? 1 : 0;
                    }
                    if (type == long.class) {
                        return 0L;
                    }
                    return null;
                });
        ShadowServiceManager.addBinderService("isms", ISms.class, service);
        // The radio's record of sends lives on as long as the sandbox: each test starts with none.
        ShadowSmsManager radio = Shadow.extract(SmsManager.getDefault());
        radio.clearLastSentTextMessageParams();
        radio.clearLastSentMultipartTextMessageParams();
    }
}
