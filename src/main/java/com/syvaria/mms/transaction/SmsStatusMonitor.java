/*
 * Turns raw send and delivery events from XmsBiz into short toasts. prepare creates the single
 * instance with the given context and registers its watcher, and unprepare removes it; the enabled
 * flag under mLocker keeps registration to one. getInstance returns null until prepare has run, so
 * unprepare must follow prepare.
 */
package com.syvaria.mms.transaction;

import android.content.Context;

import com.syvaria.common.util.ToastUtil;
import com.syvaria.contact.biz.ContactBiz;
import com.syvaria.contact.biz.XmsBiz;
import com.syvaria.contact.biz.model.BaseXmsInfo;
import com.syvaria.contact.biz.model.ContactInfo;
import com.syvaria.contact.biz.model.XmsClassType;
import com.syvaria.family.R;

public class SmsStatusMonitor {

	
	private static final Object _instanceLocker = new Object();
	
	private static SmsStatusMonitor _instance = null;
	
	public static void prepare(Context context){
		if(_instance==null){
			synchronized (_instanceLocker) {
				if(_instance==null)
					_instance = new SmsStatusMonitor(context);
			}
		}
		getInstance().enable();
	}
	
	public static void unprepare(){
		getInstance().disable();
	}
	
	public static SmsStatusMonitor getInstance(){
		return _instance;
	}
	
	
	private Object mLocker = new Object();
	private boolean mEnable = false;

	private SmsStatusMonitor(Context context){
		this.mContext = context;
	}
	
	public void enable(){
		synchronized (mLocker) {
			if(!mEnable){
				bindWatcher();
				mEnable = true;
			}
		}
	}
	
	public void disable(){
		synchronized (mLocker) {
			if(mEnable){
				unbindWatcher();
				mEnable = false;
			}
		}
	}
	
	private void bindWatcher(){
		XmsBiz.getInstance().registerRawWatcher(xmsBizRawWatcher);
	}
	
	private void unbindWatcher(){
		XmsBiz.getInstance().unregisterRawWatcher(xmsBizRawWatcher);
	}
	
	private Context mContext;
	
	/**
	 * Only SMS delivery reports and sending errors produce toasts; new-message, sent and timeout
	 * events show nothing.
	 */
	private XmsBiz.IXmsBizRawWatcher xmsBizRawWatcher = new XmsBiz.IXmsBizRawWatcher(){

		@Override
		public void onRawNewXmsRecvOf(BaseXmsInfo xmsBase) {
			//do nothing
		}

		@Override
		public void onRawXmsDeliveryOf(XmsClassType classType, long xmsId) {
			BaseXmsInfo xmsBase = null;
			if(classType==XmsClassType.SMS){
				xmsBase = XmsBiz.getInstance().getSms(xmsId);
			}
			if(xmsBase!=null){
				ContactInfo cInfo = ContactBiz.getInstance().findOneContactByPhoneNumber(xmsBase.phoneNumberEx);
				// With a matching contact, the name is followed by the number in brackets, e.g.
				// "Home(5551234)"; otherwise only the number is shown.
				String phoneName = cInfo==null?xmsBase.phoneNumberEx.number:(cInfo.contactName+"("+xmsBase.phoneNumberEx.number+")");
				ToastUtil.showTimeShort(String.format(mContext.getString(R.string.mms_sms_status_received_hint),phoneName));
			}
		}

		@Override
		public void onRawXmsSendingErrorOf(XmsClassType classType,
				long xmsId,int errcode) {
			// Shows one generic failure message for any class type and error code.
			ToastUtil.showTimeShort(mContext.getString(R.string.mms_sms_status_send_sms_failed_hint));
		}

		@Override
		public void onRawXmsSentOf(XmsClassType classType, long xmsId) {
			BaseXmsInfo xmsBase = null;
			if(classType==XmsClassType.SMS){
				xmsBase = XmsBiz.getInstance().getSms(xmsId);
			}
		}

		@Override
		public void onRawXmsSendingTimeoutOf(XmsClassType classType, long xmsId) {
			//do nothing
		}
	};
	
}
