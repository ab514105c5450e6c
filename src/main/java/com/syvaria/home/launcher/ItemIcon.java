/*
 * Abstract FrameLayout base for launcher icons that adds touch feedback, a move animation and
 * launch logging. A touch listener set in the constructor schedules a press animation 100 ms after
 * ACTION_DOWN and plays the release on up or cancel; allowClickAnim lets subclasses pick animated
 * or redraw-only feedback. setFrame records the previous bounds in mOld* and, when the icon only
 * moved, slides it from its old spot; onLayout then hands old and new bounds to the single
 * registered listener. startActivity launches an intent and reports explicit components to
 * EventReporter.
 */
package com.syvaria.home.launcher;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.syvaria.family.R;
import com.syvaria.home.biz.model.ItemInfo;
import com.syvaria.home.biz.model.LauncherAppInfo;
import com.syvaria.home.biz.model.LauncherContactInfo;
import com.syvaria.home.biz.model.LauncherFolderInfo;
import com.syvaria.library.statistics.EventReporter;

import java.util.HashMap;

public abstract class ItemIcon extends FrameLayout{

	public interface OnLayoutChangeListener{

		public void onLayoutChange(android.view.View item, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom);
	}
	
	/**
	 * mTouchListener is a field initializer, which runs after super() and before this body, so it
	 * is already set here.
	 */
	public ItemIcon(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setOnTouchListener(mTouchListener);
	}
	
	/**
	 * The slide-in transition is applied only when context is an Activity. Only explicit intents
	 * are reported: with no component, nothing is written to "launcher_use_time".
	 */
	public void startActivity(Context context, Intent intent){
		context.startActivity(intent);
		if(context instanceof Activity){
			((Activity) context).overridePendingTransition(R.anim.anim_in, R.anim.anim_nothing);;
		}
		
		HashMap<String, String> info = new HashMap<String, String>();
		if ( null != intent.getComponent() )
		{
			info.put("package", intent.getComponent().getPackageName());
			info.put("class", intent.getComponent().getClassName());
			
			EventReporter.getInstance().writeEvent("launcher_use_time", null, info);
		}
	}
	
	public abstract void updateInfo(ItemInfo item);
	/**
	 * Default ignores the count; subclasses override it as needed.
	 */
	public void updateUnread(int count){
		// For override
	}
	
	@Override
	public boolean setFrame(int left, int top, int right, int bottom) {
		
		// Bounds before the change are kept in mOld* so onLayout, which the framework calls after
		// setFrame during layout, can report them.
		int oleft = mLeft;
		int otop = mTop;
		int oright = mRight;
		int obottom = mBottom;
		mOldLeft = oleft; mOldTop = otop; mOldRight = oright; mOldBottom = obottom;
		
		boolean ret = super.setFrame(left, top, right, bottom);
		
		// Slide from the old position when the icon only moved, keeping its size
		if(mIsEnableTranslateAnimation && getAnimation() == null && getVisibility() == View.VISIBLE && 
				(
				oleft != mLeft || otop != mTop)
				&& (obottom - otop == mBottom - mTop)
				&& (oright - oleft == mRight - mLeft)
				)
		{
			
			
			// Deltas are old minus new, animating back to 0: moving from left 100 to 300 with the
			// same size gives fromX -200, so the icon starts drawn at its old place and slides 200
			// px over 300 ms. Skipped when disabled, already animating, invisible, unmoved or
			// resized.
			Animation anim = new TranslateAnimation(oleft - mLeft, 0, otop - mTop, 0);
			anim.setDuration(MOVEMENT_ANIMATION_DURATION);
			this.startAnimation(anim);
			
		}
		
		return ret;
	}
	
	/**
	 * True only when the tag is a LauncherAppInfo, LauncherContactInfo or LauncherFolderInfo; a
	 * null or any other tag blocks dragging.
	 */
	public boolean allowDrag()
	{
		Object tag = getTag();
		
		if ( null != tag && (     ( tag instanceof LauncherAppInfo ) 
								|| ( tag instanceof LauncherContactInfo )
								|| ( tag instanceof LauncherFolderInfo )					
				) )
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Subclasses return false to get setValueOnTouch, which only redraws, instead of the
	 * scale-and-fade feedback.
	 */
	protected boolean allowClickAnim(){
		return true;
	}
	
	public abstract void onPause();
	public abstract void onResume();
	
	
	private boolean mIsEnableTranslateAnimation = true;
	public void setEnableTranslateAnimation(boolean enable){
		mIsEnableTranslateAnimation = enable;
	}

	public static final int MOVEMENT_ANIMATION_DURATION = 300;
	
	private OnTouchListener mTouchListener = new OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) 
		{
			// Non-clickable views get no feedback. Returning false leaves the event unconsumed, so
			// normal click and long-press handling still runs.
			if ( v.isClickable() )
			{
				switch ( event.getAction() )
				{
					case MotionEvent.ACTION_DOWN:
						// The 100 ms delay means a tap or scroll that ends or cancels sooner never
						// shows the pressed state; removing first keeps repeated downs from
						// stacking tasks.
						mHandler.removeCallbacks(mViewOnTouchStartTask);
						mHandler.postDelayed(mViewOnTouchStartTask, 100);
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						// Cancels a pending press and plays the release even if the press never
						// started.
						mHandler.removeCallbacks(mViewOnTouchStartTask);
						onViewTouched(false);
						break;
				}
			}
			return false;
		}
	};
	private Runnable mViewOnTouchStartTask = new Runnable() {
		
		@Override
		public void run() {
			onViewTouched(true);
		}
	};
	
	private void onViewTouched(boolean pressed){
		if (allowClickAnim()) {
			playAnimationOnTouch(pressed);
		} else {
			setValueOnTouch(pressed);
		}
	}
	private static final boolean ENABLE_ANIMATION = true;
	@SuppressLint("NewApi")
	public void startLoadAnimation(long startOffset) {
			if (ENABLE_ANIMATION) {
				float[] fs = {1.00F, 0.95F, 1.00F, 0.97F, 1.00F, 0.99F, 1.00F};
				AnimationSet animset = new AnimationSet(true);
				ScaleAnimation a1 = new ScaleAnimation(1.00F, 0.95F, 1.00F, 0.95F, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				a1.setDuration(200);
				a1.setStartOffset(0);
				ScaleAnimation a2 = new ScaleAnimation(1.00F, 1.05F, 1.00F, 1.05F, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				a2.setDuration(200);
				a2.setStartOffset(200);
				ScaleAnimation a3 = new ScaleAnimation(1.00F, 0.97F, 1.00F, 0.97F, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				a3.setDuration(200);
				a3.setStartOffset(400);
				ScaleAnimation a4 = new ScaleAnimation(1.00F, 1.03F, 1.00F, 1.03F, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				a4.setDuration(200);
				a4.setStartOffset(600);
				ScaleAnimation a5 = new ScaleAnimation(1.00F, 0.99F, 1.00F, 0.99F, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				a5.setDuration(200);
				a5.setStartOffset(800);
				ScaleAnimation a6 = new ScaleAnimation(1.00F, 1.01F, 1.00F, 1.01F, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				a6.setDuration(200);
				a6.setStartOffset(1000);
				animset.addAnimation(a1);
				animset.addAnimation(a2);
				animset.addAnimation(a3);
				animset.addAnimation(a4);
				animset.addAnimation(a5);
				animset.addAnimation(a6);
				animset.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						clearAnimation();
					}
				});
				animset.setStartOffset(startOffset);
				startAnimation(animset);
			}
	}
	private AnimationSet mDownAnimatorSet;
	private AnimationSet mUpAnimatorSet;
	private Handler mHandler = new Handler();
	/**
	 * Pressed look: 95% size and 70% opacity.
	 */
	private static final float PRESSED_SCALE = 0.95F;
	private static final float PRESSED_ALPHA = 0.70F;
	private void setValueOnTouch(boolean pressed){
		invalidate();
	}
	@SuppressLint("NewApi")
	private void playAnimationOnTouch(boolean pressed){
		if(mDownAnimatorSet == null){
			mDownAnimatorSet = new AnimationSet(true);
			mDownAnimatorSet.setDuration(100);
			mDownAnimatorSet.setFillAfter(true);
			mUpAnimatorSet = new AnimationSet(true);
			mUpAnimatorSet.setDuration(100);
			mDownAnimatorSet.setFillAfter(true);
			AlphaAnimation a1d = new AlphaAnimation(1F, PRESSED_ALPHA);
			ScaleAnimation s1d = new ScaleAnimation(1, PRESSED_SCALE, 1, PRESSED_SCALE, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			mDownAnimatorSet.addAnimation(a1d);
			mDownAnimatorSet.addAnimation(s1d);
			AlphaAnimation a1 = new AlphaAnimation(PRESSED_ALPHA, 1F);
			ScaleAnimation s1 = new ScaleAnimation(PRESSED_SCALE, 1, PRESSED_SCALE, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			mUpAnimatorSet.addAnimation(a1);
			mUpAnimatorSet.addAnimation(s1);
		}
		clearAnimation();
		if (pressed) {
			startAnimation(mDownAnimatorSet);
		} else {
			startAnimation(mUpAnimatorSet);
		}
	}
	
	private ItemIcon.OnLayoutChangeListener mLayoutChangeListener;
	/**
	 * Written by setFrame, read by onLayout.
	 */
	private int mOldLeft, mOldTop, mOldRight, mOldBottom;
	
	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Copied before super.onLayout lays out children, so the reported old bounds are those
		// from before this icon's latest setFrame.
		int oldLeft = mOldLeft;
		int oldTop = mOldTop;
		int oldRight = mOldRight;
		int oldBottom = mOldBottom;
		super.onLayout(changed, left, top, right, bottom);
		if (mLayoutChangeListener != null) {
			mLayoutChangeListener.onLayoutChange(this, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
		}
	}
	
	/**
	 * Holds a single listener: each call replaces the previous one, and null removes it.
	 */
	public void addOnLayoutChangeListener(ItemIcon.OnLayoutChangeListener listener) {
		mLayoutChangeListener = listener;
	}
}
