/*
 * A launcher drop target that slides and fades into view and decides whether a dragged item may be
 * removed. onDragStart runs checkDragObject once per drag, stores the verdict in
 * mDragObjectCanDeleted and mDeleteErrorResId for onDrop to read, and adds this view to the
 * DragController's targets. A drop inside the view either asks the Launcher for its uninstall
 * dialog, deletes an app entry that lacks a package or class name through the launcher model, or
 * shows the stored error. setLauncher and setDragController must be called before any drag starts,
 * because onDragStart and onDrop call into them.
 */
package com.syvaria.home.launcher;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.syvaria.family.R;
import com.syvaria.home.SyvariaApplication;
import com.syvaria.home.biz.model.ItemInfo;
import com.syvaria.home.biz.model.LauncherAppInfo;
import com.syvaria.home.biz.model.LauncherContactInfo;
import com.syvaria.home.biz.model.LauncherFolderInfo;
import com.syvaria.home.biz.model.LauncherShortcutInfo;

public class DeleteZone extends FrameLayout implements DropTarget,
        DragController.DragListener {

    private static final String TAG = "DeleteZone";

    /**
     * Length in milliseconds of both the show and the hide animation.
     */
    private static final int ANIMATION_DURATION = 300;

    /**
     * Deletion is blocked by class name only, so the entry launching BoxActivity is refused
     * whatever package it names.
     */
    private static String[] FILTER_APPS = {

    "com.syvaria.home.launcher.BoxActivity"
    };
    private Launcher mLauncher;
    /**
     * Set at the start of show but cleared only when the hide animation ends. Repeated show or
     * hide calls return early.
     */
    private boolean mIsShowing;
    private AnimationSet mShowAnimator, mHideAnimator;

    private DragController mDragController;

    /**
     * String resource shown when a drop is refused; 0 means a refused drop stays silent.
     */
    private int mDeleteErrorResId = 0;
    private boolean mDragObjectCanDeleted = false;// 标识拖动对象是否可以删除

    public DeleteZone(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLauncher(Launcher launcher) {
        mLauncher = launcher;
    }

    public void setDragController(DragController dragController) {
        mDragController = dragController;
    }

    public void show() {
        if (!mIsShowing) {
            setVisibility(View.VISIBLE);
            mIsShowing = true;
            // Moves from 10 pixels above into place while fading in. Fill-after keeps the final
            // position and full opacity.
            TranslateAnimation yAnimation = new TranslateAnimation(0, 0, -10, 0);
            AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
            mShowAnimator = new AnimationSet(true);
            mShowAnimator.addAnimation(yAnimation);
            mShowAnimator.addAnimation(alphaAnimation);
            mShowAnimator.setFillEnabled(true);
            mShowAnimator.setFillAfter(true);
            mShowAnimator.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }
            });
            mShowAnimator.setDuration(ANIMATION_DURATION);
            mShowAnimator.setInterpolator(new DecelerateInterpolator());
            // Clears whatever animation is attached so only the new set runs.
            clearAnimation();
            setAnimation(mShowAnimator);
        }
    }

    public void hide() {
        if (mIsShowing) {
            // Mirrors show: moves up 10 pixels while fading out.
            TranslateAnimation yAnimation = new TranslateAnimation(0, 0, 0, -10);
            AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
            mHideAnimator = new AnimationSet(true);
            mHideAnimator.addAnimation(yAnimation);
            mHideAnimator.addAnimation(alphaAnimation);
            mHideAnimator.setDuration(ANIMATION_DURATION);
            mHideAnimator.setInterpolator(new DecelerateInterpolator());
            mHideAnimator.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The view is hidden and the flag cleared only after the fade ends, so it
                    // stays visible while it fades.
                    mIsShowing = false;
                    setVisibility(View.GONE);
                }
            });
            clearAnimation();
            setAnimation(mHideAnimator);
        }

    }

    @Override
    public boolean isDropEnabled() {
        return true;
    }

    @Override
    public boolean onDrop(DragObject dragObject) {
        Rect r = new Rect();
        getHitRect(r);
        // A drop outside this view's hit rectangle does nothing.
        if (r.contains(dragObject.x, dragObject.y)) {
            if (mDragObjectCanDeleted) {
                // Type 11 is cast to a contact. Only a contact with an id above 0 reaches the
                // dialog; any other contact is dropped without a message.
                if (dragObject.dragInfo.itemType == 11) {
                    LauncherContactInfo contact = (LauncherContactInfo) dragObject.dragInfo;
                    // 是否是绑定的联系人
                    if (contact.id > 0L) {
                        showUninstallDialog();
                    }
                } else if (dragObject.dragInfo.itemType == 0) {
                    // An app with both names set goes to the uninstall dialog.
                    LauncherAppInfo appInfo = (LauncherAppInfo) dragObject.dragInfo;
                    if (!TextUtils.isEmpty(appInfo.getClassName())
                            && !TextUtils.isEmpty(appInfo.getPackageName())) {
                        showUninstallDialog();
                    } else { // 缺少包名或类名的应用项，直接删除
                        SyvariaApplication.getInstance().getLauncherModel()
                                .deleteItem(dragObject.dragInfo);
                    }
                } else if (dragObject.dragInfo.itemType == 2) {
                    LauncherFolderInfo folderInfo = (LauncherFolderInfo) dragObject.dragInfo;
                    if(folderInfo.id > 0L){
                        showUninstallDialog();
                    }
                } else if (dragObject.dragInfo.itemType == 1) {
                    LauncherShortcutInfo shortcut= (LauncherShortcutInfo) dragObject.dragInfo;
                    if(shortcut.id > 0L){
                        showUninstallDialog();
                    }
                }
            } else {
                // A refused drop with error id 0, such as an unbound contact, shows nothing.
                if (mDeleteErrorResId != 0) {
                    mLauncher.showError(mDeleteErrorResId);
                }
            }
        }
        // Returns false on every path, including after a dialog was shown.
        return false;
    }

    @Override
    public void onDragEnter(DragObject dragObject) {
        // The drag view is masked while over the zone and unmasked in onDragExit.
        dragObject.dragView.setMask(true);
    }

    @Override
    public void onDragOver(DragObject dragObject) {

    }

    @Override
    public void onDragExit(DragObject dragObject, boolean supportsAfterDropAnimation) {
        dragObject.dragView.setMask(false);
    }

    @Override
    public DropTarget getDropTargetDelegate(DragObject dragObject) {

        return null;
    }

    @Override
    public boolean acceptDrop(DragObject dragObject) {
        return true;
    }

    // 以下是拖拽listener
    @Override
    public void onDragStart(DragSource source, ItemInfo info, int dragAction) {
        // The verdict is fixed when the drag starts, so onDrop does not recheck the item.
        mDragObjectCanDeleted = checkDragObject(source, info);
        mDragController.addDropTarget(this);
    }

    @Override
    public void onDragEnd() {

    }

    private void showUninstallDialog() {
        mLauncher.showUninstallDialog();
    }

    /**
     * Worked cases: app with class BoxActivity → false with cant_delete_system_app; any other app
     * → true. Contact with id 5 → true; id 0 → false with error 0. Folder → always false with
     * folder_delete_hint. Shortcut → true. Any other type → false, and mDeleteErrorResId keeps the
     * value from the previous drag.
     */
    private boolean checkDragObject(DragSource source, ItemInfo info) {
        boolean result = false;
        if (info.itemType == 0) {
            if (isFilterApp(((LauncherAppInfo) info).getPackageName(),
                    ((LauncherAppInfo) info).getClassName())) {
                mDeleteErrorResId = R.string.cant_delete_system_app;
            } else {
                result = true;
            }
        } else if (info.itemType == 11) {
            LauncherContactInfo contactInfo = (LauncherContactInfo) info;
            // 是否是绑定的联系人
            if (contactInfo.id > 0L) {
                result = true;
            } else {
                mDeleteErrorResId = 0;
            }
        }else if(info.itemType == 2){
            result = false;
            mDeleteErrorResId = R.string.folder_delete_hint;
        } else if (info.itemType == 1) {
            result = true;
            mDeleteErrorResId = R.string.cant_delete_system_app;
        }
        return result;
    }

    /**
     * 判断该apk是否在删除黑名单之内
     */
    private boolean isFilterApp(String packageName, String className) {
        // Linear scan comparing only className; the packageName argument is not consulted.
        for (int i = 0; i < FILTER_APPS.length; i++) {
            if (FILTER_APPS[i].equals(className)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True for the launcher's own package or any package flagged FLAG_SYSTEM. Any lookup failure,
     * such as a package that is not installed, returns false.
     */
    private boolean isSystemPackage(String packageName) {
        try {
            if (getContext().getPackageName().equals(packageName)) {
                return true;
            }
            PackageManager pm = getContext().getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
            if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

}
