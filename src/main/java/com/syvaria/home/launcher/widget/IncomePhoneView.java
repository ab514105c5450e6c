/*
 * Shows a full-screen overlay window for one phone call at a time, with the caller's name, photo,
 * number locale and answer or hang-up controls. Callers drive it through toggle(), which checks
 * the number, creates or updates the single CallContext, and then either posts updateView() to add
 * and fill the overlay or runs exit() to tear it down. CallContext turns each state change into a
 * layout update on mHandler. Once the call is off hook, it runs a Timer that prints the elapsed
 * talk time each second. Teardown removes the window and drops the CallContext, so the next call
 * starts fresh; most of these steps hold mLocker.
 */
package com.syvaria.home.launcher.widget;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvaria.common.foundation.numinfo.NumInfoWorker;
import com.syvaria.common.platform.PhoneUtil;
import com.syvaria.common.util.TimeUtil;
import com.syvaria.common.v3.utils.SystemUtil;
import com.syvaria.contact.biz.ContactBiz;
import com.syvaria.contact.biz.model.ContactInfo;
import com.syvaria.contact.biz.model.PhoneNumberEx;
import com.syvaria.contact.biz.util.ContactInfoHelper;
import com.syvaria.family.R;
import com.syvaria.home.SyvariaApplication;
import com.syvaria.library.log.JLogger;

public class IncomePhoneView extends RelativeLayout
{
    private static final JLogger logger = JLogger.getLogger(IncomePhoneView.class.getSimpleName());

    /**
     * Call states passed to toggle(). updateLayout reacts only to RINGING, OFFHOOK and IDLE, so
     * CONNECTIONED leaves the layout as it is.
     */
    public static enum PhoneState
    {
        IDLE, RINGING, OFFHOOK, CONNECTIONED
    }

    /**
     * Holds the child views of the inflated layout, looked up once in the constructor so later
     * updates do not search the view tree again.
     */
    private static class ViewModel
    {
        private View mLayoutHideConver;

        private View mLayoutIncome;
        private View mLayoutOutgo;

        private View mLayoutIncomeCancel;
        private View mLayoutIncomeAnswer;
        private View mLayoutOutgoCancel;

        private ImageView mImageContactFace;

        private TextView mTextContactName;
        private TextView mTextContactLocale;
        private TextView mTextPhoneState;

        private View mViewSegLine;


        private ViewModel(View view)
        {
            mLayoutHideConver = view.findViewById(R.id.layout_hide_cover);
            mLayoutIncome = view.findViewById(R.id.layout_income);
            mLayoutOutgo = view.findViewById(R.id.layout_outgoing);
            mLayoutIncomeCancel = view.findViewById(R.id.layout_income_cancel);
            mLayoutIncomeAnswer = view.findViewById(R.id.layout_income_answer);
            mLayoutOutgoCancel = view.findViewById(R.id.layout_outgoing_cancel);

            mImageContactFace = (ImageView)view.findViewById(R.id.image_contact_face);

            mTextContactName = (TextView)view.findViewById(R.id.text_contact_name);
            mTextContactLocale = (TextView)view.findViewById(R.id.text_phone_locale);
            mTextPhoneState = (TextView)view.findViewById(R.id.text_phone_state);

            mViewSegLine = view.findViewById(R.id.seg_line);

        }
    }

    /**
     * Listener currently attached to the locale text. It is kept so relayoutContactView can detach
     * it before attaching a new one; otherwise each refresh would add another listener.
     */
    private ViewModel mViewModel;
    private TextWatcher mLocaleWatcher;
    /**
     * True while this view is attached to the WindowManager. It keeps the overlay from being added
     * twice and stops removal when it is not attached.
     */
    private boolean mIsAddedToWindow;
    /**
     * Shared lock for toggle, show, exit and the window add and remove steps. Java monitors are
     * reentrant, so these methods can call one another while holding it.
     */
    private Object mLocker = new Object();

    /**
     * Inflates the layout and wires the buttons. mHandler is a field initializer, so it already
     * exists here and is bound to the looper of the constructing thread.
     */
    public IncomePhoneView(Context context)
    {
        super(context);
        setupView();
        bindEvent();
    }

    private void setupView()
    {
        // The layout is inflated without a parent and added as the only child of this
        // RelativeLayout.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.widget_income_phone, null, false);
        this.addView(view);
        mViewModel = new ViewModel(view);
    }

    private void bindEvent()
    {
        // Tapping the cover goes through exit(), which delays teardown by 2000 ms only when the
        // call is already IDLE.
        mViewModel.mLayoutHideConver.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                exit();
            }
        });
        mViewModel.mLayoutIncomeCancel.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // 1000 ms later, mCancelTask forces the IDLE path if the phone no longer reports a
                // call but mCall has not yet been marked IDLE.
                PhoneUtil.endCall(getContext());
                mHandler.postDelayed(mCancelTask, 1000);
            }
        });
        mViewModel.mLayoutIncomeAnswer.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                PhoneUtil.answerRingingCall(getContext());
            }
        });
        // The outgoing cancel button uses the same end-and-recheck sequence as the incoming one.
        mViewModel.mLayoutOutgoCancel.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                PhoneUtil.endCall(getContext());
                mHandler.postDelayed(mCancelTask, 1000);
            }
        });
    }


    /**
     * Entry point for each call-state event. It returns false when checkValid rejects the number,
     * and nothing changes apart from a possible exit() for a different number. Otherwise it
     * records the state and then either shows the overlay or starts teardown. For example, RINGING
     * for a new number creates an incoming CallContext and posts updateView. A later IDLE for the
     * same number marks the call IDLE, and exit() schedules removal 2000 ms later.
     */
    public boolean toggle(String phoneNumber, String action, PhoneState phoneState)
    {
        synchronized (mLocker)
        {
            if (!checkValid(phoneNumber))
            {
                return false;
            }

            // Must run before exit(), because exit() reads mCall.mPhoneState to choose between
            // delayed and immediate teardown.
            createCall(phoneNumber, action, phoneState);

            if (PhoneState.IDLE == phoneState)
            {
                exit();
            }
        else
            {
                show();
            }
        }

        return true;
    }

    /**
     * Posted to mHandler so the window and view work run on its thread. The overlay is added only
     * once, but the contact fields are refreshed on every call.
     */
    public void show()
    {
        synchronized (mLocker)
        {
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    updateView();
                }
            });
        }
    }

    /**
     * Removes the overlay and discards the call. It runs either directly from exit() or 2000 ms
     * later through mHandler.
     */
    private Runnable mExitTask = new Runnable()
    {
        @Override
        public void run()
        {
            synchronized (mLocker)
            {
                removeViewFromWindow();
                clear();
            }

        }
    };
    /**
     * Runs 1000 ms after a cancel tap and first removes any other pending copy of itself. If the
     * phone reports no active call while mCall is still not IDLE, it replays IDLE through toggle
     * with the stored number so the normal hang-up path runs. Any exception is printed and
     * dropped.
     */
    public Runnable mCancelTask = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                if (mHandler != null)
                {
                    mHandler.removeCallbacks(this);

                    if (mCall != null && !PhoneUtil.isCalling())
                    {
                        if (mCall.mPhoneState != PhoneState.IDLE)
                        {
                            toggle(mCall.phoneNumber.number, "", PhoneState.IDLE);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    };
    /**
     * When the call is IDLE, any pending exit is removed before a new one is posted. This keeps
     * the hang-up text visible for 2000 ms and lets only one teardown run. In any other state,
     * including no call at all, teardown happens at once.
     */
    private void exit()
    {
        synchronized (mLocker)
        {
            logger.warn("exit");
            if (mHandler != null && mCall != null && mCall.mPhoneState == PhoneState.IDLE)
            {
                mHandler.removeCallbacks(mExitTask);
                mHandler.postDelayed(mExitTask, 2000);
            }
            else
            {
                mExitTask.run();
            }
        }
    }

    /**
     * Accepts when a call exists, or when none exists and the number is longer than 5 characters.
     * For example, "12345" with no call is rejected, while an empty number with a call is accepted
     * and the stored number is kept. A non-empty number that differs from the current call's
     * number is rejected and also calls exit() on the current call.
     */
    private boolean checkValid(String phoneNumber)
    {
        boolean valid = false;
        if (!TextUtils.isEmpty(phoneNumber) && phoneNumber.length() > 5 || mCall != null)
        {
            if (mCall == null)
            {
                valid = true;
            }
            else
            {
                if (TextUtils.isEmpty(phoneNumber))
                {
                    valid = true;
                }
                else
                {
                    if (mCall.phoneNumber.number.equals(phoneNumber))
                    {
                        valid = true;
                    }
                    else
                    {
                        exit();
                    }
                }
            }
        }

        return valid;
    }

    /**
     * The direction is fixed when the call is first created: any action other than
     * ACTION_NEW_OUTGOING_CALL counts as incoming. Later events only update the state, so a
     * different action on an existing call has no effect.
     */
    private void createCall(String phoneNumber, String action, PhoneState phoneState)
    {
        if (mCall == null)
        {
            boolean income = !Intent.ACTION_NEW_OUTGOING_CALL.equals(action);
            mCall = new CallContext(phoneNumber, income);
        }
        mCall.setPhoneState(phoneState);
    }

    private void updateView()
    {
        synchronized (mLocker)
        {
            addViewToWindow();
            relayoutContactView();
        }
    }

    private void relayoutContactView()
    {
        // Does nothing when no call exists, for example when clear() ran before this posted
        // update.
        if (mCall != null)
        {
            mViewModel.mLayoutIncome.setVisibility(mCall.isIncome? VISIBLE:GONE);
            mViewModel.mLayoutOutgo.setVisibility(mCall.isIncome? GONE:VISIBLE);
            // For an unknown number the contact is null, and the display-name helper receives that
            // null together with the number.
            ContactInfo contact = ContactBiz.getInstance().findOneContactByPhoneNumber(mCall.phoneNumber);
            String displayname = ContactInfoHelper.getDisplayName(getContext(), contact, mCall.phoneNumber);
            mViewModel.mTextContactName.setText(displayname);

            Bitmap faceBmp = null;
            if (contact != null)
            {
                faceBmp = ContactBiz.getInstance().getContactPhoto(contact.contactId, true);
            }

            // A contact photo fills the image height with center crop. Without one, the default
            // face is fitted at its own height.
            if (faceBmp != null)
            {
                mViewModel.mImageContactFace.setImageBitmap(faceBmp);
                mViewModel.mImageContactFace.setScaleType(ImageView.ScaleType.CENTER_CROP);
                mViewModel.mImageContactFace.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            else
            {
                mViewModel.mImageContactFace.setImageResource(R.drawable.contact_def_contact_face);
                mViewModel.mImageContactFace.setScaleType(ImageView.ScaleType.FIT_CENTER);
                mViewModel.mImageContactFace.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }

            // Pushes the cover down by the status bar height, when one is reported, so it starts
            // below the status bar.
            int statusbarheight = SystemUtil.getStatusBarHeight(getContext());
            if (statusbarheight > 0)
            {
                ViewGroup.MarginLayoutParams lp = (MarginLayoutParams) mViewModel.mLayoutHideConver.getLayoutParams();
                lp.topMargin = statusbarheight;
            }

            // Fills the locale text for the number. The watcher below shows the separator line
            // only while that text is non-empty.
            NumInfoWorker.fill(getContext(), mCall.phoneNumber.number, mViewModel.mTextContactLocale);

            // Drops the listener from the previous refresh before adding the new one, so each
            // refresh leaves exactly one watcher.
            mViewModel.mTextContactLocale.removeTextChangedListener(mLocaleWatcher);
            mViewModel.mTextContactLocale.addTextChangedListener(mLocaleWatcher = new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    if (!TextUtils.isEmpty(s))
                    {
                        mViewModel.mViewSegLine.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        mViewModel.mViewSegLine.setVisibility(View.GONE);
                    }
                }

                @Override
                public void afterTextChanged(Editable s)
                {
                }
            });

        }
    }

    /**
     * Adds this view as an overlay window, at most once. The window type is TYPE_PRIORITY_PHONE
     * from Ice Cream Sandwich on and TYPE_SYSTEM_ALERT before it. If addView throws, the flag
     * stays false so a later show() tries again.
     */
    private void addViewToWindow()
    {
        synchronized (mLocker)
        {
            if (!mIsAddedToWindow)
            {

                try
                {

                    WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                    WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                            WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                            WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);

                    params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_NOSENSOR;
                    // Replaces the flags given to the constructor above.
                    params.flags = WindowManager.LayoutParams.FLAG_TOUCHABLE_WHEN_WAKING
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_FULLSCREEN
                            | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
                    params.format = PixelFormat.TRANSPARENT;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                    {
                        params.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;

                        WindowManager.LayoutParams floatParams = new WindowManager.LayoutParams(
                                WindowManager.LayoutParams.FLAG_TOUCHABLE_WHEN_WAKING
                                        | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                        floatParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_NOSENSOR;
                        floatParams.format = PixelFormat.TRANSPARENT;
                        windowManager.addView(this, params);
                    }
                    else
                    {
                        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                        WindowManager.LayoutParams floatParams = new WindowManager.LayoutParams(
                                WindowManager.LayoutParams.FLAG_TOUCHABLE_WHEN_WAKING
                                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                                        | WindowManager.LayoutParams.FLAG_FULLSCREEN
                                        | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                        floatParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_NOSENSOR;
                        floatParams.format = PixelFormat.TRANSPARENT;
                        windowManager.addView(this, params);
                    }

                    // Focus lets the key listener below receive the back key.
                    setFocusable(true);
                    setFocusableInTouchMode(true);
                    requestFocus();
                    setOnKeyListener(new OnKeyListener()
                    {

                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event)
                        {
                            // Back removes the window and clears the flag but keeps mCall, so a
                            // later show() for the same call can add the window again. Returning
                            // false leaves the key for other handlers.
                            if (keyCode == KeyEvent.KEYCODE_BACK)
                            {
                                removeViewFromWindow();
                                mIsAddedToWindow = false;
                            }
                            return false;
                        }
                    });

                    mIsAddedToWindow = true;
                }
                catch (Exception e)
                {
                    mIsAddedToWindow = false;
                }
            }
        }
    }

    /**
     * Errors from removeView are ignored. The flag is reset by clear() or by the back key, not
     * here.
     */
    private void removeViewFromWindow()
    {
        synchronized (mLocker)
        {
            if (mIsAddedToWindow)
            {
                try
                {
                    WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                    windowManager.removeView(this);
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    /**
     * Stops the call's timer and drops the call, so the next toggle builds a new CallContext with
     * its own direction.
     */
    private void clear()
    {
        synchronized (mLocker)
        {
            mIsAddedToWindow = false;
            if (mCall != null)
            {
                mCall.destory();
                mCall = null;
            }
        }
    }

    /**
     * Created during construction, so its runnables run on the looper of the thread that built the
     * view.
     */
    private Handler mHandler = new Handler();

    /**
     * The single active call, or null when no overlay is in use.
     */
    private CallContext mCall = null;

    /**
     * Repeating task on the main thread through SyvariaApplication. The first run comes after
     * mDelay, then one every mPeriod while started. A second start() does nothing.
     */
    private static class Timer
    {
        /**
         * Set by start and cleared by end. Each tick reads it to decide whether to schedule the
         * next one.
         */
        private boolean mStarted;

        private long mDelay;

        private long mPeriod;

        private Object mLocker = new Object();

        private Runnable mTask;

        private Timer(Runnable task, long delayInMillis, long periodInMillis)
        {
            this.mTask = task;
            this.mDelay = delayInMillis;
            this.mPeriod = periodInMillis;
        }

        private void start()
        {
            synchronized (mLocker)
            {
                logger.debug("timer start");
                if (!mStarted)
                {
                    mStarted = true;
                    SyvariaApplication.getInstance().runOnMainThread(TIMETASK, mDelay);
                }
            }
        }

        /**
         * Clears the flag and removes the pending tick. A tick that is already running sees the
         * flag false and does not reschedule.
         */
        private void end()
        {
            synchronized (mLocker)
            {
                if (mStarted)
                {
                    mStarted = false;
                    SyvariaApplication.getInstance().removeFromMainThread(TIMETASK);
                }
            }
        }

        /**
         * Runs the task outside the lock, then schedules itself again after mPeriod only if the
         * timer is still started.
         */
        private Runnable TIMETASK = new Runnable()
        {
            @Override
            public void run()
            {
                if (mTask != null)
                {
                    mTask.run();
                }
                synchronized (mLocker)
                {
                    if (mStarted)
                    {
                        SyvariaApplication.getInstance().runOnMainThread(TIMETASK, mPeriod);
                    }
                }
            }
        };
    }

    /**
     * Per-call state: direction, current and previous state, the parsed number and the talk timer.
     */
    private class CallContext
    {
        private boolean isIncome;

        /**
         * Moment the call went off hook, used as the base for the elapsed time shown by the timer.
         */
        private long connTime;

        private Timer mTimer;

        private PhoneState mLastPhoneState = PhoneState.IDLE;

        private PhoneState mPhoneState = PhoneState.IDLE;

        private PhoneNumberEx phoneNumber;

        private CallContext(String phoneNumber, boolean isComing)
        {
            this.phoneNumber = PhoneNumberEx.valueOf(phoneNumber);
            this.isIncome = isComing;

        }

        /**
         * Keeps the previous state and posts the layout update to mHandler instead of running it
         * on the caller's thread.
         */
        private void setPhoneState(PhoneState phoneState)
        {
            this.mLastPhoneState = mPhoneState;
            this.mPhoneState = phoneState;
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    updateLayout();
                }
            });
        }

        /**
         * RINGING on an incoming call shows the answer button and sets the cancel width to 0.
         * OFFHOOK starts the timer, hides the answer button and widens cancel to fill its parent.
         * IDLE stops the timer and shows the hang-up text. For outgoing calls, RINGING sets only
         * the state text, and OFFHOOK starts the timer but leaves the buttons alone.
         */
        private void updateLayout()
        {
            logger.error("updateLayout phoneState=" + mPhoneState);

            if (mPhoneState == PhoneState.RINGING)
            {
                mViewModel.mTextPhoneState.setText(R.string.phone_income_phone_ringing_state);

                if (isIncome)
                {
                    mViewModel.mLayoutIncomeAnswer.setVisibility(View.VISIBLE);
                    ViewGroup.LayoutParams lp = mViewModel.mLayoutIncomeCancel.getLayoutParams();
                    lp.width = 0;
                    mViewModel.mLayoutIncomeCancel.setLayoutParams(lp);
                }
            }
            else if (mPhoneState == PhoneState.OFFHOOK)
            {
                connected();

                if (isIncome)
                {
                    mViewModel.mLayoutIncomeAnswer.setVisibility(View.GONE);
                    ViewGroup.LayoutParams lp = mViewModel.mLayoutIncomeCancel.getLayoutParams();
                    lp.width = LayoutParams.MATCH_PARENT;
                    mViewModel.mLayoutIncomeCancel.setLayoutParams(lp);
                }
            }
            else if (mPhoneState == PhoneState.IDLE)
            {
                destory();
                mViewModel.mTextPhoneState.setText(R.string.phone_income_phone_hangup_state);
            }
        }

        /**
         * Each OFFHOOK resets connTime, but the timer is created only once per call. With delay 0
         * and period 1000 it ticks at once and then every second. For example, 65000 ms after
         * connTime the text shows TimeUtil.formatSmallDate(65000).
         */
        private void connected()
        {
            this.connTime = TimeUtil.getCurTimeInMillis();

            if (mTimer == null)
            {
                mTimer = new Timer(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        logger.debug("timer mPhoneState=" + mPhoneState);
                        if (mPhoneState != PhoneState.IDLE)
                        {
                            long timeInMillis = TimeUtil.getCurTimeInMillis();
                            final String format = TimeUtil.formatSmallDate(timeInMillis - connTime);
                            mHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    mViewModel.mTextPhoneState.setText(format);
                                }
                            });
                        }
                    }
                }, 0, 1000);

                mTimer.start();
            }
        }

        /**
         * Stopping and discarding the timer means a later OFFHOOK creates a new one.
         */
        private void destory()
        {
            if (mTimer != null)
            {
                mTimer.end();
                mTimer = null;
            }
        }

    }
}
