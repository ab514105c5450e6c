/*
 * Asks the system messaging app's transaction service to retrieve a stored MMS, choosing the
 * service class by OEM and phone id.
 */
package com.syvaria.mms.transaction;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;

import com.syvaria.common.sdk.oem.OemManager;
import com.syvaria.common.sdk.oem.OemType;
import com.syvaria.contact.biz.model.MmsInfo;

public class MmsTransactionUtil {
	
	public static final int NOTIFICATION_TRANSACTION   = 0;
	public static final int RETRIEVE_TRANSACTION       = 1;

	/**
	 * On the SYVARIA OEM type, phone id 1 maps to the class with the "1" suffix. Any other id, or
	 * any other OEM, uses the base TransactionService name.
	 */
	public static String getTransactionService(int phoneId){
		String tranSvr = "com.android.mms.transaction.TransactionService";
		if(OemManager.getInstance().getOemType()==OemType.SYVARIA){
			switch (phoneId) {
			case 1:
				tranSvr = "com.android.mms.transaction.TransactionService1";
				break;
			default:
				break;
			}
		}
		return tranSvr;
	}

	@SuppressLint("NewApi")
	public static boolean downloadMms(Context context, final MmsInfo mmsInfo) {
		boolean succ = true;
		try {
			Uri contenturi = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, mmsInfo.xmsId);
			Intent intent = new Intent();
			intent.setComponent(new ComponentName("com.android.mms", getTransactionService(mmsInfo.phoneId)));
			intent.putExtra("uri", contenturi.toString());
			intent.putExtra("type", MmsTransactionUtil.RETRIEVE_TRANSACTION);
			intent.putExtra("phone_id",mmsInfo.phoneId);
			context.startService(intent);
		} catch (Exception e) {
			succ = false;
		}
		return succ;
	}

}
