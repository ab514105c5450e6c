/*
 * Shows one conversation's SMS and MMS messages as list rows, plus one extra trailing row when no
 * contact is known. reload fetches the messages asynchronously, and dataReady stores them, marks
 * unread ones as read on a worker thread, decides whether the trailing row shows a spam warning,
 * and scrolls to the end. getView chooses between a message bubble and the trailing row. Bubbles
 * reuse ViewItemModel holders and fill them from soft-reference caches keyed by message id.
 * Tapping a speaker icon reads the SMS aloud through TTSManager while a self-reposting main-thread
 * runnable cycles the icon's drawable level. The host calls onResume and onDestroy to start a
 * pending readout, reload, and stop speech and animation.
 */
package com.syvaria.mms.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvaria.common.foundation.tts.ITTSCallback;
import com.syvaria.common.foundation.tts.TTSManager;
import com.syvaria.common.foundation.tts.TTSTask;
import com.syvaria.common.ui.base.AsyncModelCallback;
import com.syvaria.common.ui.base.SyvariaAlertDialog;
import com.syvaria.common.v3.widget.SyvariaConfirmDialog.IDialogClickListener;
import com.syvaria.common.ui.base.SyvariaBaseAdapter;
import com.syvaria.common.util.LocaleUtil;
import com.syvaria.common.util.TimeUtil;
import com.syvaria.common.util.ToastUtil;
import com.syvaria.contact.biz.XmsBiz;
import com.syvaria.contact.biz.model.BaseXmsInfo;
import com.syvaria.contact.biz.model.ContactInfo;
import com.syvaria.contact.biz.model.MmsInfo;
import com.syvaria.contact.biz.model.PhoneNumberEx;
import com.syvaria.contact.biz.model.SmsInfo;
import com.syvaria.contact.biz.model.XmsClassType;
import com.syvaria.contact.biz.util.XmsInfoHelper;
import com.syvaria.contact.ui.EditContactActivity;
import com.syvaria.contact.ui.widget.SyvariaListView;
import com.syvaria.family.R;
import com.syvaria.home.BuildInfo;
import com.syvaria.home.SyvariaApplication;
import com.syvaria.home.biz.SettingBiz;
import com.syvaria.home.launcher.LauncherConfig;
import com.syvaria.home.launcher.settings.SwitchSettingsActivity;
import com.syvaria.mms.MmsUtil;
import com.syvaria.mms.SmsContentMatcher;
import com.syvaria.mms.XmsModel;
import com.syvaria.mms.ui.MmsContentActivity;
import com.syvaria.mms.ui.SmsContentActivity;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Row count is the message count plus one when mContactInfo is null. mXmsInfos stays null until
 * the first load completes, so before that the count is 0 or 1.
 */
public class MmsConversationAdapter extends SyvariaBaseAdapter {
    private ContactInfo mContactInfo;
    private PhoneNumberEx mPhoneNumber;
    /**
     * SMS bodies keyed by message id. Soft references let the runtime drop entries under memory
     * pressure, and getSmsBody then fetches the body again.
     */
    private Map<Long, SoftReference<String>> mSmsBodyCache = new HashMap<Long, SoftReference<String>>();
    /**
     * MMS preview bitmap and text keyed by message id, read and filled through getMmsCache in the
     * same way as the SMS body cache.
     */
    private Map<Long, SoftReference<MmsCache>> mMmsCaches = new HashMap<Long, SoftReference<MmsConversationAdapter.MmsCache>>();
    private SyvariaListView mSyvariaListView;
    /**
     * Messages in display order. The last element is treated as the latest one for the phone id
     * and the spam check.
     */
    private List<BaseXmsInfo> mXmsInfos;
    /**
     * Stays -1 until a load returns at least one message, and keeps its last value when a later
     * load is empty.
     */
    private int mPhoneId = -1;
    /**
     * Chooses what the trailing row shows: the warning layout when true, the insert-contact layout
     * when false.
     */
    private boolean mIsWarningSms = false;
    /**
     * Both view type values, 0 and 1, must stay below this count, because ListView keeps its
     * recycled views per type.
     */
    private final static int VIEW_TYPE_COUNT = 2;
    private final static int MMS_CONTENT_TYPE = 0;
    private final static int CREATE_CONTACT_TYPE = 1;
    /**
     * Delay passed with mSpeakerRunnable, both before the first icon frame and between later
     * frames.
     */
    private final static int MMS_TTS_MILLISECOND = 50;

    /**
     * Icon currently animated. A TTS icon click sets it, and startSwitchSpeakerImage and
     * goSpeakerStartPosition read it.
     */
    private ImageView mSpeakerImage;
    /**
     * Frame counter advanced by startSwitchSpeakerImage. It is not reset when speech ends, so the
     * next readout continues from the stored value.
     */
    private int mSpeakerLevel = 0;
    /**
     * Text to speak. It is set at click time and read later by startTts, which runs from a posted
     * task.
     */
    private String mSmsBody;
    /**
     * Set when the user leaves for the settings screen from the TTS dialog, so onResume can start
     * the readout once.
     */
    private boolean mReadSmsOnResume = false;

    private SyvariaAlertDialog mDialog;

    /**
     * Wraps startTts in a single instance, so onDestroy can remove the same runnable if it is
     * still pending.
     */
    private Runnable startTtsTask = new Runnable() {
        @Override
        public void run() {
            startTts();
        }
    };

    /**
     * Each run shows one frame and reposts itself, so the animation keeps going until this
     * instance is removed from the main thread.
     */
    private Runnable mSpeakerRunnable = new Runnable() {

        @Override
        public void run() {
            startSwitchSpeakerImage();
            
        }
    };

    /**
     * The constructor only shows the loading indicator. Messages arrive when reload is called, for
     * example from onResume.
     */
    public MmsConversationAdapter(Context context, PhoneNumberEx phoneNumberEx, ContactInfo contactInfo, SyvariaListView syvariaListView) {
        super(context);
        this.mSyvariaListView = syvariaListView;
        this.mPhoneNumber = phoneNumberEx;
        this.mContactInfo = contactInfo;
        init();
    }

    /**
     * Both callbacks in reload hide this indicator again.
     */
    private void init() {
        mSyvariaListView.showLoading();
    }

    /**
     * The contact is replaced before querying, so the query, getCount and getItemViewType all use
     * the new value.
     */
    public void reload(ContactInfo contact) {
        this.mContactInfo = contact;
        reload();
    }

    @Override
    public void reload() {
        // The query goes by contact or by number. On failure mXmsInfos is left untouched, so the
        // list keeps showing the previous data.
        XmsModel.getInstance().asyncGetXmsInfoListByContactOrNumber(new AsyncModelCallback<List<BaseXmsInfo>>() {
            @Override
            public void onFailed(int cause) {
                mSyvariaListView.hideLoading();
            }

            @Override
            public void onCompleted(List<BaseXmsInfo> result) {
                mSyvariaListView.hideLoading();
                dataReady(result);
            }
        }, this.mContactInfo, this.mPhoneNumber);
    }

    private void dataReady(List<BaseXmsInfo> result) {
        this.mXmsInfos = result;
        if (null != mXmsInfos) {
            // A local copy of the reference, so the background task works on this result even if a
            // later reload replaces mXmsInfos.
            final List<BaseXmsInfo> tmpXmsList = mXmsInfos;
            SyvariaApplication.getInstance().runOnWorkThread(new Runnable() {
                @Override
                public void run() {
                    // The helper turns the unread messages into two id lists, which are passed in
                    // the same order to updateMultiXmsAsRead. A null pair skips the update.
                    Pair<List<Long>, List<Long>> pair = XmsInfoHelper.resolveXmsUnreadListToIdList(tmpXmsList);
                    if (null != pair) {
                        XmsBiz.getInstance().updateMultiXmsAsRead(pair.first, pair.second);
                    }
                }
            });
        }
        // The warning needs the feature flag, no known contact and a non-empty list. Only the
        // latest message is checked: isSpamPhone must accept its number, and it must be an SMS
        // with errorCode 128. If the latest message is an MMS, there is no warning even when the
        // number is flagged.
        boolean warning = false;
        if (BuildInfo.ENABLE_RECOGNITION_SPAM_SMS
                && null == mContactInfo
                && null != mXmsInfos && !mXmsInfos.isEmpty()) {
            BaseXmsInfo lastInfo = mXmsInfos.get(mXmsInfos.size() - 1);
            if (LauncherConfig.getInstance().isSpamPhone(lastInfo.phoneNumberEx.number)) {
                if (lastInfo.classType == XmsClassType.SMS
                        && ((SmsInfo) lastInfo).errorCode == 128) {
                    warning = true;
                }
            }
        }
        mIsWarningSms = warning;
        // The adapter is notified before setSelection, so the list knows the new row count when it
        // scrolls.
        notifyDataSetChanged();
        if (this.mXmsInfos == null || mXmsInfos.isEmpty()) {
        } else {
            // getCount() - 1 is the last row. With 5 messages and no contact the count is 6, so
            // selection 5 is the insert-contact or warning row. With a known contact the selection
            // is the last message.
            mSyvariaListView.getListView().setSelection(getCount() - 1);
            mPhoneId = this.mXmsInfos.get(this.mXmsInfos.size() - 1).phoneId;
        }
        // The base adapter is told only after the messages, the warning flag and the phone id are
        // all set.
        super.onDataReady();
    }

    /**
     * Phone id of the latest loaded message, or -1 before any non-empty load.
     */
    public int getPhoneId() {
        return mPhoneId;
    }


    @Override
    public int getCount() {
        // A null list with no contact gives 1, so the insert-contact row appears even when there
        // are no messages.
        int count = 0;
        if (null != mXmsInfos) {
            count = mXmsInfos.size();
        }
        if (null == mContactInfo) {
            count++;
        }
        return count;
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the last position is special, and only without a contact. A known contact with 3
        // messages makes all rows type 0.
        if (null == mContactInfo
                && position == getCount() - 1) {
            return CREATE_CONTACT_TYPE;
        } else {
            return MMS_CONTENT_TYPE;
        }
    }

    /**
     * Returns the position itself. buildMmsContent reads the message from mXmsInfos directly.
     */
    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        int type = getItemViewType(position);
        View retView = null;
        if (type == MMS_CONTENT_TYPE) {
            retView = buildMmsContent(position, view, parent);
        } else {
            retView = buildInsertContact(position, view, parent);
        }
        return retView;
    }

    /**
     * Inflates a new row on every call, ignoring the recycled view, and shows exactly one of the
     * insert layout and the warning layout.
     */
    public View buildInsertContact(int position, View view, ViewGroup parent) {
        View newView = mLayoutInflater.inflate(R.layout.item_mms_conversation_new_contact, null);

        View insertLayout = newView.findViewById(R.id.layout_insert_contact);
        View warnLayout = newView.findViewById(R.id.layout_warning);
        if (!mIsWarningSms) {
            insertLayout.setVisibility(View.VISIBLE);
            warnLayout.setVisibility(View.GONE);
            insertLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    //不插入联系人，直接打开联系人编辑页面
                    EditContactActivity.startEditContactActivity(mContext, -1L,
                            mPhoneNumber.number,
                            0,
                            false);
                }
            });
        } else {
            insertLayout.setVisibility(View.GONE);
            warnLayout.setVisibility(View.VISIBLE);
            warnLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The warning row is shown only when mXmsInfos was non-empty, which
                    // updateSmsToNormal relies on.
                    updateSmsToNormal();
                }
            });
        }
        return newView;
    }

    /**
     * A row is inflated only when there is no recycled view. Its ViewItemModel travels in the view
     * tag, so findViewById runs once per inflation. Type 0 excludes the trailing row, so position
     * is always a valid index into mXmsInfos.
     */
    private View buildMmsContent(int position, View view, ViewGroup parent) {
        ViewItemModel itemModel = null;
        if (null == view) {
            view = mLayoutInflater.inflate(R.layout.item_mms_conversation, null);
            itemModel = new ViewItemModel(view);
            view.setTag(itemModel);
        } else {
            itemModel = (ViewItemModel) view.getTag();
        }
        BaseXmsInfo xmsInfo = mXmsInfos.get(position);
        // MMS rows are cast to MmsInfo. Any other class type is cast to SmsInfo.
        if (xmsInfo.classType == XmsClassType.MMS) {
            MmsInfo mmsInfo = (MmsInfo) xmsInfo;
            initMmsInfo(mmsInfo, view, itemModel);
        } else {
            SmsInfo smsInfo = (SmsInfo) xmsInfo;
            initSmsInfo(smsInfo, view, itemModel);
        }

        return view;
    }

    /**
     * The incoming or self set of MMS views is picked first. A downloadSt of 0 counts as
     * downloaded, but the preview layout stays visible only if the cache holds a bitmap. Otherwise
     * handle turns false and the not-downloaded layout is shown instead, even when cached text
     * exists.
     */
    private void initMmsInfo(final MmsInfo mmsInfo, View view, ViewItemModel itemModel) {
        View layoutMmsNotDownloaded = null;
        View layoutMmsInfo = null;
        ImageView imageMmsPic = null;
        TextView textMmsInfo = null;
        if (mmsInfo.type == BaseXmsInfo.TYPE_INCOMING) {
            layoutMmsNotDownloaded = itemModel.mLayoutMmsNotDownloaded;
            layoutMmsInfo = itemModel.mLayoutMmsInfo;
            imageMmsPic = itemModel.mImageMmsPic;
            textMmsInfo = itemModel.mTextMmsInfo;
        } else {
            layoutMmsNotDownloaded = itemModel.mLayoutSelfMmsNotDownloaded;
            layoutMmsInfo = itemModel.mLayoutSelfMmsInfo;
            imageMmsPic = itemModel.mImageSelfMmsPic;
            textMmsInfo = itemModel.mTextSelfMmsInfo;
        }
        boolean handle = false;
        if (mmsInfo.downloadSt == 0) {
            handle = true;
            layoutMmsNotDownloaded.setVisibility(View.GONE);
            layoutMmsInfo.setVisibility(View.VISIBLE);
            MmsCache cache = getMmsCache(mmsInfo);
            if (null != cache && null != cache.bitmap) {
                imageMmsPic.setImageBitmap(cache.bitmap);
            } else {
                handle = false;
            }
            if (null != cache && !TextUtils.isEmpty(cache.text)) {
                // The link color is read as a string from a color resource and parsed. It is then
                // passed with the displayed text to SmsContentMatcher.
                int color = Color.parseColor(mContext.getResources().getString(R.color.link_color));
                textMmsInfo.setText(cache.text);
                SmsContentMatcher.matchSmsContent(mContext, textMmsInfo, textMmsInfo.getText().toString(), color);
                textMmsInfo.setVisibility(View.VISIBLE);
            } else {
                textMmsInfo.setVisibility(View.GONE);
            }
        }
        if (!handle) {
            layoutMmsNotDownloaded.setVisibility(View.VISIBLE);
            layoutMmsInfo.setVisibility(View.GONE);
        }
        String time = TimeUtil.simpleFormat(mContext, mmsInfo.date);
        if (mmsInfo.type == BaseXmsInfo.TYPE_INCOMING) {
            itemModel.mLayoutSelf.setVisibility(View.GONE);
            itemModel.mLayoutOther.setVisibility(View.VISIBLE);
            itemModel.mTextOtherTime.setText(time);
        } else {
            itemModel.mLayoutSelf.setVisibility(View.VISIBLE);
            itemModel.mLayoutOther.setVisibility(View.GONE);
            itemModel.mTextSelfTime.setText(time);
        }
        // A recycled row may last have shown an SMS, so its SMS text views and TTS icons are
        // hidden here.
        itemModel.mTextOtherSms.setVisibility(View.GONE);
        itemModel.mTextSelfSms.setVisibility(View.GONE);
        itemModel.mImageSelfTtsIco.setVisibility(View.GONE);
        itemModel.mImageOtherTtsIco.setVisibility(View.GONE);

        // Both containers get the same listener. Only the one made visible above receives taps.
        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                MmsContentActivity.startMmsContentActivity(mContext, mmsInfo.xmsId);
            }
        };
        itemModel.mOtherContainer.setOnClickListener(listener);
        itemModel.mSelfContainer.setOnClickListener(listener);
    }

    private void initSmsInfo(final SmsInfo smsInfo, View view, ViewItemModel itemModel) {
        String body = getSmsBody(smsInfo.xmsId);
        String time = TimeUtil.simpleFormat(mContext, smsInfo.date);
        if (smsInfo.type == BaseXmsInfo.TYPE_INCOMING) {
            itemModel.mLayoutSelf.setVisibility(View.GONE);
            itemModel.mLayoutOther.setVisibility(View.VISIBLE);
            itemModel.mTextOtherSms.setText(body);
            itemModel.mTextOtherTime.setText(time);
        } else {
            itemModel.mLayoutSelf.setVisibility(View.VISIBLE);
            itemModel.mLayoutOther.setVisibility(View.GONE);
            itemModel.mTextSelfSms.setText(body);
            itemModel.mTextSelfTime.setText(time);

            // NONE, SENT and SEND_PENDING get the normal background and line color. Any other
            // status gets the failed look and a visible resend button, whose listener resends this
            // SmsInfo.
            if (smsInfo.status == SmsInfo.STATUS_NONE
                    || smsInfo.status == SmsInfo.STATUS_SENT
                    || smsInfo.status == SmsInfo.STATUS_SEND_PENDING) {
                itemModel.mSelfContainer.setBackgroundResource(R.drawable.mms_sms_list_self_bg_selector);
                itemModel.mBtnTrySend.setVisibility(View.GONE);
                itemModel.mViewSelfLine.setBackgroundResource(R.color.mms_conversation_self_line_color);
            } else {
                itemModel.mSelfContainer.setBackgroundResource(R.drawable.mms_sms_list_self_failed_bg_selector);
                itemModel.mBtnTrySend.setVisibility(View.VISIBLE);
                itemModel.mViewSelfLine.setBackgroundResource(R.color.mms_conversation_self_send_failed_line_color);
                itemModel.mBtnTrySend.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        XmsBiz.getInstance().trySendSms(smsInfo);
                    }
                });
            }
        }

        // Both text views are matched, whichever of them is visible for this message.
        int color = Color.parseColor(mContext.getResources().getString(R.color.link_color));
        SmsContentMatcher.matchSmsContent(mContext, itemModel.mTextSelfSms, itemModel.mTextSelfSms.getText().toString(), color);
        SmsContentMatcher.matchSmsContent(mContext, itemModel.mTextOtherSms, itemModel.mTextOtherSms.getText().toString(), color);
        // The MMS layouts are hidden for rows recycled from an MMS message.
        itemModel.mLayoutMmsNotDownloaded.setVisibility(View.GONE);
        itemModel.mLayoutSelfMmsNotDownloaded.setVisibility(View.GONE);
        itemModel.mLayoutMmsInfo.setVisibility(View.GONE);
        itemModel.mLayoutSelfMmsInfo.setVisibility(View.GONE);
        itemModel.mTextOtherSms.setVisibility(View.VISIBLE);
        itemModel.mTextSelfSms.setVisibility(View.VISIBLE);
        // The TTS icons are shown only when LocaleUtil reports a supported locale.
        if (LocaleUtil.isSupportLocale()) {
            itemModel.mImageSelfTtsIco.setVisibility(View.VISIBLE);
            itemModel.mImageOtherTtsIco.setVisibility(View.VISIBLE);
        } else {
            itemModel.mImageSelfTtsIco.setVisibility(View.GONE);
            itemModel.mImageOtherTtsIco.setVisibility(View.GONE);
        }
        //textview点击的时候，view为选中状态
        final View container = smsInfo.type == BaseXmsInfo.TYPE_INCOMING ? itemModel.mOtherContainer : itemModel.mSelfContainer;
        // Mirrors the press state onto the bubble: pressed on DOWN and MOVE, cleared on any other
        // action. Only on UP is the event handed to the movement method, so a tapped span can
        // react. Any exception, for example when there is no movement method or the text is not
        // Spannable, counts as not handled. Returning false lets the TextView's own touch handling
        // run, which fires the click listener below.
        itemModel.mTextSelfSms.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                container.setPressed(event.getAction() == MotionEvent.ACTION_DOWN
                        || event.getAction() == MotionEvent.ACTION_MOVE);
                boolean handled = false;
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    TextView widget = (TextView) v;
                    try {
                        handled = widget.getMovementMethod().onTouchEvent(widget, (Spannable) widget.getText(), event);
                    } catch (Exception e) {
                    }
                    if (handled) {
                        handled = true;
                    }
                }
                return handled;
            }
        }); 
        // Same handling as the self text view, applied to the incoming text view.
        itemModel.mTextOtherSms.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                container.setPressed(event.getAction() == MotionEvent.ACTION_DOWN
                        || event.getAction() == MotionEvent.ACTION_MOVE);
                boolean handled = false;
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    TextView widget = (TextView) v;
                    try {
                        handled = widget.getMovementMethod().onTouchEvent(widget, (Spannable) widget.getText(), event);
                    } catch (Exception e) {
                    }
                    if (handled) {
                        handled = true;
                    }
                }
               return handled;
            }
        }); 
        // The click is forwarded to the bubble container, so tapping plain text opens the detail
        // screen like tapping the bubble does.
        itemModel.mTextSelfSms.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                container.performClick();
            }
        });
        itemModel.mTextOtherSms.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                container.performClick();
            }
        });
        // Opens the SMS detail screen for this message id.
        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                SmsContentActivity.startSmsContentActivity(mContext, smsInfo.xmsId);
            }
        };
        itemModel.mSelfContainer.setOnClickListener(listener);
        itemModel.mOtherContainer.setOnClickListener(listener);
        
        // Records which icon to animate and fetches the body directly from XmsBiz rather than from
        // mSmsBodyCache, then toggles speech.
        itemModel.mImageOtherTtsIco.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                mSpeakerImage = itemModel.mImageOtherTtsIco;
                mSmsBody = XmsBiz.getInstance().getSmsBodyOf(smsInfo.xmsId);
                speakSmsBody();
            }
        });
        itemModel.mImageSelfTtsIco.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                mSpeakerImage = itemModel.mImageSelfTtsIco;
                mSmsBody = XmsBiz.getInstance().getSmsBodyOf(smsInfo.xmsId);
                speakSmsBody();
            }
        });
    }
    
    /**
     * Picks one of three cases. If TTSManager is already speaking, tapping stops it, cancels the
     * animation and resets the icon, whichever message was being spoken. If SMS voice is enabled
     * and TTS is valid, speech and the animation are posted to the main thread. Otherwise the
     * dialog appears only if it is not disabled and the locale is supported; if neither holds, the
     * tap does nothing.
     */
    private void speakSmsBody() {
        if(TTSManager.getInstance().isSpeaking()) {
            TTSManager.getInstance().stop();
            SyvariaApplication.getInstance().removeFromMainThread(mSpeakerRunnable);
            goSpeakerStartPosition();
        } else if(SettingBiz.getInstance().isEnableSmsVoice() && TTSManager.getInstance().checkTtsValid()) {
            SyvariaApplication.getInstance().runOnMainThread(startTtsTask);
            SyvariaApplication.getInstance().runOnMainThread(mSpeakerRunnable, MMS_TTS_MILLISECOND);
        } else if(!LauncherConfig.getInstance().isDisableTtsDialog() && LocaleUtil.isSupportLocale()) {
            showTtsDialog();
        }
    }
    
    /**
     * OK sets mReadSmsOnResume and opens the SMS voice setting. Cancel turns the dialog off
     * through LauncherConfig, so speakSmsBody stops showing it.
     */
    private void showTtsDialog() {
        SyvariaAlertDialog.Builder builder = new SyvariaAlertDialog.Builder(mContext);
        builder.setContent(mContext.getString(R.string.mms_not_enable_tts));
        builder.setButtonOK(mContext.getString(R.string.alert_go_text), new IDialogClickListener() {
            public void onClick(Dialog dlg) {
                mReadSmsOnResume = true;
                SwitchSettingsActivity.startSwitchSettingsAct(mContext,
                        SwitchSettingsActivity.SettingType.SMS_VOICE);
            }
        });
        builder.setButtonCancel(mContext.getString(R.string.alert_disable_dialog_text), new IDialogClickListener() {
            public void onClick(Dialog dlg) {
                LauncherConfig.getInstance().disableTtsDialog(true);
            }
        });
        mDialog = builder.create();
        mDialog.show();
    }
    /**
     * Validity is checked again because this runs later than the click, or 500 after onResume. On
     * failure a toast is shown and the animation is stopped. Otherwise the completion callback
     * stops TTS, cancels the animation and resets the icon.
     */
    private void startTts() {
        if(!TTSManager.getInstance().checkTtsValid()) {
            ToastUtil.showTimeShort(mContext.getString(R.string.mms_new_sms_tts_not_install));
            SyvariaApplication.getInstance().removeFromMainThread(mSpeakerRunnable);
            goSpeakerStartPosition();
            return;
        }
        
        TTSTask task = new TTSTask();
        task.content = mSmsBody;
        task.callback = new ITTSCallback() {
            
            @Override
            public void onCompleted() {
                TTSManager.getInstance().stop();
                SyvariaApplication.getInstance().removeFromMainThread(mSpeakerRunnable);
                goSpeakerStartPosition();
            }
        };
        TTSManager.getInstance().speak(task);
    }
    
    /**
     * Resets the icon to level 1. The null check covers calls from onDestroy before any icon was
     * tapped.
     */
    private void goSpeakerStartPosition() {
        if(null != mSpeakerImage) {
            switchSpeakerImage(mSpeakerImage, 1);
        }
    }
    
    /**
     * Trace from 0: the levels become 1, 2, 3, then 4. Level 4 falls to the default case and shows
     * frame 1. Next, 4 > 3 resets it to 0 and it rises to 1. The displayed frames therefore run 1,
     * 2, 3, 1, 1, 2, 3, and so on.
     */
    private void startSwitchSpeakerImage() {
        if (mSpeakerLevel > 3) {
            mSpeakerLevel = 0;
        }
        mSpeakerLevel++;
        switchSpeakerImage(mSpeakerImage, mSpeakerLevel);
        SyvariaApplication.getInstance().runOnMainThread(mSpeakerRunnable, MMS_TTS_MILLISECOND);
    }
    
    /**
     * Levels 1 to 3 are passed through to the drawable, and any other value shows level 1.
     * setLevel changes the look only if the drawable uses its level.
     */
    private void switchSpeakerImage(ImageView imageView, int level) {
        switch (level) {
        case 1:
            imageView.getDrawable().setLevel(1);
            break;
        case 2:
            imageView.getDrawable().setLevel(2);
            break;
        case 3:
            imageView.getDrawable().setLevel(3);
            break;
        default:
            imageView.getDrawable().setLevel(1);
            break;
        } 
    }
    
    
    /**
     * 如果开启语音播报，通过设置中界面现在播报，返回是尝试播报
     */
    public void onResume() {
        // Speech is posted 500 later while the animation starts after MMS_TTS_MILLISECOND, so the
        // icon is already moving before speech begins. The flag is cleared so only one return
        // triggers the readout. reload runs on every resume.
        if (mReadSmsOnResume
                && SettingBiz.getInstance().isEnableSmsVoice()) {
            SyvariaApplication.getInstance().runOnMainThread(startTtsTask, 500);
            SyvariaApplication.getInstance().runOnMainThread(mSpeakerRunnable, MMS_TTS_MILLISECOND);
            mReadSmsOnResume = false;
        }
        reload();
    }
    
    /**
     * Pending runnables are removed before the icon is reset, so a queued frame cannot overwrite
     * the reset. TTSManager is a shared singleton, and stopping it ends any speech in progress.
     */
    public void onDestroy() {
        SyvariaApplication.getInstance().removeFromMainThread(startTtsTask);
        SyvariaApplication.getInstance().removeFromMainThread(mSpeakerRunnable);
        goSpeakerStartPosition();
        TTSManager.getInstance().stop();
    }

    private void updateSmsToNormal() {
        // Works on a copy of the list. Every SMS with a non-zero errorCode is passed to
        // updateMultiSmsToNormal, and then the first message's number is given to
        // addSpamPhoneNumber.
        final ArrayList<BaseXmsInfo> tmpXmsInfos = new ArrayList<BaseXmsInfo>(mXmsInfos);
        if (null != tmpXmsInfos && !tmpXmsInfos.isEmpty()) {
            ArrayList<Long> ids = new ArrayList<Long>();
            for (BaseXmsInfo xms : tmpXmsInfos) {
                if (xms.classType == XmsClassType.SMS
                        && ((SmsInfo) xms).errorCode != 0) {
                    ids.add(xms.xmsId);
                }
            }
            XmsBiz.getInstance().updateMultiSmsToNormal(ids);
            LauncherConfig.getInstance().addSpamPhoneNumber(tmpXmsInfos.get(0).phoneNumberEx.number);
        }
    }

    /**
     * For example, the first call for id 7 fetches the body from XmsBiz and caches it, and later
     * calls return the cached string until the reference is cleared. A null body is stored as "",
     * so it is not fetched again while the entry lives.
     */
    private String getSmsBody(long smsId) {
        SoftReference<String> cachedBody = mSmsBodyCache.get(smsId);
        String body = null;
        if (null != cachedBody) {
            body = cachedBody.get();
        }
        if (null == body) {
            body = XmsBiz.getInstance().getSmsBodyOf(smsId);
            if (null == body) {
                body = "";
            }
            mSmsBodyCache.put(smsId, new SoftReference<String>(body));
        }
        return body;
    }

    /**
     * Called from getView, so the bitmap is loaded on the thread that builds rows. The entry is
     * cached even when the bitmap is null, so that row keeps showing the not-downloaded layout
     * until the soft reference is cleared.
     */
    private MmsCache getMmsCache(MmsInfo mmsInfo) {
        SoftReference<MmsCache> cachedBody = mMmsCaches.get(mmsInfo.xmsId);
        MmsCache cache = null;
        if (null != cachedBody) {
            cache = cachedBody.get();
        }
        if (null == cache) {
            cache = new MmsCache();
            cache.bitmap = MmsUtil.getMmsFirstBitmap(mContext, mmsInfo);
            cache.text = MmsUtil.getMmsTextPart(mmsInfo);
            mMmsCaches.put(mmsInfo.xmsId, new SoftReference<MmsConversationAdapter.MmsCache>(cache));
        }
        return cache;
    }

    /**
     * Holds the child views of one inflated row. Each row layout contains both the self and the
     * other variants, and the init methods toggle their visibility.
     */
    private static class ViewItemModel {
        private View mLayoutSelf;
        private View mLayoutOther;
        private View mSelfContainer;
        private View mOtherContainer;

        private View mLayoutMmsNotDownloaded;
        private View mLayoutSelfMmsNotDownloaded;

        private TextView mTextSelfSms;
        private TextView mTextOtherSms;
        private TextView mTextSelfTime;
        private TextView mTextOtherTime;
        
        private ImageView mImageOtherTtsIco;
        private ImageView mImageSelfTtsIco;

        private View mLayoutMmsInfo;
        private View mLayoutSelfMmsInfo;
        private ImageView mImageMmsPic;
        private ImageView mImageSelfMmsPic;
        private TextView mTextMmsInfo;
        private TextView mTextSelfMmsInfo;

        /**
         * The resend button and the line color change when a sent SMS has a failed status.
         */
        private View mBtnTrySend;
        private View mViewSelfLine;

        private ViewItemModel(View view) {
            this.mLayoutSelf = view.findViewById(R.id.layout_self);
            this.mLayoutOther = view.findViewById(R.id.layout_other);
            this.mSelfContainer = view.findViewById(R.id.layout_self_container);
            this.mOtherContainer = view.findViewById(R.id.layout_other_container);
            this.mLayoutMmsNotDownloaded = view.findViewById(R.id.layout_mms_not_downloaded);
            this.mLayoutSelfMmsNotDownloaded = view.findViewById(R.id.layout_self_mms_not_downloaded);
            this.mTextSelfSms = (TextView) view.findViewById(R.id.text_self_sms_content);
            this.mTextOtherSms = (TextView) view.findViewById(R.id.text_other_sms_content);
            this.mTextSelfTime = (TextView) view.findViewById(R.id.text_sms_self_time);
            this.mTextOtherTime = (TextView) view.findViewById(R.id.text_sms_other_time);
            this.mImageOtherTtsIco = (ImageView) view.findViewById(R.id.image_sms_tts_other);
            this.mImageSelfTtsIco = (ImageView) view.findViewById(R.id.image_sms_tts_self);
            
            this.mLayoutMmsInfo = view.findViewById(R.id.layout_mms_info);
            this.mLayoutSelfMmsInfo = view.findViewById(R.id.layout_self_mms_info);
            this.mImageMmsPic = (ImageView) view.findViewById(R.id.image_mms);
            this.mImageSelfMmsPic = (ImageView) view.findViewById(R.id.image_self_mms);
            this.mTextMmsInfo = (TextView) view.findViewById(R.id.text_mms);
            this.mTextSelfMmsInfo = (TextView) view.findViewById(R.id.text_self_mms);

            this.mBtnTrySend = view.findViewById(R.id.layout_resend);
            this.mViewSelfLine = view.findViewById(R.id.mms_self_line);
        }
    }

    /**
     * Cached MMS preview. bitmap or text may be null, and initMmsInfo checks both before use.
     */
    private static class MmsCache {
        private Bitmap bitmap;
        private String text;
    }
}
