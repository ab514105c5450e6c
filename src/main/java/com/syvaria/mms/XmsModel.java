/*
 * Gathers, off the main thread, the messages of a contact's numbers plus one extra number, drops
 * duplicates, sorts them and hands the list to a callback on the main thread. The single instance
 * holds no fields, so each call does its own lookups.
 */
package com.syvaria.mms;

import com.syvaria.common.ui.base.AsyncModelCallback;
import com.syvaria.contact.biz.XmsBiz;
import com.syvaria.contact.biz.model.BaseXmsInfo;
import com.syvaria.contact.biz.model.ContactInfo;
import com.syvaria.contact.biz.model.PhoneNumberEx;
import com.syvaria.contact.biz.util.XmsInfoHelper;
import com.syvaria.home.SyvariaApplication;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Loads messages on the work thread and answers on the main thread, like ContactModel.
 */
public class XmsModel {

    private static final Object sInstanceLocker = new Object();
    private static XmsModel sInstance = null;

    public static XmsModel getInstance() {
        if (sInstance == null) {
            synchronized (sInstanceLocker) {
                if (sInstance == null) {
                    sInstance = new XmsModel();
                }
            }
        }
        return sInstance;
    }

    private XmsModel() {
    }

    /**
     * The messages of every number of the contact (when there is one) and of the given number,
     * each once, oldest first.
     */
    public void asyncGetXmsInfoListByContactOrNumber(final AsyncModelCallback<List<BaseXmsInfo>> callback,
            final ContactInfo contact, final PhoneNumberEx number) {
        SyvariaApplication.getInstance().runOnWorkThread(new Runnable() {
            @Override
            public void run() {
                final List<PhoneNumberEx> numbers = new ArrayList<PhoneNumberEx>();
                // Contact numbers come first, then the extra number; either part may be null and
                // is then left out, so both null gives an empty list, not a failure.
                if (contact != null && contact.phoneList != null) {
                    for (ContactInfo.PhoneItem item : contact.phoneList) {
                        numbers.add(item.phoneNumberEx);
                    }
                }
                if (number != null) {
                    numbers.add(number);
                }
                // Gathering numbers lies outside the try, but any exception from the lookups or
                // the sort ends in onFailed(-1) on the main thread instead of onCompleted.
                try {
                    final List<BaseXmsInfo> result = new ArrayList<BaseXmsInfo>();
                    final Set<String> keys = new HashSet<String>();
                    for (PhoneNumberEx n : numbers) {
                        for (BaseXmsInfo info : XmsBiz.getInstance().getXmsListByPhoneNumber(n)) {
                            // classType plus xmsId keys each message, so one found under two
                            // numbers, say when the extra number is also in the contact, is added
                            // once; the class type keeps an SMS and an MMS with equal ids apart.
                            if (keys.add(info.classType + ":" + info.xmsId)) {
                                result.add(info);
                            }
                        }
                    }
                    XmsInfoHelper.sortXmsList(result, false);
                    SyvariaApplication.getInstance().runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onCompleted(result);
                        }
                    });
                } catch (Exception e) {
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
