/*
 * Lists the call log entries for one phone number; each row shows a direction icon, a duration
 * text and a relative date. load stores the number and a call id, then reload fetches the calls
 * asynchronously through ContactModel, and dataReady replaces the list and notifies the view. The
 * call id only acts as a switch: zero or negative shows just the first call returned, and any
 * positive value shows them all. Durations are bucketed into seconds, minutes or hours, and dates
 * into today, yesterday, the day before, this year or older, each with its own string format.
 */
package com.syvaria.contact.ui.widget;

import android.content.Context;
import android.provider.CallLog;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvaria.common.ui.base.AsyncModelCallback;
import com.syvaria.common.ui.base.SyvariaBaseAdapter;
import com.syvaria.common.util.TimeUtil;
import com.syvaria.contact.ContactModel;
import com.syvaria.contact.biz.model.CallInfo;
import com.syvaria.contact.biz.model.PhoneNumberEx;
import com.syvaria.family.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class ContactCallRecordAdapter extends SyvariaBaseAdapter {

    /**
     * Milliseconds in a day, 86,400,000, which fits in an int.
     */
    private static final int DAY = 24 * 60 * 60 * 1000;

    /**
     * Public and refilled in place by dataReady, so any holder of this reference sees the new
     * contents.
     */
    public List<CallInfo> mCallRecordList = new ArrayList<CallInfo>();

    private PhoneNumberEx mPhoneNumberEx;

    private long mCallId;

    public ContactCallRecordAdapter(Context context) {
        super(context);
    }

    /**
     * Must run before the first reload, because reload queries with the stored number.
     */
    public void load(PhoneNumberEx phoneNumberEx, long callId) {
        mPhoneNumberEx = phoneNumberEx;
        mCallId = callId;

        reload();
    }

    @Override
    public void reload() {
        // On failure nothing changes, so the rows already shown stay as they were.
        ContactModel.getInstance().asyncGetCallInfoByNumber(new AsyncModelCallback<List<CallInfo>>() {
            @Override
            public void onFailed(int cause) {
            }

            @Override
            public void onCompleted(List<CallInfo> result) {
                dataReady(result);
            }
        }, mPhoneNumberEx);
    }

    private void dataReady(List<CallInfo> result) {
        mCallRecordList.clear();
        if (result != null && !result.isEmpty()) {
            if (mCallId <= 0) {
                // Keeps whichever call the model returns first.
                mCallRecordList.add(result.get(0));
            } else {
                for (CallInfo callInfo : result) {
                    mCallRecordList.add(callInfo);
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mCallRecordList.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewItemModel itemModel = null;

        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.item_call_record_list, null);
            itemModel = new ViewItemModel(convertView);
            convertView.setTag(itemModel);
        } else {
            itemModel = (ViewItemModel) convertView.getTag();
        }

        CallInfo callInfo = mCallRecordList.get(position);

        itemModel.mImageCallIcon.setImageResource(getCallIcon(callInfo));
        itemModel.mTextCallTime.setText(getCallTime(callInfo));
        itemModel.mTextCallDate.setText(getCallDate(callInfo));

        return convertView;
    }

    /**
     * Any type other than outgoing or missed, including incoming, gets the incoming icon.
     */
    private int getCallIcon(CallInfo callInfo) {
        if (callInfo.type == CallLog.Calls.OUTGOING_TYPE) {
            return R.drawable.contact_phone_outgo_icon;
        } else if (callInfo.type == CallLog.Calls.MISSED_TYPE) {
            return R.drawable.phone_list_miss_ico;
        } else {
            return R.drawable.contact_phone_income_ico;
        }
    }

    private String getCallTime(CallInfo callInfo) {

        // Missed calls show a fixed label instead of a duration.
        if (callInfo.type == CallLog.Calls.MISSED_TYPE) {
            return mContext.getString(R.string.contact_call_miss_duration);
        } else {
            // Durations are in seconds: 45 gives the seconds format, and 0 gives the not-connected
            // label.
            if (callInfo.duration < 60) {
                if (callInfo.duration == 0) {
                    return mContext.getString(R.string.contact_call_not_connection);
                }
                return mContext.getString(R.string.contact_call_duration_second,callInfo.duration);
            } else if (callInfo.duration < 60 * 60) {
                // Example: 125 gives 2 minutes 5 seconds, while 120 uses the minutes-only format
                // with 2.
                if (callInfo.duration % 60 != 0) {
                    return mContext.getString(
                                    R.string.contact_call_duration_minute_second, callInfo.duration /
                                            60, callInfo.duration % 60);
                }
                return mContext.getString(R.string.contact_call_duration_minute, callInfo.duration / 60);
            } else {
                // Seconds are dropped at this scale: 3725 gives 1 hour 2 minutes (3725 % 3600 =
                // 125, and 125 / 60 = 2), and 3659 gives 1 hour 0 minutes. 7200 uses the
                // hours-only format with 2.
                if (callInfo.duration % (60 * 60) != 0) {
                    return mContext.getString(R.string.contact_call_duration_hour_minute,
                            callInfo.duration / (60 * 60), callInfo.duration % (60 * 60) / 60);
                }
                return mContext.getString(R.string.contact_call_duration_hour,
                        callInfo.duration / (60 * 60));
            }
        }
    }

    private String getCallDate(CallInfo callInfo) {
        long curTime = TimeUtil.getCurTimeInMillis();

        boolean isTimeRequest24H = false;
        // Default format, kept for calls from earlier years.
        String formatStr = mContext.getString(R.string.contact_call_other_time_format_2);

        // Days are counted in the phone's zone: its offset is added before dividing by DAY, so
        // they turn over at local midnight.
        TimeZone zone = TimeZone.getDefault();
        long curDay = (curTime + zone.getOffset(curTime)) / DAY;
        long callDay = (callInfo.date + zone.getOffset(callInfo.date)) / DAY;
        if (curDay == callDay) {
            formatStr = mContext.getString(R.string.contact_call_today_time_format);
            isTimeRequest24H = true;
        } else if (curDay - 1 == callDay) {
            formatStr = mContext.getString(R.string.contact_call_yesterday_time_format);
            isTimeRequest24H = true;
        } else if (curDay - 2 == callDay) {
            formatStr = mContext.getString(R.string.contact_call_before_yesterday_time_format);
            isTimeRequest24H = true;
        } else {
            Calendar curC = Calendar.getInstance();
            Calendar otherC = Calendar.getInstance();
            otherC.setTimeInMillis(callInfo.date);
            // Calls from earlier in the current calendar year get format 1; calls from older years
            // keep format 2.
            if (curC.get(Calendar.YEAR) == otherC.get(Calendar.YEAR)) {
                formatStr = mContext.getString(R.string.contact_call_other_time_format_1);
            }
        }

        String []dateFormat;
        if (isTimeRequest24H) {
            // A relative format is expected as two space-separated tokens, one of which is the
            // time pattern; any other token count falls through to TimeUtil.formatDate.
            dateFormat = formatStr.split(" ");
            if (dateFormat.length == 2) {
                String timeFormat, moreDateFormat;
                // The second token counts as the time pattern only if it equals "hh:mm", ignoring
                // case; otherwise the first token is taken as the time pattern. Example: "Today
                // HH:mm" gives time "HH:mm" and prefix "Today", and "HH:mm Yesterday" gives time
                // "HH:mm" and prefix "Yesterday".
                if (dateFormat[1].equalsIgnoreCase("hh:mm")) {
                    timeFormat = dateFormat[1];
                } else {
                    timeFormat = dateFormat[0];
                }

                if (timeFormat.equals(dateFormat[1])) {
                    moreDateFormat = dateFormat[0];
                } else {
                    moreDateFormat = dateFormat[1];
                }

                StringBuilder builder = new StringBuilder();
                // The other token is output literally, not as a pattern, and always before the
                // formatted time, for example "Yesterday 14:05".
                builder.append(moreDateFormat);
                builder.append(" ");
                builder.append(DateFormat.format(timeFormat, callInfo.date));

                return builder.toString();
            }
        }

        return TimeUtil.formatDate(callInfo.date, formatStr);
    }

    /**
     * Holds a row's views as the row tag, so recycled rows skip the findViewById lookups.
     */
    private static class ViewItemModel {

        private ImageView mImageCallIcon;

        private TextView mTextCallTime;

        private TextView mTextCallDate;

        public ViewItemModel(View view) {
            mImageCallIcon = (ImageView) view.findViewById(R.id.image_call_icon);
            mTextCallTime = (TextView) view.findViewById(R.id.text_call_time);
            mTextCallDate = (TextView) view.findViewById(R.id.text_call_record_data);
        }
    }

}
