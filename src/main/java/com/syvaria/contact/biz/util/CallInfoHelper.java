/*
 * Static helpers over call-log records fetched through CallBiz. They sort calls newest first,
 * collect ids for deletion or for unread marking, and split a sorted list into display groups.
 * Grouping expects a list already ordered as sortCallList leaves it, because each record is
 * compared only with the previous kept record.
 */
package com.syvaria.contact.biz.util;

import com.syvaria.contact.biz.CallBiz;
import com.syvaria.contact.biz.model.CallInfo;
import com.syvaria.contact.biz.model.MMapByPhoneNumber;
import com.syvaria.contact.biz.model.PhoneNumberEx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CallInfoHelper {

    private static final MMapByPhoneNumber.IObjectFactory<List<CallInfo>> _CALL_LIST_FACTORY =
    		new MMapByPhoneNumber.IObjectFactory<List<CallInfo>>() {
				@Override
				public List<CallInfo> newInstance() {
					return new ArrayList<CallInfo>();
				}	
			};

	/**
	 * Orders by date descending, then by callId descending when dates are equal. For example,
	 * dates 200 and 100 put 200 first, and two calls both dated 100 with ids 7 and 9 put 9 first.
	 */
	private static final Comparator<CallInfo> _CALL_DATE_DESC_COMPARATOR = new Comparator<CallInfo>() {
	    @Override
	    public int compare(CallInfo object1, CallInfo object2) {
	        int ret = 1;
	        if (object1.date != object2.date) {
	            ret = object1.date < object2.date ? 1 : -1;
	        } else {
	            ret = object1.callId < object2.callId ? 1 : -1;
	        }
	        return ret;
	    }
	};

	/**
	 * Sorts in place; a null list is ignored.
	 */
	public static void sortCallList(List<CallInfo> callList) {
        if (callList != null) {
            Collections.sort(callList, _CALL_DATE_DESC_COMPARATOR);
        }
    }
	
	/**
	 * Issues one CallBiz delete per number, carrying the ids of every call found for that number;
	 * the id list is cleared and reused for each number.
	 */
	public static void deleteCallInfoByPhoneNumber(List<String> phoneNumberList) {
        if (phoneNumberList != null) {
        	List<Long> ids = new ArrayList<Long>();
        	for (String n : phoneNumberList) {
        		final PhoneNumberEx phoneNumberEx = PhoneNumberEx.valueOf(n);
        		final List<CallInfo> list = CallBiz.getInstance().getCallInfoByNumber(phoneNumberEx);
        		ids.clear();
        		for (CallInfo info : list) {
        			ids.add(info.callId);
        		}
        		CallBiz.getInstance().delete(ids);
        	}
        }
    }

    /**
     * Null entries are skipped, and a single delete is issued with all remaining ids, even when
     * none remain.
     */
    public static void deleteCallInfos(List<CallInfo> callInfos) {
        if (callInfos != null) {
            List<Long> callIdList = new ArrayList<Long>();

            for (CallInfo callInfo : callInfos) {

                if (callInfo != null) {
                    callIdList.add(callInfo.callId);
                }
            }

            CallBiz.getInstance().delete(callIdList);
        }
    }

    /**
     * 把未读List转换为未读IdList
     */
    public static List<Long> resolveCallUnreadListToIdList(List<CallInfo> callList) {
        // Returns null for a null list and an empty list when every call is read; the ids keep the
        // input order.
        List<Long> callIdList = null;
        if (callList == null) {

        } else {
            callIdList = new ArrayList<Long>();
            for (CallInfo callInfo : callList) {
                if (!callInfo.read) {
                    callIdList.add(callInfo.callId);
                }
            }
        }

        return callIdList;
    }

    /**
     * 把排好序的每通通话按人及类型分组
     */
    public static List<List<CallInfo>> groupSortedCallList(List<CallInfo> sortedCallList) {

        // Null input gives null, and empty input gives an empty list.
        List<List<CallInfo>> result = null;

        if (sortedCallList == null) {

        } else {

            result = new ArrayList<List<CallInfo>>();

            if (sortedCallList.isEmpty()) {

            } else {

                List<CallInfo> callItemGroup = null;

                CallInfo lastCallItem = null;

                for (CallInfo _item : sortedCallList) {
                    // Records outside types 1 to 4 leave lastCallItem unchanged, so they do not
                    // break the run around them.
                    if (_item.type != 1
                            && _item.type != 3
                            && _item.type != 2
                            && _item.type != 4) {
                        //非正常类型的被过滤
                        continue;
                    }
                    if (lastCallItem == null) {
                        //第一条


                    } else {
                        //当前callitem条件： 非第一条
                        if (_item.phoneNumberEx.equals(lastCallItem.phoneNumberEx)
                            && isCallInfoTypeEq(lastCallItem,_item)) {
                            //1(联系人电话相等)2(联系人类型相等)

                        } else {
                            // A different number or an incompatible type closes the group, and the
                            // next kept record starts a new one. For one number with types 2, 1,
                            // 3: the 1 joins the 2, but the 3 is compared with the 1 and starts a
                            // second group.
                            callItemGroup = null;
                        }
                    }
                    if (callItemGroup == null) {
                        callItemGroup = new ArrayList<CallInfo>();
                        result.add(callItemGroup);
                    }
                    callItemGroup.add(_item);
                    lastCallItem = _item;
                }
            }
        }
        return result;
    }

    private static boolean isCallInfoTypeEq(CallInfo c1, CallInfo c2) {
        // Types are compatible when they match or when the later record is type 1 or 4, so the
        // check is not symmetric: 2 then 1 joins, but 1 then 2 splits.
        return c1.type == c2.type
                || c2.type == 1
                || c2.type == 4;
    }
}
