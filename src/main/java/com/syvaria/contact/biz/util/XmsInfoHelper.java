package com.syvaria.contact.biz.util;

import android.util.Pair;

import com.syvaria.contact.biz.XmsBiz;
import com.syvaria.contact.biz.model.BaseXmsInfo;
import com.syvaria.contact.biz.model.XmsClassType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class XmsInfoHelper {

	/** Oldest first; equal dates fall back to the smaller xmsId first. */
	private static final Comparator<BaseXmsInfo> _XMS_DATE_ASC_COMPARATOR = new Comparator<BaseXmsInfo>() {
		@Override
		public int compare(BaseXmsInfo object1, BaseXmsInfo object2) {
			if (object1.date != object2.date) {
				return object1.date < object2.date ? -1 : 1;
			}
			return object1.xmsId < object2.xmsId ? -1 : (object1.xmsId == object2.xmsId ? 0 : 1);
		}
	};

	/**
	 * A null list is left alone. The list is sorted in place, newest first when newestFirst is set.
	 */
	public static void sortXmsList(List<BaseXmsInfo> xmsList, boolean newestFirst) {
		if (xmsList != null) {
			Collections.sort(xmsList, newestFirst
					? Collections.reverseOrder(_XMS_DATE_ASC_COMPARATOR) : _XMS_DATE_ASC_COMPARATOR);
		}
	}

	/**
	 * 把未读List转换为未读IdList: first the sms ids, second the mms ids. Null input gives null.
	 */
	public static Pair<List<Long>, List<Long>> resolveXmsUnreadListToIdList(List<BaseXmsInfo> xmsList) {
		if (xmsList == null) {
			return null;
		}
		List<Long> smsIds = new ArrayList<Long>();
		List<Long> mmsIds = new ArrayList<Long>();
		for (BaseXmsInfo xmsInfo : xmsList) {
			if (!xmsInfo.read) {
				(xmsInfo.classType == XmsClassType.SMS ? smsIds : mmsIds).add(xmsInfo.xmsId);
			}
		}
		return new Pair<List<Long>, List<Long>>(smsIds, mmsIds);
	}

	/**
	 * Null entries are skipped; the messages are deleted in one call.
	 */
	public static void deleteXmsInfo(List<BaseXmsInfo> xmsList) {
		if (xmsList != null) {
			List<Long> smsIds = new ArrayList<Long>();
			List<Long> mmsIds = new ArrayList<Long>();
			for (BaseXmsInfo xmsInfo : xmsList) {
				if (xmsInfo != null) {
					(xmsInfo.classType == XmsClassType.SMS ? smsIds : mmsIds).add(xmsInfo.xmsId);
				}
			}
			XmsBiz.getInstance().deleteMultiXms(smsIds, mmsIds);
		}
	}
}
