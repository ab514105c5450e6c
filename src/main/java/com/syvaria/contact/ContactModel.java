package com.syvaria.contact;

import com.syvaria.common.ui.base.AsyncModelCallback;
import com.syvaria.contact.biz.CallBiz;
import com.syvaria.contact.biz.ContactBiz;
import com.syvaria.contact.biz.model.CallInfo;
import com.syvaria.contact.biz.model.ContactInfo;
import com.syvaria.contact.biz.model.PhoneNumberEx;
import com.syvaria.contact.biz.util.CallInfoHelper;
import com.syvaria.contact.biz.util.ContactInfoHelper;
import com.syvaria.home.SyvariaApplication;

import java.util.Collections;
import java.util.List;

public class ContactModel {

    private static final Object sInstanceLocker = new Object(); 
    private static ContactModel sInstance = null;
    
    public static void prepare() {
        ContactModel.getInstance();
    }
    
    public static ContactModel getInstance() {
        if (sInstance == null) {
            synchronized (sInstanceLocker) {
                if (sInstance == null) {
                    sInstance = new ContactModel();
                }
            }
        }
        return sInstance;
    }
    
    private ContactModel() {
    }
    
    private <T> void fireCompletedCallBack(final AsyncModelCallback<T> callback, T t) {
        if (callback != null) {
            final T result = t;
            SyvariaApplication.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.onCompleted(result);
                }
            });
        }
    }
    
    private <T> void fireFailedCallBack(final AsyncModelCallback<T> callback, int cause) {
        if (callback != null) {
            SyvariaApplication.getInstance().runOnMainThread(new Runnable() {

                @Override
                public void run() {
                    callback.onFailed(cause);
                }
            
            });
        }
    }
    
    public void asyncGetAllContactInfo(final AsyncModelCallback<List<ContactInfo>> callback) {
        SyvariaApplication.getInstance().runOnWorkThread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<ContactInfo> result = ContactBiz.getInstance().getAllContactInfos();
                    if (null != result) {
                        Collections.sort(result,ContactInfo.contactComparator);
                    }
                    ContactModel.this.fireCompletedCallBack(callback, result);     
                } catch (Exception e) {
                    ContactModel.this.fireFailedCallBack(callback,-1);
                }
            }
        });
    }
    
    public void asyncGetFriendContactInfo(final int maxCount, final AsyncModelCallback<List<ContactInfo>> callback) {
        SyvariaApplication.getInstance().runOnWorkThread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<ContactInfo> result = ContactInfoHelper.getFriends(maxCount);
                    if (null != result) {
                        Collections.sort(result,ContactInfo.contactComparator);
                    }
                    ContactModel.this.fireCompletedCallBack(callback, result);     
                } catch (Exception e) {
                    ContactModel.this.fireFailedCallBack(callback,-1);
                }
            }
        });
    }

    public void asyncGetCallInfoByNumber(final AsyncModelCallback<List<CallInfo>> callback, final PhoneNumberEx mPhoneNumberEx){
    	SyvariaApplication.getInstance().runOnWorkThread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<CallInfo> result = CallBiz.getInstance().getCallInfoByNumber(mPhoneNumberEx);
                    if(null != result){
                    	CallInfoHelper.sortCallList(result);
                    }
                    ContactModel.this.fireCompletedCallBack(callback, result);     
                } catch (Exception e) {
                    ContactModel.this.fireFailedCallBack(callback,-1);
                }
            }
        });
    }
    
}
