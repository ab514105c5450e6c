/*
 * Fetches the whole call log on the work thread and delivers it, or a failure, through the
 * callback on the main thread; the single instance keeps no state between calls.
 */
package com.syvaria.phone;

import com.syvaria.common.ui.base.AsyncModelCallback;
import com.syvaria.contact.biz.CallBiz;
import com.syvaria.contact.biz.model.CallInfo;
import com.syvaria.home.SyvariaApplication;

import java.util.List;

/**
 * Loads the call log on the work thread and answers on the main thread, like ContactModel.
 */
public class CallModel {

    private static final Object sInstanceLocker = new Object();
    private static CallModel sInstance = null;

    public static CallModel getInstance() {
        if (sInstance == null) {
            synchronized (sInstanceLocker) {
                if (sInstance == null) {
                    sInstance = new CallModel();
                }
            }
        }
        return sInstance;
    }

    private CallModel() {
    }

    /** All calls; PhoneListAdapter sorts and groups them. */
    public void asyncGetAllCallInfo(final AsyncModelCallback<List<CallInfo>> callback) {
        // The callback is never run on the work thread; both outcomes are posted to the main
        // thread.
        SyvariaApplication.getInstance().runOnWorkThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Whatever the call store returns goes through unchanged, with no sorting or
                    // filtering here.
                    final List<CallInfo> result = CallBiz.getInstance().getAllCallInfo();
                    SyvariaApplication.getInstance().runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onCompleted(result);
                        }
                    });
                } catch (Exception e) {
                    // Any exception from the fetch becomes onFailed(-1) on the main thread,
                    // instead of onCompleted.
                    SyvariaApplication.getInstance().runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailed(-1);
                        }
                    });
                }
            }
        });
    }
}
