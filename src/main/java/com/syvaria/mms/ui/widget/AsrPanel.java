/*
 * Runs a speech-recognition session inside a panel. begin creates a recognizer from the platform
 * manager and connects it to an internal callback, which updates the hint text and the volume
 * animation and also passes each event on to the caller's callback. The Completed button ends
 * recording, or after a failure exits; Cancel exits. Both exit paths call onExit and then destroy,
 * which hides the panel, releases the recognizer and stops the animations. mErrorCode, reset in
 * begin, decides what Completed does, and the halo animation keeps restarting itself through
 * postDelayed until stopHaloAnim removes the pending task.
 */
package com.syvaria.mms.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvaria.common.foundation.asr.IAsr;
import com.syvaria.common.foundation.asr.IAsrCallback;
import com.syvaria.common.platform.Plaforms;
import com.syvaria.common.util.ToastUtil;
import com.syvaria.family.R;

public class AsrPanel extends RelativeLayout {
    private static final String TAG = "AsrPanel";

    /**
     * Null before begin, after destroy, or when the platform cannot create a recognizer.
     */
    private IAsr mAsr;
    /**
     * Last volume that was animated; an equal value arriving again does not restart the animation.
     */
    private int mVolume = 0;
    /**
     * 0 means no failure since the last begin; onFailed stores the failing code here.
     */
    private int mErrorCode = 0;

    private IAsrCallback mExternalCallback;

    private TextView mTextHint;
    private Button mBtnCompleted;
    private Button mBtnCancel;
    private ImageView mImageVolume;
    private ImageView mImageVolumeHalo;

    public AsrPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Child views are looked up by id here, so the panel must be inflated from a layout holding
     * these ids before begin or destroy is called.
     */
    @Override
    public void onFinishInflate() {
        mTextHint = (TextView) findViewById(R.id.text_hint);
        mBtnCompleted = (Button) findViewById(R.id.btn_ok);
        mBtnCancel = (Button) findViewById(R.id.btn_cancel);
        mImageVolume = (ImageView) findViewById(R.id.image_volume);
        mImageVolumeHalo = (ImageView) findViewById(R.id.image_volume_halo);

        mBtnCompleted.setOnClickListener(mCompletedClick);
        mBtnCancel.setOnClickListener(mCancelClick);
    }

    /**
     * Any earlier recognizer is destroyed first, so only one is live. When createAsr returns null,
     * a toast is shown, false is returned, the halo does not start, and the earlier
     * mExternalCallback is left in place.
     */
    public boolean begin(IAsrCallback callback) {
        boolean result = false;

        if (mAsr != null) {
            mAsr.destroy();
        }
        mAsr = Plaforms.getPlaformManager().createAsr(getContext());

        if (mAsr == null) {
            ToastUtil.showTimeShort(getContext().getString(R.string.nonsupport_asr));
        } else {
            mErrorCode = 0;
            mExternalCallback = callback;
            mAsr.begin(mCallback);
            result = true;
            startHaloAnim();
        }

        return result;
    }

    /**
     * Always reports the touch as handled, so the parent does not pass it on to views behind the
     * panel.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        super.dispatchTouchEvent(ev);
        return true;
    }

    /**
     * Does not notify the caller or clear mExternalCallback; the button handlers call onExit
     * themselves before calling this.
     */
    public void destroy() {
        setVisibility(GONE);

        if (mAsr != null) {
            mAsr.destroy();
            mAsr = null;
        }

        mTextHint.setText("");

        stopHaloAnim();
    }

    private View.OnClickListener mCompletedClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // After a failure, Completed acts like Cancel. Otherwise recording ends only once the
            // recognizer reports it is initialised; before that, a click does nothing.
            if (mErrorCode != 0) {
                mCallback.onExit();
                destroy();
            } else {
                if (mAsr != null && mAsr.isInited()) {
                    mTextHint.setText(R.string.mms_asr_loading_hint);
                    mAsr.end();
                }
            }
        }
    };

    private View.OnClickListener mCancelClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            mCallback.onExit();
            destroy();
        }
    };

    /**
     * Each event is first passed to the caller's callback, when one is set, and then reflected in
     * the panel's hint or animation.
     */
    private IAsrCallback mCallback = new IAsrCallback() {

        @Override
        public void onVolumeChanged(int volume) {
            if (mExternalCallback != null) {
                mExternalCallback.onVolumeChanged(volume);
            }
            startVolumeAnim(volume);
            Log.e(TAG, "volume=" + volume);
        }

        @Override
        public void onSucceed(String text) {
            if (mExternalCallback != null) {
                mExternalCallback.onSucceed(text);
            }
            Log.d(TAG, "onSucceed=" + text);
        }

        @Override
        public void onFailed(int errorCode) {
            if (mExternalCallback != null) {
                mExternalCallback.onFailed(errorCode);
            }
            Log.d(TAG, "onFailed=" + errorCode);

            // error code 2 is shown as a network failure
            if (errorCode == 2) {
                mTextHint.setText(R.string.mms_asr_failed_error_network);
            } else {
                mTextHint.setText(R.string.mms_asr_failed_hint);
            }
            // Stored so that the next Completed click exits instead of ending recording.
            mErrorCode = errorCode;
        }

        @Override
        public void onEnd() {
            if (mExternalCallback != null) {
                mExternalCallback.onEnd();
            }
            Log.d(TAG, "onEnd");

            mTextHint.setText(R.string.mms_asr_loading_hint);
        }

        @Override
        public void onBegin() {
            if (mExternalCallback != null) {
                mExternalCallback.onBegin();
            }
            Log.d(TAG, "onBegin");

            mTextHint.setText(R.string.mms_asr_recording_hint);
        }

        @Override
        public void onExit() {
            if (mExternalCallback != null) {
                mExternalCallback.onExit();
            }
            Log.d(TAG, "onExit");
        }
    };

    /**
     * Each cycle grows the halo from 0 to 2x about its centre while fading it from 1 to 0 over
     * 1000 ms, and fillAfter keeps the faded end state. On end, the next cycle is posted 300 ms
     * later, so the halo pulses every 1.3 s until stopHaloAnim runs.
     */
    private void startHaloAnim() {
        ScaleAnimation scaleAnim = new ScaleAnimation(0, 2.0F, 0, 2.0F, Animation.RELATIVE_TO_SELF, 0.5F,
                Animation.RELATIVE_TO_SELF, 0.5F);
        scaleAnim.setDuration(1000);
        AlphaAnimation alphaAnim = new AlphaAnimation(1.0F, 0.0F);
        alphaAnim.setDuration(1000);
        AnimationSet animSet = new AnimationSet(true);
        animSet.addAnimation(scaleAnim);
        animSet.addAnimation(alphaAnim);
        animSet.setFillAfter(true);
        animSet.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {

            }

            @Override
            public void onAnimationRepeat(Animation arg0) {

            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                postDelayed(showHaloAnimTask, 300);
            }
        });
        mImageVolumeHalo.startAnimation(animSet);
    }

    private Runnable showHaloAnimTask = new Runnable() {

        @Override
        public void run() {
            startHaloAnim();
        }
    };

    /**
     * The pending restart is removed before clearing the animations; otherwise a posted
     * showHaloAnimTask would start the halo again after it was stopped.
     */
    private void stopHaloAnim() {
        removeCallbacks(showHaloAnimTask);
        mImageVolumeHalo.clearAnimation();
        mImageVolume.clearAnimation();
    }

    /**
     * Scale is 1 + 0.2 × volume, so volume 3 gives 1.6. On API 11 and above, the previous property
     * animation is cancelled and the view scales to the new size over 100 ms; older versions run a
     * fresh 300 ms ScaleAnimation that always starts from 1.0.
     */
    @SuppressLint("NewApi")
    private void startVolumeAnim(int volume) {
        if (volume != mVolume) {
            float scale = 1.0f + volume * 0.2f;

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                mImageVolume.animate().cancel();
                mImageVolume.animate().setDuration(100).scaleX(scale)
                        .scaleY(scale).start();
            } else {
                ScaleAnimation anim = new ScaleAnimation(1.0f, scale,
                        1.0f, scale, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                anim.setDuration(300);
                mImageVolume.clearAnimation();
                mImageVolume.startAnimation(anim);
            }

            mVolume = volume;
        }
    }

}
