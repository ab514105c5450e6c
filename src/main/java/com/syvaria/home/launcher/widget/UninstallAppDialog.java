/*
 * Shows a removal prompt over the launcher for a dragged item: show picks a hint by the item's
 * type, blurs a background snapshot, flies the drag view into the icon slot and fades the layout
 * in. The remove button reads the held item, restores the drag state through the launcher, and
 * deletes a contact by id or any other item through the launcher model, then calls hide. hide
 * clears the held item and fades out, and the view switches to GONE and clears the showing flag
 * only when that fade ends. setLauncher and setDragController must be called before show, which
 * reads both without null checks.
 */
package com.syvaria.home.launcher.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvaria.family.R;
import com.syvaria.home.SyvariaApplication;
import com.syvaria.home.biz.model.ItemInfo;
import com.syvaria.home.biz.model.LauncherContactInfo;
import com.syvaria.home.biz.model.LauncherFolderInfo;
import com.syvaria.home.launcher.DragController;
import com.syvaria.home.launcher.DragView;
import com.syvaria.home.launcher.Launcher;
import com.syvaria.common.util.AndroidSystemUtil;
import com.syvaria.common.util.BitmapUtil;

/**
 * 选中拖动的APP之后，出现的提示卸载应用的界面
 */
public class UninstallAppDialog extends RelativeLayout {

	//动画的持续时间
	private static final int ANIMATOR_DURATION = 300;
	
	/**
	 * Kept so hide can cancel a fade-in that is still running.
	 */
	private Animation mShowAnimator;
	
	/**
	 * Fade-out animation; show cancels it before making the view visible again.
	 */
	private Animation mHideAnimator;
	
	private Launcher mLauncher;
	/**
	 * Item offered for removal: set by show and cleared by hide, so the remove button must read it
	 * before hide runs.
	 */
	private ItemInfo mItemInfo;
	private View mViewBg;						//背景布局
	private ImageView mImageAppIco;			//应用图标
	private Button mBtnCancel;				//取消按钮
	private Button mBtnUnstall;				//删除按钮
	private TextView mTextUninstallHint;		//删除的提示
	private DragController mDragController;
	
	/**
	 * Set as soon as show starts and cleared only when the fade-out ends, so it stays true for the
	 * whole fade-out.
	 */
	private boolean mIsShowing = false;		//删除确认框时否已经显示
	
	public UninstallAppDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Runs after inflation, so the child views looked up here exist; both button listeners end in
	 * hide.
	 */
	@Override
	public void onFinishInflate() {
		mViewBg = findViewById(R.id.layout_bg);
		mImageAppIco = (ImageView)findViewById(R.id.img_ico);
		mBtnCancel = (Button)findViewById(R.id.btn_cancel);
		mBtnUnstall = (Button)findViewById(R.id.btn_unstall);
		mTextUninstallHint = (TextView)findViewById(R.id.text_uninstall_hint);
		mBtnCancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hide();
			}
		});
		mBtnUnstall.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Drag state is restored and the item is read before hide clears mItemInfo; hide
				// then calls recoverDrag again on its own path.
				recoverDrag();
				if(mItemInfo != null){
					// 11: 联系人
					if(mItemInfo.itemType == 11){
						removeContact((LauncherContactInfo)mItemInfo);
					}else{
						delete(mItemInfo);
					}
				}
				hide();
			}
		});
	}

	public void setLauncher(Launcher launcher) {
		mLauncher = launcher;
	}
	
	public void setDragController(DragController dragController){
		mDragController = dragController;
	}
	
	public boolean isShowing(){
		return mIsShowing;
	}
	
	/**
	 * 显示卸载程序的提示界面
	 */
	public void show(Bitmap bgBitmap, ItemInfo appInfo){
		//只有是APP、文件夹或联系人的时候，才能够显示提示删除对话框
		if(appInfo != null){
			// Stored before the type check, so an unsupported type returns below with this item
			// still held and the prompt not shown.
			mItemInfo = appInfo;
			// Types 0 and 1 share the app hint, 11 gets the contact hint and 2 the folder hint.
			if(mItemInfo.itemType == 0){
				mTextUninstallHint.setText(R.string.uninstall_app_hint);
			}else if(mItemInfo.itemType == 11){
				mTextUninstallHint.setText(R.string.uninstall_contact_hint);
			}else if(mItemInfo.itemType == 2){
				mTextUninstallHint.setText(R.string.uninstall_folder_hint);
			}else if(mItemInfo.itemType == 1){
				mTextUninstallHint.setText(R.string.uninstall_app_hint);
			}else{
				return;
			}
			show(bgBitmap);
		}
	}
	
    /**
     * Acts only while the view is not VISIBLE, so a call while the prompt is up, or still fading
     * out, does nothing.
     */
    private void show(Bitmap bgBitmap) {	
        if (getVisibility() != View.VISIBLE) {
        	mIsShowing = true;
            // convertToBlur recycles bgBitmap, so the caller must not use that bitmap after show.
            Drawable blurDrawable = convertToBlur(bgBitmap);
            if (blurDrawable != null) {
            	mViewBg.setBackgroundDrawable(blurDrawable);
            } else {
            	// A null result from convertToBlur, from no bitmap or a failed blur, falls back to
            	// a plain color.
            	mViewBg.setBackgroundColor(getContext().getResources().getColor(R.color.uninstall_def_background));
            }
            
            if (mHideAnimator != null) {
            	mHideAnimator.cancel();
            }
            setVisibility(View.VISIBLE);
            // 执行移动动画
			if (mLauncher.getDragLayer() != null && mDragController.getDragObject() != null && 
					mDragController.getDragObject().dragView != null) {
				final DragView dragView = mDragController.getDragObject().dragView;
				
				// Centers the icon horizontally: on a 1080-pixel-wide screen a 180-pixel drag view
				// ends at x = (1080 - 180) / 2 = 450; y comes from a dimension resource.
				int endX = (AndroidSystemUtil.getScreenWidth(getContext()) - dragView.getWidth()) / 2;
				final int endY = getContext().getResources().getDimensionPixelSize(R.dimen.uninstall_ico_padding_top);
				// Once the drag view arrives, the callback copies its bitmap into mImageAppIco.
				mLauncher.getDragLayer().animateDragViewIntoPosition(dragView, 
						mImageAppIco, ANIMATOR_DURATION, new Runnable() {
					public void run() {
						mImageAppIco.setImageBitmap(dragView.getBitmap());
					}
				}, endX, endY, 1.0f);
			}
			
            // A fresh 300 ms fade-in; clearAnimation detaches any alpha animation still attached
            // before the new one is set.
            mShowAnimator = new AlphaAnimation(0.0f, 1.0f);
            mShowAnimator.setDuration(ANIMATOR_DURATION);
            clearAnimation();
            setAnimation(mShowAnimator);
        }
    }
    
	/**
	 * Acts only while not GONE; the view stays visible through the fade and only the end listener
	 * sets GONE and clears mIsShowing.
	 */
	public void hide() {
		if (getVisibility() != View.GONE) {
			recoverDrag();
			// Dropping mItemInfo here means a later remove click cannot act on this item.
			reset();
			if (mShowAnimator != null) mShowAnimator.cancel(); 
	        
			mHideAnimator = new AlphaAnimation(1.0f, 0.0f);
			mHideAnimator.setDuration(ANIMATOR_DURATION);
			mHideAnimator.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					setVisibility(View.GONE);		
					mIsShowing = false;
				}
			});
			
			clearAnimation();
			setAnimation(mHideAnimator);
		}
	}
	
	/**
	 * 恢复拖动APP时的一些状态
	 */
	private void recoverDrag(){
		// Delegates to the launcher; reached from the remove button and again from hide.
		mLauncher.recoverDrag();
	}
	
	/**
	 * 状态重置
	 */
	private void reset(){
		mItemInfo = null;
	}
	
	/**
	 * 删除item数据
	 */
	private void delete(ItemInfo item){
		SyvariaApplication.getInstance().getLauncherModel().deleteItem(item);
	}
	
	/**
	 * 通知卸载应用
	 */
	private void uninstall(String packageName){
		// Builds a package: URI for ACTION_DELETE, which asks the system to uninstall that
		// package.
		Uri uri = Uri.parse("package:"+ packageName);
		Intent it = new Intent(Intent.ACTION_DELETE, uri);
		getContext().startActivity(it);
	}
	
	/**
	 * 删除文件夹
	 */
	private void removeFolder(LauncherFolderInfo folderInfo){
		SyvariaApplication.getInstance().getLauncherModel().deleteItem(folderInfo);
	}
	
	/**
	 * 通知删除联系人
	 */
	private void removeContact(LauncherContactInfo contactInfo){
		// Only the contact id is handed to the model.
		SyvariaApplication.getInstance().getLauncherModel().deleteContact(contactInfo.contactId);
	}
	
    /**
     * Returns null for a null bitmap or when scaling or blurring throws any Exception or Error;
     * otherwise the blurred drawable.
     */
    private Drawable convertToBlur(Bitmap bitmap) {
        Drawable retDrawable = null;
        try {
            if (bitmap == null) {
                return retDrawable;
            }
            final int width = bitmap.getWidth();
            // Scales to a quarter of the width first, e.g. 1080 down to 270 pixels, so the blur
            // works on fewer pixels.
            retDrawable = BitmapUtil.BoxBlurFilter(BitmapUtil.convertToWidth(bitmap, width / 4), 5.0f, 5.0f, 40);
        } catch (Exception e) {
        } catch (Error e) {
        } finally {
            // The input bitmap is recycled on every path, whether the blur succeeded or not.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        return retDrawable;
    }
}
