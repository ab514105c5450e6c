/*
 * Home-screen activity that builds a drag-and-drop workspace of icons, folders, contacts and
 * gadgets, and keeps it in step with the launcher model through the LauncherModel.Callbacks
 * methods. onCreate either sends a first-run user to WelcomeActivity or wires the views. initView
 * connects one DragController to the drag layer, workspace, delete zone, folder overlay and
 * uninstall dialog, then starts the model loader. The model then calls the bind* methods, which
 * add views through addItem, and finally calls finishLoading, which applies any pending edit-mode
 * request and, 30 seconds later, broadcasts the light-app load. Edit mode lives in mEditingState
 * and is changed only through setEditingState.
 */
package com.syvaria.home.launcher;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.syvaria.common.platform.Plaforms;
import com.syvaria.common.sdk.oem.OemManager;
import com.syvaria.common.sdk.oem.OemType;
import com.syvaria.common.ui.base.SyvariaAlertDialog;
import com.syvaria.common.util.ToastUtil;
import com.syvaria.family.R;
import com.syvaria.home.BuildInfo;
import com.syvaria.home.SyvariaApplication;
import com.syvaria.home.biz.LauncherBiz;
import com.syvaria.home.biz.LauncherModel;
import com.syvaria.home.biz.model.ItemInfo;
import com.syvaria.home.biz.model.LauncherAppInfo;
import com.syvaria.home.biz.model.LauncherContactInfo;
import com.syvaria.home.biz.model.LauncherFolderInfo;
import com.syvaria.home.biz.model.LauncherGadgetInfo;
import com.syvaria.home.biz.model.LauncherShortcutInfo;
import com.syvaria.home.foundation.ActManager;
import com.syvaria.home.foundation.lightapp.LightApp;
import com.syvaria.home.foundation.lightapp.LightAppHelper;
import com.syvaria.home.foundation.lightapp.LightAppManager;
import com.syvaria.home.launcher.util.ScreenIcoUtil;
import com.syvaria.home.launcher.widget.LauncherLoadView;
import com.syvaria.home.launcher.widget.UninstallAppDialog;
import com.syvaria.library.log.JLogger;
import com.syvaria.library.statistics.EventReporter;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Also serves as the workspace's long-click listener, which is where icon drags start.
 */
public class Launcher extends LauncherBaseActivity implements LauncherModel.Callbacks, View.OnLongClickListener {
    private static final JLogger logger = JLogger.getLogger("LauncherActivity");
    /**
     * An intent carrying this action asks for edit mode; if loading has not finished, the request
     * is stored in mNeedSwitchEditMode and applied by finishLoading.
     */
    private static final String ACTION_EDIT_MODE = "com.syvaria.home.launcher.EDIT_MODE";
    /**
     * Int extra read in onCreate and onNewIntent; when it is absent, MOVE_FLAG_DEFAULT_SCREEN is
     * used.
     */
    private static final String EXTRA_MOVE_FLAG = "extra_move_flag";
    private static final String ACTION_UNLOCK_SCREEN = "com.syvaria.screen.unlock";
    /**
     * DISABLED is the only state for which isInEditing is false. Only NORMAL lets
     * isWorkspaceLocked return false. QUICK hides the status bar and shows the delete zone, but
     * the workspace stays locked.
     */
    public static final int DEFINE_EDITING_STATE_DISABLED = 1;
    public static final int DEFINE_EDITING_STATE_NORMAL = 2;
    public static final int DEFINE_EDITING_STATE_QUICK = 3;
    private static final int MOVE_FLAG_NORMAL = -1;
    private static final int MOVE_FLAG_CONTACT_SCREEN = 0;
    private static final int MOVE_FLAG_DEFAULT_SCREEN = 1;
    /**
     * 30000 ms, so the light-app broadcast goes out 30 seconds after finishLoading.
     */
    private static final int LOAD_LIGHT_APP_DELAY_MILLIS = 30000;
    /**
     * Also the filter action of LazyLoadLightAppReceiver, which is registered only when
     * BuildInfo.ENABLE_LIGHT_APP is set.
     */
    public static final String ACTION_LOAD_LIGHT_APP = "load_light_app";
    /**
     * Points at the most recently created instance. onCreate finishes a different instance that is
     * still alive before replacing it, and onDestroy clears the field only if it still points at
     * itself.
     */
    public static Launcher _instanceLauncher = null;
    public static boolean mIsFromBackUp = false;
    public Workspace mWorkspace;
    private DragLayer mDragLayer;
    private DragController mDragController;
    private DeleteZone mDeleteZone;
    private FolderLayoutView mFoldLayout;
    private LauncherLoadView mLoadView;
    private boolean mIsResumed = false;
    /**
     * Stays true until finishBindingSavedItems runs; until then isWorkspaceLocked is true and long
     * presses start no drag.
     */
    private boolean mWorkspaceLoading = true;
    private int mEditingState = DEFINE_EDITING_STATE_DISABLED;
    private UninstallAppDialog mUninstallAppDialog = null;
    private boolean mResumeNeedLoad = false;
    /**
     * Gathers every bound app, contact, folder and shortcut whose container is -100L, across all
     * bind calls.
     */
    private ArrayList<ItemInfo> mDesktopItems = new ArrayList<ItemInfo>();
    /**
     * Set from outside through setAnimating; while it is true, a back press does not snap to the
     * default screen.
     */
    private boolean mAnimating = false;
    /**
     * Set only by bindReceiver. A welcome-path instance never registers receivers, so this flag
     * keeps its onDestroy from calling unregisterReceiver, which throws for a receiver that was
     * never registered.
     */
    private boolean isBindReceiver = false;
    private SyvariaAlertDialog mDialog;
    // 切换状态 加载完成后处理
    private boolean mNeedSwitchEditMode = false;
    /**
     * Becomes true in finishLoading; onNewIntent checks it to decide whether an edit-mode request
     * can be applied at once.
     */
    private boolean mIsFinished = false;
    /**
     * The last requested move flag; bindAppItem applies it again after every batch, so a late
     * batch does not leave the user on a different page.
     */
    private int mMoveFlag = MOVE_FLAG_DEFAULT_SCREEN;
    /**
     * Drag info saved when a long press starts a drag; recoverDrag uses it once and then clears
     * it.
     */
    private CellLayout.CellInfo mLastDragCellInfo;
    /**
     * Stays null unless BuildInfo.ENABLE_LIGHT_APP is set.
     */
    private LazyLoadLightAppReceiver mLazyLoadLightAppReceiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the welcome check, so a launch that is redirected to WelcomeActivity still
        // records its last-resume time.
        this.trackUserBehaviour(getIntent());

        // On first run with the welcome screen enabled, the activity finishes without building
        // views, so mWorkspace and the other view fields stay null for this instance.
        if (BuildInfo.ENABLE_WELCOME && !LauncherConfig.getInstance().isWelcomeShowed()) {
            Intent intent = new Intent(this, WelcomeActivity.class);
            startActivity(intent);
            this.finish();
        } else {
            // Keeps a single live Launcher, so only one instance owns the static reference and a
            // workspace bound to the model.
            if (_instanceLauncher != null && _instanceLauncher != this && !_instanceLauncher.isFinishing()) {
                _instanceLauncher.finish();
            }
            _instanceLauncher = this;
            logger.debug("onCreate " + this);
            super.setEnableBackKey(false);
            setContentView(R.layout.act_launcher);
            setWindowFlag();
            LauncherConfig.getInstance().setRunLauncherMode(true);
            mMoveFlag = getIntent().getIntExtra(EXTRA_MOVE_FLAG, MOVE_FLAG_DEFAULT_SCREEN);

            // Only recorded here, because the workspace has not loaded yet; finishLoading or
            // onNewIntent performs the switch.
            mNeedSwitchEditMode = ACTION_EDIT_MODE.equals(getIntent().getAction());
            // initView looks up the views, so it has to run after setContentView. It also starts
            // the asynchronous model load, so the bind callbacks arrive after onCreate returns.
            initView();
            bindScreen();
            bindReceiver();

            EventReporter.getInstance()
                    .writeEvent("start_launcher", null, null);

            // May show the usage-statement dialog; declining it finishes this activity.
            useStatement();
            // The default-launcher prompt appears only on GENERAL OEM builds, only when another
            // home app resolves, and only until the user has chosen the cancel button once.
            if (OemManager.getInstance().getOemType() == OemType.GENERAL) {
                if (!isSettingDefaultLauncher()) {
                    if (!LauncherConfig.getInstance().isLauncherSettingDefault()) {
                        showSettingDialog();
                    }
                }
            }
        }
    }

    /**
     * Resolves the HOME intent with MATCH_DEFAULT_ONLY. When no default home is chosen, or another
     * app is the default, the resolved activity's package differs from this application's package
     * and the result is false.
     */
    private boolean isSettingDefaultLauncher() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo resolveInfo = getPackageManager().
                resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        String currentHomePackage = resolveInfo.activityInfo.packageName;
        return currentHomePackage.equals(getApplication().getPackageName());
    }

    private void showSettingDialog() {
        // Skipped while the activity is finishing, since showing a dialog then would use a window
        // that is going away.
        if (!isFinishing()) {
            SyvariaAlertDialog.Builder builder = new SyvariaAlertDialog.Builder(this);
            builder.setContent(getString(R.string.launcher_default_setting_dialog_title));          //内容
            // The go button only opens the settings screen and leaves the dialog showing.
            builder.setButtonOK(getString(R.string.alert_go_text), new SyvariaAlertDialog.IDialogClickListener() {
                @Override
                public void onClick(Dialog dialog) {
                    Intent intent = new Intent(Launcher.this, LauncherDefaultSettingActivity.class);
                    startActivity(intent);
                }
            });
            builder.setButtonCancel(getString(R.string.alert_disable_dialog_text), new SyvariaAlertDialog.IDialogClickListener() {
                @Override
                public void onClick(Dialog dialog) {
                    // Persists the opt-out first, so later onCreate calls skip the prompt; the
                    // dismissal goes through the mDialog field set below.
                    LauncherConfig.getInstance().setLauncherSettingDefault();
                    mDialog.dismiss();
                }
            });
            mDialog = builder.create();
            mDialog.show();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Handles one of three cases. If loading has finished and edit mode is requested, normal
        // edit mode is entered. If no edit is requested but editing is active, editing stops,
        // which reloads the workspace, and the page does not move. Otherwise the move flag is
        // applied.
        logger.debug("onNewIntent mRusumed=" + mIsResumed);
        this.trackUserBehaviour(intent);
        mNeedSwitchEditMode = ACTION_EDIT_MODE.equals(intent.getAction());
        // If edit mode is requested before loading finishes, this branch is skipped and
        // mNeedSwitchEditMode stays true, so finishLoading performs the switch later.
        if (mIsFinished && mNeedSwitchEditMode) {
            SyvariaApplication.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    setEditingState(DEFINE_EDITING_STATE_NORMAL);
                }
            });
            mNeedSwitchEditMode = false;
        } else if (!mNeedSwitchEditMode && isInEditing()) {
            setEditingState(DEFINE_EDITING_STATE_DISABLED);
        } else {
            int flag = intent.getIntExtra(EXTRA_MOVE_FLAG, MOVE_FLAG_DEFAULT_SCREEN);
            // Moves when the launcher is already in the foreground, such as a HOME press while it
            // is shown, or when a different flag arrives. For example, resumed with flag 1 means
            // it returns to the default screen on every HOME press.
            if (mIsResumed || mMoveFlag != flag) {
                mMoveFlag = flag;
                moveTo(flag);
            }
        }
    }

    /**
     * 用户行为跟踪
     */
    private void trackUserBehaviour(Intent intent) {
        // Maps MAIN+LAUNCHER to "launcher" and MAIN+HOME to "home". LAUNCHER is checked first, so
        // an intent with both categories counts as "launcher"; any other intent records nothing.
        final String action = intent.getAction();
        String type = null;
        if (Intent.ACTION_MAIN.equals(action)) {
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
                type = "launcher";
            } else if (intent.hasCategory(Intent.CATEGORY_HOME)) {
                type = "home";
            }
        }
        if (type != null) {
            final String finalType = type;
            // The config write runs on the worker thread to keep storage access off the UI thread.
            SyvariaApplication.getInstance().runOnWorkThread(new Runnable() {
                @Override
                public void run() {
                    // 更新最后一次操作时间
                    LauncherConfig.getInstance().updateLauncherLastResumeTimeNow(finalType);
                }
            });
        }
    }

    @Override
    public void onStop() {
        logger.debug("onStop");

        // mIsResumed is true only between onResume and onStop. Stopping also leaves edit mode, which
        // reloads the workspace through setEditingState.
        mIsResumed = false;
        if (isInEditing()) {
            setEditingState(DEFINE_EDITING_STATE_DISABLED);
        }
        super.onStop();
    }

    @Override
    public void onPause() {
        logger.debug("onPause");
        super.onPause();
        // Null when this instance took the welcome path in onCreate.
        if (mWorkspace != null) {
            mWorkspace.onPause();
        }
    }

    @Override
    public void onResume() {
        logger.debug("onResume");
        super.onResume();
        mIsResumed = true;

        // Records a resume with a null type, separate from the typed entry written by
        // trackUserBehaviour.
        SyvariaApplication.getInstance().runOnWorkThread(new Runnable() {
            @Override
            public void run() {
                LauncherConfig.getInstance().updateLauncherLastResumeTimeNow(null);
            }
        });

        overridePendingTransition(android.R.anim.fade_in, R.anim.anim_out);

        // Only resets the flag raised by setLoadOnResume; no reload is started here.
        if (mResumeNeedLoad) {
            mResumeNeedLoad = false;
        }

        if (mWorkspace != null) {
            mWorkspace.onResume();
        }

        // Closes the "launcher_use_time" track in EventReporter each time the launcher resumes.
        EventReporter.getInstance().endTrack("launcher_use_time");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Safe for welcome-path instances, because isBindReceiver guards the unregister calls.
        unbindReceiver();
        if (mWorkspace != null) {
            mWorkspace.onDestroy();
        }
        // Cleared only when this is still the current instance, so a newer Launcher's reference is
        // left intact.
        if (_instanceLauncher == this) {
            _instanceLauncher = null;
        }
    }

    /**
     * Gets the drag controller.
     *
     * @return the drag controller
     */
    public DragController getDragController() {
        return mDragController;
    }

    private void setWindowFlag() {
        /** *********************************底层Window参数相关设置********************************** */
        Window win = getWindow();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Removes FLAG_FULLSCREEN so the launcher starts with the status bar visible;
        // showStatusBar toggles the same flag when edit mode changes.
        if ((lp.flags & ~WindowManager.LayoutParams.FLAG_FULLSCREEN) > 0) {
            lp.flags &= ~(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        }
        win.setAttributes(lp);
        // setFlags(value, mask) sets LAYOUT_IN_SCREEN and clears LAYOUT_INSET_DECOR, because the
        // mask covers both flags and the value holds only the first.
        win.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
        win.setFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, 0);

        // Xiaomi platforms get extra window settings, including the vendor-specific extra flags
        // set through reflection.
        if (Plaforms.getCurPlatformType().isXiaoMiPlatform()) {
            win.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            win.setFlags(~(WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR), (WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR));
            setXiaoMiExtraFlags(win);
            win.setFormat(PixelFormat.RGBA_8888);
        }
    }

    private void setXiaoMiExtraFlags(Window window) {
        // setExtraFlags is not part of the public Window API, so it is looked up by reflection.
        // Where the method does not exist, the exception is swallowed and the window is left
        // unchanged.
        try {
            Class<?> c = Window.class;   //获取Window类
            Method methodExtraFlags = c.getMethod("setExtraFlags", new Class[]{int.class, int.class});   //获取setExtraFlags方法
            //设置extraFlags及对应的掩码值
            methodExtraFlags.invoke(window, new Object[]{1, 1});
        } catch (Exception e) {
        }
    }

    // ----------------------init method start-----------------------------

    private void initView() {
        // initialize state.
        mDragController = new DragController(this);
        // The uninstall dialog, delete zone, drag layer and workspace all share the single
        // DragController created above.
        mUninstallAppDialog = (UninstallAppDialog) findViewById(R.id.uninstall_dialog);
        mUninstallAppDialog.setLauncher(this);
        mUninstallAppDialog.setDragController(mDragController);

        mDeleteZone = (DeleteZone) findViewById(R.id.delete_zone);
        mDeleteZone.setDragController(mDragController);
        mDeleteZone.setLauncher(this);

        mDragLayer = (DragLayer) findViewById(R.id.draglayer);
        mDragLayer.setDragController(mDragController);
        mDragLayer.setLauncher(this); // DragLayer is receiving the touch event
        mLoadView = (LauncherLoadView) findViewById(R.id.loading);

        mWorkspace = (Workspace) findViewById(R.id.workspace);
        mWorkspace.setPageListener(mPageListener);
        mWorkspace.setOnLongClickListener(this);
        mWorkspace.setDragController(mDragController);
        mWorkspace.setLauncher(this);

        // The workspace acts as scroller, move target and first drop target, and the folder
        // overlay is added after it. The delete zone only listens to drag events and is not a drop
        // target.
        mDragController.setDragScroller(mWorkspace);
        mDragController.setScrollView(mDragLayer);
        mDragController.setMoveTarget(mWorkspace);
        mDragController.addDragListener(mDeleteZone);
        mDragController.addDropTarget(mWorkspace);

        mFoldLayout = (FolderLayoutView) findViewById(R.id.fold_layout);
        mDragController.addDropTarget(mFoldLayout);

        // startLoading calls mWorkspace.removeAllScreens without a null check, so it must stay
        // after the workspace lookup.
        startLoading();
        // 加载数据
        SyvariaApplication.getInstance().getLauncherModel().initialize(this);
        // initialize receives this activity, which implements LauncherModel.Callbacks, before
        // startLoader is called, so the bind callbacks reach this instance.
        SyvariaApplication.getInstance().getLauncherModel().startLoader(true, -1);
    }

    public void addFoldView(FoldView fold) {
        // The overlay opened here is the first thing onBackPressed closes.
        mFoldLayout.open(fold);
    }

    public void removeFoldView(boolean animate) {
        mFoldLayout.close(animate);
    }

    private void bindScreen() {
    }

    private void bindReceiver() {
        // Set before registration, so unbindReceiver later unregisters both receivers.
        isBindReceiver = true;
        IntentFilter ifTime = new IntentFilter();
        ifTime.addAction(ACTION_UNLOCK_SCREEN);
        // Any unlock broadcast replays the workspace load animation.
        registerReceiver(mUnlockReceiver, ifTime);
        if (BuildInfo.ENABLE_LIGHT_APP) {
            mLazyLoadLightAppReceiver = new LazyLoadLightAppReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ACTION_LOAD_LIGHT_APP);
            registerReceiver(mLazyLoadLightAppReceiver, intentFilter);
        }
    }

    private void unbindReceiver() {
        if (isBindReceiver) {
            unregisterReceiver(mUnlockReceiver);
            // Uses the same BuildInfo check as bindReceiver, so the light-app receiver is only
            // unregistered when it was registered.
            if (BuildInfo.ENABLE_LIGHT_APP) {
                unregisterReceiver(mLazyLoadLightAppReceiver);
            }
        }
    }

    public long getCurrentScreenId() {
        // Returns -1 when there is no workspace, the same value unbindScreenRemoved treats as no
        // current screen.
        return mWorkspace == null ? -1 : mWorkspace.getCurrentScreenId();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every listed item is consumed; unknown ids return false so the framework can handle
        // them.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.menu_launcher_settings:
                // Restarts this activity with the default-screen flag; if an instance already
                // exists, the flag arrives through onNewIntent.
                Intent intent1 = new Intent(this, getClass());
                intent1.putExtra(EXTRA_MOVE_FLAG, MOVE_FLAG_DEFAULT_SCREEN);
                this.startActivity(intent1);
                break;
            case R.id.menu_system_settings:
                startSettingActivity();
                break;
            case R.id.menu_feedback:
                startLoadAnimation();
                break;
            case R.id.menu_edit_home:
                Intent intent = new Intent();
                // Same value as ACTION_EDIT_MODE, so the intent comes back into this activity as
                // an edit-mode request.
                intent.setAction("com.syvaria.home.launcher.EDIT_MODE");
                this.startActivity(intent);
                break;
            case R.id.menu_about:
                Intent aboutIntent = new Intent(this, AboutActivity.class);
                this.startActivity(aboutIntent);
                break;
            default:
                handled = false;
        }
        return handled;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Priority order: an open folder closes first, then edit mode ends, and otherwise the
        // workspace returns to the default screen unless an animation is running.
        if (mFoldLayout != null && mFoldLayout.isOpen()) {
            mFoldLayout.close(true);
        } else if (isInEditing()) {
            setEditingState(DEFINE_EDITING_STATE_DISABLED);
        } else if (!mAnimating && mWorkspace != null) {
            mWorkspace.moveToDefaultScreen(true);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While the uninstall dialog is shown, it gets every touch, and the event counts as
        // consumed whatever the dialog does. During a drag, the drag layer sees events first, and
        // normal dispatch runs only if it did not handle them.
        boolean handled = false;
        if (mUninstallAppDialog.isShowing()) {
            mUninstallAppDialog.dispatchTouchEvent(ev);
            handled = true;
        } else if (mDragController.isDragging()) {
            handled = mDragLayer.dispatchTouchEvent(ev);
        }
        return handled ? true : super.dispatchTouchEvent(ev);
    }

    private void moveTo(int flag) {
        if (null != mWorkspace) {
            // MOVE_FLAG_CONTACT_SCREEN goes to screen index 0, and MOVE_FLAG_DEFAULT_SCREEN goes
            // to the default screen. Any other value, such as MOVE_FLAG_NORMAL (-1), leaves the
            // page unchanged.
            if (flag == MOVE_FLAG_CONTACT_SCREEN) {
                mWorkspace.snapToScreen(0);
            } else if (flag == MOVE_FLAG_DEFAULT_SCREEN) {
                mWorkspace.moveToDefaultScreen(true);
            }
        }
    }

    public void setAnimating(boolean animating) {
        mAnimating = animating;
    }

    private void startSettingActivity() {
        // Opens the system settings action. If that throws, for example because no activity
        // matches, it falls back to the explicit Settings component of the stock settings app; a
        // second failure is ignored.
        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception ex) {
            try {
                Intent intent = new Intent("/");
                ComponentName cm = new ComponentName("com.android.settings",
                        "com.android.settings.Settings");
                intent.setComponent(cm);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction("android.intent.action.VIEW");
                startActivity(intent);
            } catch (Exception e) {
            }
        }
    }

    public void startLoadAnimation() {
        if (mWorkspace != null) {
            mWorkspace.startLoadAnimation();
        }
    }

    private void toggleDeleteZone(boolean show) {
        if (show) {
            mDeleteZone.show();
        } else {
            mDeleteZone.hide();
        }
    }

    private void hideUninstallDialog() {
        mUninstallAppDialog.hide();
    }

    public boolean hasEmptyInForwardLayout(long screenId) {
        // Returns false when there is no workspace.
        return mWorkspace == null ? false : mWorkspace.hasEmptyInForwardLayout(screenId);
    }

    public boolean relayoutWithFlyOffView(View dragView, long screenId, boolean forward) {
        // Returns false when there is no workspace, so no relayout is done.
        return mWorkspace == null ? false : mWorkspace.relayoutWithFlyOffView(dragView, screenId, forward);
    }


    public void showUninstallDialog() {
        // Does nothing unless a drag is in progress and it carries item info; the dialog is shown
        // for that dragged item.
        DropTarget.DragObject dragObject = mDragController.getDragObject();
        if (dragObject != null && dragObject.dragInfo != null) {
            mUninstallAppDialog.show(null, dragObject.dragInfo);
        }
    }

    public void recoverDrag() {
        // One-shot: the saved drag info is cleared after use, so a second call does nothing until
        // another drag starts.
        if (mWorkspace != null && mLastDragCellInfo != null) {
            mWorkspace.recoverDrag(mLastDragCellInfo);
            mLastDragCellInfo = null;
        }
    }


    private BroadcastReceiver mUnlockReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            startLoadAnimation();
        }
    };
    // ----------------------init method end-----------------------------

    // -----------------LauncherModel.Callbacks start-----------------
    @Override
    public void setLoadOnResume() {
        // Only raised here; onResume just resets it.
        mResumeNeedLoad = true;
    }

    @Override
    public void startLoading() {
        // Shows the loading view and clears every screen, so a reload does not duplicate views
        // added by an earlier bind pass.
        if (mLoadView != null) {
            mLoadView.loading();
        }
        // clear all items.
        mWorkspace.removeAllScreens();
    }

    @Override
    public void bindAppItem(List<LauncherAppInfo> applications, int start, int end) {
        // Binds applications from index start up to end, excluding end; for example start 0 and
        // end 20 binds indices 0 to 19.
        logger.debug("bindAppItem");
        if (mWorkspace != null) {
            Workspace work = mWorkspace;
            for (int i = start; i < end; i++) {
                LauncherAppInfo appItem = applications.get(i);
                // 桌面容器
                if (appItem.container == -100L) {
                    mDesktopItems.add(appItem);
                }
                addItem(appItem, false);
            }
            // After each batch the workspace is laid out, reset to the default screen, and then
            // moved by mMoveFlag. With flag 0 the batch therefore ends on screen 0.
            work.requestLayout();
            work.moveToDefaultScreen(false);
            moveTo(mMoveFlag);
        }
    }

    @Override
    public void bindContactItem(List<LauncherContactInfo> contacts) {
        logger.debug("bindContactItem");
        if (mWorkspace != null) {
            Workspace work = mWorkspace;
            int count = contacts.size();
            for (int i = 0; i < count; i++) {
                LauncherContactInfo appItem = contacts.get(i);
                if (appItem.container == -100L) {
                    mDesktopItems.add(appItem);
                }
                addItem(appItem, false);
            }

            // With no contacts, screen 0 is reloaded and relaid out as the contact screen, so an
            // empty contact page is still arranged. Nothing is done if screen 0 does not exist.
            if (count == 0) {
                // 重新加载通讯录
                CellLayout contactScreen = mWorkspace.getCellLayout(0);
                if (null != contactScreen) {
                    // loadScreens can replace the cell layouts, so screen 0 is looked up again
                    // afterwards.
                    mWorkspace.loadScreens(false);
                    contactScreen = mWorkspace.getCellLayout(0);
                }
                if (null != contactScreen) {
                    contactScreen.relayoutContactScreen();
                }
            }
            work.requestLayout();
        }
    }

    @Override
    public void bindGadget(LauncherGadgetInfo gadget) {
        logger.debug("bindGadget");
        if (mWorkspace != null) {
            Workspace work = mWorkspace;
            // Adds a single gadget, not inserting it into existing cells, the same way every
            // initial bind does.
            addItem(gadget, false);
            work.requestLayout();
        }
    }

    @Override
    public void bindFolders(List<LauncherFolderInfo> folders) {
        if (mWorkspace != null) {
            Workspace work = mWorkspace;
            // Folders bound here go through the same addItem path as other items, and desktop
            // folders are also kept in mDesktopItems.
            for (int i = 0; i < folders.size(); i++) {
                final LauncherFolderInfo folderItem = folders.get(i);
                if (folderItem.container == -100L) {
                    mDesktopItems.add(folderItem);
                }
                addItem(folderItem, false);
            }
            work.requestLayout();
        }
    }

    @Override
    public void bindShortcutItems(List<LauncherShortcutInfo> shortcutItems) {
        if (mWorkspace != null) {
            Workspace work = mWorkspace;
            // Same pattern as bindFolders: each shortcut is added in place, and those with
            // container -100L are also recorded.
            for (int i = 0; i < shortcutItems.size(); i++) {

                LauncherShortcutInfo item = shortcutItems.get(i);
                if (item.container == -100L) {
                    mDesktopItems.add(item);
                }
                addItem(item, false);
            }
            work.requestLayout();
        }
    }

    public void addFolder(LauncherFolderInfo folderInfo) {
        // Added without insert, so the folder takes its stored cell directly.
        this.addItem(folderInfo, false);
    }

    @Override
    public void finishBindingSavedItems() {
        logger.debug("finishBindingSavedItems");
        // Unlocks long-press dragging, provided edit state is NORMAL.
        mWorkspaceLoading = false;
    }

    @Override
    public void finishLoading() {
        if (mLoadView != null) {
            mLoadView.finish();
        }
        // From now on onNewIntent applies edit-mode requests at once instead of deferring them.
        mIsFinished = true;
        // Applies an edit-mode request that arrived before loading finished. The flag is cleared
        // so a later finishLoading does not enter edit mode again.
        if (mNeedSwitchEditMode) {
            SyvariaApplication.getInstance().runOnMainThread(new Runnable() {

                @Override
                public void run() {
                    setEditingState(DEFINE_EDITING_STATE_NORMAL);
                }
            });
            mNeedSwitchEditMode = false;
        }
        // The broadcast is delayed by LOAD_LIGHT_APP_DELAY_MILLIS; LazyLoadLightAppReceiver then
        // adds the light-app shortcuts.
        if (BuildInfo.ENABLE_LIGHT_APP) {
            SyvariaApplication.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(ACTION_LOAD_LIGHT_APP);
                    sendBroadcast(intent);
                }
            }, LOAD_LIGHT_APP_DELAY_MILLIS);
        }
    }

    @Override
    public void bindItemAdded(final List<ItemInfo> itemList) {
        // Posted to the workspace's UI queue, so the views are added on the main thread. Insert is
        // true here, unlike the initial binds; null or empty lists add nothing.
        mWorkspace.post(new Runnable() {
            @Override
            public void run() {
                if (itemList != null && itemList.size() > 0) {
                    for (ItemInfo appInfo : itemList) {
                        addItem(appInfo, true);
                    }
                }
            }
        });

    }

    @Override
    public void unbindAppsRemoved(final String packageName) {
        // Removal callbacks are posted to the workspace queue so they run on the UI thread after
        // any pending adds.
        mWorkspace.post(new Runnable() {
            @Override
            public void run() {
                mWorkspace.removeApps(packageName);
            }
        });
    }

    @Override
    public void unbindAppsRemoved(final String packageName, final String className) {
        mWorkspace.post(new Runnable() {
            @Override
            public void run() {
                mWorkspace.removeApps(packageName, className);
            }
        });

    }

    @Override
    public void unbindFolderRemoved(final LauncherFolderInfo folderInfo) {
        mWorkspace.post(new Runnable() {
            @Override
            public void run() {
                mWorkspace.removeFolder(folderInfo);
            }
        });

    }

    @Override
    public void reStartLauncher() {
        // Order matters: the reload flag is saved first, all activities are closed, the launch
        // intent is started, and only then is this process killed, so a fresh process reloads the
        // workspace.
        LauncherConfig.getInstance().setLauncherNeedReload();
        ActManager.getInstance().exit();
        Intent i = this.getPackageManager().getLaunchIntentForPackage(this.getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void unbindShortcutRemoved(final LauncherShortcutInfo shortcutInfo) {
        mWorkspace.post(new Runnable() {
            @Override
            public void run() {
                mWorkspace.removeShortcut(shortcutInfo);
            }
        });
    }

    /**
     * preRemoveItem
     *
     * @param view
     */
    public void preRemoveItem(View view) {
        // Acts only when the parent is a CellLayout; a view with no parent fails the instanceof
        // test and nothing happens.
        ViewGroup viewgroup = (ViewGroup) view.getParent();
        if (viewgroup instanceof CellLayout) {
            ((CellLayout) viewgroup).preRemoveView(view);
        }
    }

    private ScreenView.IPageListener mPageListener = new ScreenView.IPageListener() {

        @Override
        public void onPageSelected(int screenIndex) {
            // Each page change pushes a back action that snaps back to that page index.
            pushBackAction(new LauncherBackAction(screenIndex));
        }
    };

    /**
     * 更新图层位置
     */
    @Override
    public void updateItemPosition(final List<ItemInfo> children) {
        // Builds a fresh icon view for each item and lets the workspace move it to the item's
        // stored position; null or empty lists do nothing.
        if (children != null && !children.isEmpty()) {
            for (ItemInfo view : children) {
                View child = ScreenIcoUtil.createIcoView(Launcher.this, view);
                mWorkspace.updateItemPosition(child);
            }
        }
    }

    /**
     * update
     *
     * @param children
     */
    @Override
    public void updateItemInfo(List<ItemInfo> children) {
        if (children != null && !children.isEmpty()) {
            for (ItemInfo view : children) {
                // Passes each item's data to the workspace without building new views.
                mWorkspace.updateItemInfo(view);
            }
        }
    }

    /**
     * unbindScreenRemoved
     *
     * @param screenIdList
     */
    @Override
    public void unbindScreenRemoved(List<Long> screenIdList) {
        // The current screen id is read before screens are reloaded. If it was removed or was -1,
        // the workspace goes to the default screen. For example, on screen 5 with removed ids [5,
        // 7] it reloads and then moves to the default screen.
        if (screenIdList != null && !screenIdList.isEmpty()) {
            if (mWorkspace != null) {
                long curScreenId = mWorkspace.getCurrentScreenId();
                mWorkspace.loadScreens(false);

                if (curScreenId == -1 || screenIdList.contains(curScreenId)) {
                    mWorkspace.moveToDefaultScreen(true);
                }
            }
        }
    }

    @Override
    public void unbindContactsRemoved(List<LauncherContactInfo> children) {
        // Removes each contact view separately; null or empty lists do nothing.
        if (children != null && !children.isEmpty()) {
            for (LauncherContactInfo view : children) {
                mWorkspace.removeContact(view);
            }
        }
    }

    // -----------------LauncherModel.Callbacks end-----------------

    @Override
    public void updateAppUnreadMsg(LauncherAppInfo appInfo, final int unreadMsgNum) {
        if (mWorkspace != null) {
            mWorkspace.updateAppUnreadMsg(appInfo, unreadMsgNum);
        }
    }

    @Override
    public void updateGadgetIcon(LauncherGadgetInfo gadget) {
        if (mWorkspace != null) {
            mWorkspace.updateGadgetIcon(gadget);
        }
    }

    /**
     * add Item
     *
     * @param itemInfo
     * @param insert
     */
    public void addItem(ItemInfo itemInfo, boolean insert) {
        // The icon view is built from the item and placed by its screenId, cell and span; insert
        // is true only for items added after the initial load.
        View child = ScreenIcoUtil.createIcoView(Launcher.this, itemInfo);
        mWorkspace.addInScreen(child, itemInfo.screenId, itemInfo.cellX, itemInfo.cellY, itemInfo.spanX, itemInfo.spanY,
                insert, true);
    }

    public DragLayer getDragLayer() {
        return mDragLayer;
    }

    public boolean isInEditing() {
        // True for both NORMAL and QUICK.
        return mEditingState != DEFINE_EDITING_STATE_DISABLED;
    }

    public void setEditingState(int state) {
        // Requests for the current state do nothing, so repeated requests neither reload the
        // workspace nor toast again. Leaving editing restores the status bar, hides the delete
        // zone and reloads from the model. Both edit states go fullscreen with the delete zone
        // shown, and only NORMAL shows a toast. Every change hides the uninstall dialog and is
        // passed on to the workspace.
        if (mEditingState != state) {
            logger.debug("setEditingState=" + state);
            mEditingState = state;
            if (mEditingState == DEFINE_EDITING_STATE_DISABLED) {
                showStatusBar(true);
                toggleDeleteZone(false);
                reloadWorkspace();
            } else if (mEditingState == DEFINE_EDITING_STATE_QUICK) {
                showStatusBar(false);
                toggleDeleteZone(true);
            } else if (mEditingState == DEFINE_EDITING_STATE_NORMAL) {
                showStatusBar(false);
                toggleDeleteZone(true);
                ToastUtil.showTimeShort(getString(R.string.enter_edit_mode));
            }
            hideUninstallDialog();
            mWorkspace.setEditMode(state);
        }
    }

    public int getEditingState() {
        return mEditingState;
    }

    public boolean isPrivacyModeEnabled() {
        return false;
    }

    private class LauncherBackAction implements BackAction {

        private int mScreenIndex;

        public LauncherBackAction(int screenIndex) {
            mScreenIndex = screenIndex;
        }

        @Override
        public void doAction() {
            if (mWorkspace != null) {
                mWorkspace.snapToScreen(mScreenIndex);
            }
        }

        @Override
        public int hashCode() {
            // Equal page indexes give equal hash codes.
            return mScreenIndex;
        }
    }

    private void reloadWorkspace() {
        SyvariaApplication.getInstance().getLauncherModel().reloadWorkspace();
    }

    private void showStatusBar(boolean show) {
        Window launcherWindow = getWindow();
        WindowManager.LayoutParams params = launcherWindow.getAttributes();
        // Showing the status bar clears FLAG_FULLSCREEN, and hiding it sets the flag; all other
        // window flags are kept.
        params.flags = show ? (params.flags & ~WindowManager.LayoutParams.FLAG_FULLSCREEN)
                : (params.flags | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        launcherWindow.setAttributes(params);

    }

    public boolean isWorkspaceLocked() {
        // Unlocked only once saved items are bound and the state is NORMAL. QUICK, DISABLED or a
        // load still running all keep it locked.
        return mWorkspaceLoading || mEditingState != DEFINE_EDITING_STATE_NORMAL;
    }

    public void showError(final int msgResId) {
        ToastUtil.showTimeShort(getString(msgResId));
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning false leaves the long press unconsumed while locked.
        if (isWorkspaceLocked()) {
            return false;
        }
        // A press on a child view is resolved to its parent container, whose tag holds the
        // CellInfo.
        if (!(v instanceof CellLayout) && !(v instanceof FoldView)) {
            v = (View) v.getParent();
        }
        CellLayout.CellInfo cellInfo = (CellLayout.CellInfo) v.getTag();

        if (cellInfo == null) {
            return true;
        }
        // The event counts as consumed even when no drag starts. A drag needs the workspace to
        // allow long presses and the cell to hold a view.
        if (mWorkspace.allowLongPress()) {
            if (cellInfo.cell != null) {
                mWorkspace.startDrag(cellInfo);
                mLastDragCellInfo = mWorkspace.getDragInfo();
            }
        }
        return true;
    }

    private void useStatement() {
        // Shown until accepted: OK stores the acceptance, while cancel finishes the activity
        // without storing it, so the dialog appears again on the next onCreate.
        if (BuildInfo.ENABLE_USE_STATUSMENT && !LauncherConfig.getInstance().isUsedStatusment()) {
            new SyvariaAlertDialog.Builder(this)
                    .setContent(
                            getString(R.string.use_statusment))
                    .setButtonOK(getString(R.string.about_ok), new SyvariaAlertDialog.IDialogClickListener() {
                        @Override
                        public void onClick(Dialog dialog) {
                            dialog.dismiss();
                            LauncherConfig.getInstance().usedStatusment();
                        }
                    })
                    .setButtonCancel(getString(R.string.app_sub_dialog_cancel), new SyvariaAlertDialog.IDialogClickListener() {
                        @Override
                        public void onClick(Dialog dialog) {
                            Launcher.this
                                    .finish();
                        }
                    }).create().show();
        }
    }

    /**
     * 立马强制视图进行重新布局
     */
    public static void performLayoutNow(View view) {
        // Measures the view again at its current measured size with EXACTLY specs and lays it out
        // at the origin. A view that was never measured gets a 0 by 0 layout.
        if (view != null) {
            view.measure(View.MeasureSpec.makeMeasureSpec(view.getMeasuredWidth(),
                    View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(
                    view.getMeasuredHeight(), View.MeasureSpec.EXACTLY));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
    }

    public class LazyLoadLightAppReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Checks the action and the build flag again before loading.
            if (intent.getAction().equals(ACTION_LOAD_LIGHT_APP) && BuildInfo.ENABLE_LIGHT_APP) {
                loadLightApp();
                loadNotInstalledLightApp();
            }
        }

        private void loadLightApp() {
            // Turns each light app that is not marked deleted into a shortcut and asks the model
            // to place it on a screen.
            List<LightApp> lightApps = LightAppManager.getInstance().getAllLightApp();
            if (lightApps != null) {
                for (LightApp lightApp : lightApps) {
                    if (!LightAppManager.getInstance().isDeletedLam(lightApp.appUrl)) {
                        LauncherShortcutInfo shortcut = LightAppHelper.convertToShortcut(Launcher.this, lightApp);
                        LauncherModel.getInstance().addShortcutToScreen(shortcut);
                    }
                }
            }
        }

        private void loadNotInstalledLightApp() {
            List<LightApp> lams = LightAppManager.getInstance().getNotInstalledLightApp();
            // Light apps that are not installed and not already on a screen go into the model's
            // missList, which is then sorted with the model's backup comparator.
            for (LightApp lightApp : lams) {
                LauncherShortcutInfo shortcut = LightAppHelper.convertToShortcut(Launcher.this, lightApp);
                if (!LauncherBiz.getInstance().isExistInScreen(shortcut)) {
                    LauncherModel.getInstance().missList.add(shortcut);
                }
            }
            Collections.sort(LauncherModel.getInstance().missList, new LauncherModel.BackupItemInfoComparator(false));
        }
    }
}
