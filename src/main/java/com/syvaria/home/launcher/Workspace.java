/*
 * Hosts the launcher's home screens as a horizontally paged container of CellScreen pages. Each
 * page wraps a CellLayout keyed by a screen id, and this view acts as both drag source and drop
 * target for the pages' items. loadScreens rebuilds the pages from LauncherBiz's screen id list
 * and keeps mScreenIds (ids in page order) and mScreenIdMap (id to page index) in step, so lookups
 * by id resolve to a page index. The add, update and remove methods find views by scanning each
 * page's children and matching their ItemInfo tags. In edit mode a blank page sits at the right
 * end; a drop or relayout that reaches it first inserts a real screen through the launcher model
 * and reloads. setDragController must be called before the view attaches to a window, because
 * onAttachedToWindow hands the window token to it.
 */
package com.syvaria.home.launcher;

import android.content.Context;
import android.util.AttributeSet;
import android.util.LongSparseArray;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.syvaria.common.util.ToastUtil;
import com.syvaria.common.util.UiUtil;
import com.syvaria.family.R;
import com.syvaria.home.SyvariaApplication;
import com.syvaria.home.biz.LauncherBiz;
import com.syvaria.home.biz.model.ItemInfo;
import com.syvaria.home.biz.model.LauncherAppInfo;
import com.syvaria.home.biz.model.LauncherContactInfo;
import com.syvaria.home.biz.model.LauncherFolderInfo;
import com.syvaria.home.biz.model.LauncherGadgetInfo;
import com.syvaria.home.biz.model.LauncherShortcutInfo;
import com.syvaria.library.log.JLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Drag state moves through the DragController callbacks: startDrag records mDragInfo, onDrop and
 * onDropCompleted read it, and onDropCompleted clears it.
 */
public class Workspace extends DragableScreenView implements DropTarget,
        DragSource {
    private final static JLogger logger = JLogger.getLogger("Workspace");

    public static final float SCREEN_SCALE_RATO = 0.89f;
    public static final int ADJACENT_SCREEN_DROP_DURATION = 300;

    private LayoutInflater mInflater;
    private DragController mDragController;
    private Launcher mLauncher;
    /**
     * Only the value 2 counts as editing; both setEditMode and isInEditMode compare against it.
     */
    private int mInEditingMode;
    /**
     * Cell being dragged out of this workspace. startDrag sets it and onDropCompleted clears it,
     * so it stays null for drags that started elsewhere.
     */
    private CellLayout.CellInfo mDragInfo;
    /**
     * Id of the screen most recently inserted by insertNewScreen. loadScreens uses it as the
     * restore target when there is no current cell layout, then resets it to -1.
     */
    private long mNewScreenId;
    /**
     * Maps each screen id to its page index. loadScreens rebuilds it, and getScreenIndexById
     * returns -1 for any id not in it.
     */
    private LongSparseArray<Integer> mScreenIdMap = new LongSparseArray<>();
    /**
     * Screen ids in page order. After loadScreens, the position of each id here equals its value
     * in mScreenIdMap.
     */
    private ArrayList<Long> mScreenIds = new ArrayList<Long>();
    /**
     * Screen id of the page that last got onDragEnter during the current drag. -1 means none, and
     * onDragOver treats -1 as the blank edit page.
     */
    private long mLastDragScreenID = -1;
    /**
     * Blank page shown at the right end while editing. It is inflated once in onFinishInflate and
     * then only added or removed, never recreated.
     */
    private CellScreen mEditingNewScreenRight = null;

    /**
     * Top padding equals the status bar height, so page content starts below it. The page
     * indicator is pinned bottom-centre, with a height taken from resources.
     */
    public Workspace(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInflater = LayoutInflater.from(context);
        setClipChildren(false);
        int statusHeight = UiUtil.getStatusBarHeight(context);
        setPadding(0, statusHeight, 0, 0);
        setScrollWholeScreen(true);
        setSeekPointResource(R.drawable.workspace_seekpoint_selector);
        setScreenGap(mContext.getResources().getDimensionPixelOffset(R.dimen.workspace_screen_gap));

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(0, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.width = FrameLayout.LayoutParams.WRAP_CONTENT;
        params.height = getContext().getResources().getDimensionPixelSize(R.dimen.workspace_bottom_height);
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        setSeekBarPosition(params);
        setOvershootTension(0);
    }

    @Override
    protected void onFinishInflate() {
        // The blank page is inflated without attaching to this view, so addNewScreenInEditMode
        // alone decides when it joins the pager.
        mEditingNewScreenRight = (CellScreen) mInflater.inflate(R.layout.widget_cell_screen, this, false);
        mEditingNewScreenRight.setEditingNewScreenMode();
        mEditingNewScreenRight.setVisibility(GONE);
    }

    public void setLauncher(Launcher launcher) {
        mLauncher = launcher;
    }

    @Override
    public void onPause() {
        // Lifecycle calls are forwarded only to CellScreen children; any other child is skipped.
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child instanceof CellScreen) {
                ((CellScreen) child).onPause();
            }
        }
    }

    @Override
    public void onResume() {
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child instanceof CellScreen) {
                ((CellScreen) child).onResume();
            }
        }
    }

    public void onDestroy() {

    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // mDragController has to be set before attachment; otherwise this line throws a
        // NullPointerException.
        mDragController.setWindowToken(this.getWindowToken());
    }

    /**
     * Rebuilds the pages from the stored screen id list and reuses existing CellScreen instances
     * by id, so their children survive a reload. A new id gets a freshly inflated page. An
     * existing page whose id is no longer listed is not re-added. With firstTime false, the
     * current screen id is remembered first and restored afterwards.
     */
    public void loadScreens(boolean firstTime) {
        //记住当前的屏ID
        long currentScreenId = 0;
        if (!firstTime) {
            currentScreenId = getCurrentScreenId();
            // -1 means there is no current cell layout, so the screen just inserted becomes the
            // page to restore. mNewScreenId is then reset to -1 so the same value is not used
            // twice.
            if (currentScreenId == -1L) {
                currentScreenId = mNewScreenId;
                mNewScreenId = -1L;
            }
            // Both structures are cleared because every id is added again from storage just below.
            mScreenIdMap.clear();
            mScreenIds.clear();
        }
        List<Long> ids = LauncherBiz.getInstance().getScreenIds();
        // Example: stored ids [5, 9, 2] give mScreenIds [5, 9, 2] and mScreenIdMap {5→0, 9→1,
        // 2→2}.
        for (int i = 0; i < ids.size(); ++i) {
            long screenid = ids.get(i);
            // mScreenIds.size() is the index this id is about to take in the list.
            mScreenIdMap.put(screenid, mScreenIds.size());
            mScreenIds.add(screenid);
        }

        HashMap<Long, CellScreen> cellScreenMap = new HashMap<Long, CellScreen>();
        // Existing pages are indexed by screen id before being detached, and any running view
        // animation on each reused layout is stopped.
        for (int i = getScreenCount() - 1; i >= 0; --i) {
            CellScreen child = (CellScreen) getScreen(i);
            child.getCellLayout().clearAnimation();
            cellScreenMap.put(child.getCellLayout().getScreenId(), child);
        }
        // Every page is detached here, including the blank edit page. Only ids in mScreenIds are
        // re-added below, so the blank page comes back only through addNewScreenInEditMode.
        removeScreensInLayout(0, getScreenCount());

        // Walking the ids backwards and inserting each at index 0 yields pages in mScreenIds
        // order. For [5, 9, 2], page 2 is added first, then 9 before it, then 5 before both.
        for (int i = mScreenIds.size() - 1; i >= 0; --i) {
            final long screenid = mScreenIds.get(i);
            CellScreen cellScreen = cellScreenMap.get(screenid);
            if (cellScreen == null) {
                cellScreen = (CellScreen) mInflater.inflate(R.layout.widget_cell_screen, this, false);
                CellLayout cellLayout = cellScreen.getCellLayout();
                cellLayout.setScreenId(screenid);
                // New layouts get container id -100, the value onDrop checks a drop's container
                // against before re-parenting a cell.
                cellLayout.setContainerId(-100);
                cellLayout.setOnLongClickListener(mLongClickListener);
                // 进入编辑模式
                cellLayout.setEditModeNoAnimation(isInEditMode());
            }
            addView(cellScreen, 0);
        }

        // The first load lands on the configured default screen. Later loads return to the
        // remembered screen only if its id is still loaded.
        if (firstTime) {
            setCurrentScreen(getDefaultScreenIndex());
        } else {
            //恢复定位
            if (mScreenIdMap.get(currentScreenId, -1) != -1) {
                setCurrentScreenById(currentScreenId);
                getCurrentScreen().requestFocus();
            }
            // Needed because removeScreensInLayout above also detached the blank page; it is
            // re-added if editing is on.
            addNewScreenInEditMode();
        }
    }

    public CellScreen getCurrentCellScreen() {
        return getCurrentScreen();
    }

    public CellLayout getCurrentCellLayout() {
        CellScreen cellScreen = getCurrentCellScreen();
        return cellScreen == null ? null : cellScreen.getCellLayout();
    }

    public void setCurrentScreenById(long screenId) {
        // An unknown id maps to -1, which is clamped to page 0.
        setCurrentScreen(Math.max(0, getScreenIndexById(screenId)));
    }

    public long getCurrentScreenId() {
        CellLayout cellLayout = getCurrentCellLayout();
        // Returns -1 when there is no current page or its child is not a CellScreen.
        return cellLayout == null ? -1L : cellLayout.getScreenId();
    }

    public int getDefaultScreenIndex() {
        long prefDefScreen = LauncherConfig.getInstance().getDefaultScreen();
        int defScreen = getScreenIndexById(prefDefScreen);
        // Clamped into [0, count - 1]. An unknown default id (-1) gives 0, and with no pages
        // max(0, min(-1, -1)) also gives 0.
        defScreen = Math.max(0, Math.min(defScreen, getScreenCount() - 1));

        return defScreen;
    }

    public void startLoadAnimation() {
        CellLayout cellLayout = getCurrentCellLayout();
        if (cellLayout != null) {
            cellLayout.startLoadAnimation();
        }
    }

    public void addInScreen(View child, long screenId, int x, int y, int spanX, int spanY, boolean insert, boolean showAnimation) {
        logger.debug("addInScreen view=" + child + " screenid=" + screenId + " x="
                + x + " y=" + y + " insert=" + insert);
        // Logs the request, then places the view through the private overload.
        addInScreen(child, screenId, x, y, spanX, spanY, insert);
    }

    /**
     * Places child at cell (x, y), spanning spanX by spanY, on the page for screenId. If the id is
     * unknown, the pages are reloaded once from storage. If the id is still unknown after that,
     * the view is not added and no error is raised.
     */
    private void addInScreen(View child, long screenId, int x, int y, int spanX, int spanY, boolean insert) {
        int screen = getScreenIndexById(screenId);
        if (screen < 0) {
            loadScreens(false);
            screen = getScreenIndexById(screenId);
            if (screen < 0) {
                return;
            }
        }
        CellLayout group = getCellLayout(screen);

        CellLayout.LayoutParams lp = (CellLayout.LayoutParams) child.getLayoutParams();
        // Layout params already on the view are reused and rewritten in place; new ones are built
        // only when the view has none.
        if (lp == null) {
            lp = new CellLayout.LayoutParams(x, y, spanX, spanY);
        } else {
            lp.cellX = x;
            lp.cellY = y;
            lp.cellHSpan = spanX;
            lp.cellVSpan = spanY;
        }

        // When insert is true, index 0 makes the child the first in the layout's child order; -1
        // appends it.
        group.addView(child, insert ? 0 : -1, lp);
        // The owning CellScreen is told its layout changed after every add.
        getCellScreen(screen).updateLayout();
    }

    /**
     * Moves a view to the position stored in its ItemInfo tag. The view showing the same item id
     * is removed from whichever page holds it, and then the given view is inserted at the tag's
     * screen and cell.
     */
    public void updateItemPosition(View view) {
        ItemInfo itemInfo = (ItemInfo) view.getTag();
        Pair<CellLayout, View> oldPair = findItemInCellLayout(itemInfo);
        if (oldPair != null) {
            oldPair.first.removeView(oldPair.second);
        }
        addInScreen(view, itemInfo.screenId, itemInfo.cellX, itemInfo.cellY,
                itemInfo.spanX, itemInfo.spanY, true);
    }

    public void updateItemInfo(ItemInfo itemInfo) {
        Pair<CellLayout, View> oldPair = findItemInCellLayout(itemInfo);
        if (oldPair != null) {
            // The matched view is cast to ItemIcon, so a view of any other type with the same id
            // would throw ClassCastException.
            ItemIcon itemIcon = (ItemIcon) oldPair.second;
            itemIcon.updateInfo(itemInfo);
        }
    }

    public CellLayout getCellLayout(int screenIndex) {
        CellScreen cs = getCellScreen(screenIndex);
        return cs != null ? cs.getCellLayout() : null;
    }

    /**
     * Returns null when the index has no screen or the child there is not a CellScreen.
     */
    public CellScreen getCellScreen(int screenIndex) {
        View v = getScreen(screenIndex);
        return (v instanceof CellScreen) ? (CellScreen) getScreen(screenIndex)
                : null;
    }

    /**
     * Scans from the given screen toward index 0 and skips the layout whose screen id is 1.
     * Returns true as soon as any layout has at least one empty cell. An unknown id gives index
     * -1, so the loop never runs and the result is false; a null layout ends the scan.
     */
    public boolean hasEmptyInForwardLayout(long screenId) {
        int index = getScreenIndexById(screenId);
        boolean hasEmptyInForwardLayout = false;
        for (int i = index; i >= 0; --i) {
            CellLayout screen = getCellLayout(i);
            if (screen == null) {
                break;
            }
            if (screen.getScreenId() == 1L) {
                continue;
            }
            if (screen.getEmptyCellNumber() <= 0) {
                continue;
            } else {
                hasEmptyInForwardLayout = true;
                break;
            }
        }
        return hasEmptyInForwardLayout;
    }

    /**
     * Shifts items across successive pages to make room for flyOffView. It moves toward lower
     * indices when forward is true, stopping before the page of screen id 1, and toward the last
     * page otherwise. Each layout's relayoutWithFlyOffView reports whether it took the incoming
     * view and which view, if any, it pushed out; the chain continues with the pushed-out view.
     * Every page in the range is then saved or rolled back together.
     */
    public boolean relayoutWithFlyOffView(View flyOffView, long screenId, boolean forward) {
        int index = getScreenIndexById(screenId);
        int contactIndex = getScreenIndexById(1L);
        // Example: from index 3 with forward true, pages 2, 1 and so on are tried down to just
        // above the page of screen id 1. With forward false, pages 4, 5 and on are tried up to the
        // last page.
        int start = index + (forward ? -1 : 1);
        boolean succeed = false;

        int n = forward ? -1 : 1;

        for (int i = start; forward ? (i > contactIndex) : (i < getScreenCount()); i += n) {
            CellScreen cellScreen = getCellScreen(i);
            // Reaching the blank edit page turns it into a real screen first. The new screen's
            // CellScreen is then used so the overflow can land on it.
            if (cellScreen.isEditingNewScreenMode()) {
                long screenid = insertNewScreen(-1);
                int ii = getScreenIndexById(screenid);
                cellScreen = getCellScreen(ii);
            }

            CellLayout screen = cellScreen.getCellLayout();

            if (screen == null) {
                break;
            }

            Pair<Boolean, View> result = screen.relayoutWithFlyOffView(flyOffView, forward);
            // A null or false result means this page could not accept the view, which fails the
            // whole chain.
            if (result == null || !result.first) {
                logger.debug("result == null screenid=" + screen.getScreenId());
                break;
            }
            // No view pushed out means this page absorbed the incoming view and the chain is
            // complete.
            if (result.second == null) {
                succeed = true;
                break;
            }
            flyOffView = result.second;
        }
        logger.debug("relayoutWithFlyOffView screenId=" + screenId + " index=" + index + " forward=" + forward + " succeed=" + succeed);
        // The save or rollback covers every page in the range, not only the pages the chain
        // reached, and never touches the layout of screen id 1.
        if (succeed) {
            for (int i = start; forward ? (i > contactIndex) : (i < getScreenCount()); i += n) {
                CellLayout screen = getCellLayout(i);
                if (screen == null) {
                    logger.debug("relayoutWithFlyOffView getCellLayout(" + i + ") is empty");
                } else if (screen.getScreenId() != 1L) {
                    screen.saveWithFlyOffView();
                }
            }
        } else {
            for (int i = start; forward ? (i > contactIndex) : (i < getScreenCount()); i += n) {
                CellLayout screen = getCellLayout(i);
                if (screen == null) {
                    logger.debug("relayoutWithFlyOffView getCellLayout(" + i + ") is empty");
                } else if (screen.getScreenId() != 1L) {
                    screen.rollbackWithFlyOffView();
                }
            }
        }

        return succeed;
    }

    /**
     * Sets every page's edit state; only the value 2 means editing. Leaving edit mode cancels any
     * drag in progress. Entering it re-enables long press and, after 350 ms, asks the current page
     * to start dragging its first child. The layout used is the one that was current at the time
     * of this call.
     */
    public void setEditMode(int editingMode) {
        mInEditingMode = editingMode;
        final boolean isEditing = mInEditingMode == 2;
        if (!isEditing) {
            mDragController.cancelDrag();
        }
        final int count = getScreenCount();
        for (int i = 0; i < count; i++) {
            CellLayout cellLayout = getCellLayout(i);
            if (cellLayout != null) {
                cellLayout.setEditMode(isEditing);
            }
        }

        if (isEditing) {
            final CellLayout cellLayout = getCurrentCellLayout();
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    setAllowLongPress(true);
                    if (cellLayout != null) {
                        cellLayout.dragFirstChild();
                    }
                }
            }, 350L);
        }

        addNewScreenInEditMode();
    }

    /**
     * Shows or hides the blank right-hand page. In edit mode it is appended after the last page.
     * Otherwise, if it was visible, the last page is removed, which relies on the blank page still
     * being last.
     */
    private void addNewScreenInEditMode() {
        if (isInEditMode()) {
            mEditingNewScreenRight.setVisibility(VISIBLE);
            addView(mEditingNewScreenRight, getScreenCount());
        } else {
            if (mEditingNewScreenRight.getVisibility() != GONE) {
                removeScreen(getScreenCount() - 1);
                mEditingNewScreenRight.setVisibility(GONE);
            }
        }
        // The blank page's own layout follows the workspace edit state either way, without
        // animation.
        mEditingNewScreenRight.getCellLayout().setEditModeNoAnimation(isInEditMode());
    }

    public void updateAppUnreadMsg(LauncherAppInfo appInfo, int unread) {
        Pair<CellLayout, View> pair = findItemInCellLayout(appInfo);
        if (pair != null) {
            // Only an ItemIcon gets the unread count; the app is left unchanged when it is shown
            // by any other view type.
            if (pair.second instanceof ItemIcon) {
                ItemIcon iconView = (ItemIcon) pair.second;
                iconView.updateUnread(unread);
            }
        }

    }

    public void updateGadgetIcon(LauncherGadgetInfo gadgetInfo) {
        // Null input is ignored, and the lookup goes by gadgetId rather than by item id.
        if (gadgetInfo != null) {
            ScreenGadgetIco ico = findGadgetIco(gadgetInfo.gadgetId);
            if (ico != null) {
                ico.updateInfo(gadgetInfo);
            }
        }
    }

    /**
     * Removes every view, on every page, whose tag is a LauncherContactInfo with the same
     * contactId. Null input does nothing.
     */
    public void removeContact(LauncherContactInfo itemInfo) {
        if (itemInfo == null) {
            return;
        }

        View view = null;
        final int count = getScreenCount();
        int i;
        int j;
        for (i = 0; i < count; i++) {
            CellLayout screen = getCellLayout(i);
            // A null layout also ends the scan of all later pages.
            if (screen == null) {
                break;
            } else {
                // Matches are collected first and removed afterwards, because removing while
                // iterating by index would shift later children and skip some of them.
                ArrayList<View> childrenToRemove = new ArrayList<View>();
                final int childCount = screen.getChildCount();
                for (j = 0; j < childCount; j++) {
                    view = screen.getChildAt(j);
                    Object tag = view.getTag();
                    if (tag instanceof LauncherContactInfo) {
                        LauncherContactInfo contactInfo = (LauncherContactInfo) tag;
                        if (itemInfo.contactId == contactInfo.contactId) {
                            childrenToRemove.add(view);
                        }
                    }
                }

                final int childrenToRemoveCount = childrenToRemove.size();
                for (j = 0; j < childrenToRemoveCount; j++) {
                    view = childrenToRemove.get(j);
                    // removeViewInLayout skips the layout pass, so a single requestLayout and
                    // invalidate follow, and only when something was removed.
                    screen.removeViewInLayout(view);
                }
                if (childrenToRemoveCount > 0) {
                    screen.requestLayout();
                    screen.invalidate();
                }
            }
        }
    }

    /**
     * Removes every view for an app of the given package. An app whose package name is null never
     * matches.
     */
    public void removeApps(String packageName) {
        View view = null;
        final int count = getScreenCount();
        for (int i = 0; i < count; i++) {
            CellLayout screen = getCellLayout(i);
            if (screen == null) {
                break;
            } else {
                ArrayList<View> childrenToRemove = new ArrayList<View>();
                final int childCount = screen.getChildCount();
                for (int j = 0; j < childCount; j++) {
                    view = screen.getChildAt(j);
                    Object tag = view.getTag();
                    if (tag instanceof LauncherAppInfo) {
                        LauncherAppInfo appInfo = (LauncherAppInfo) tag;
                        final String name = appInfo.getPackageName();
                        if (name != null && name.equals(packageName)) {
                            childrenToRemove.add(view);
                        }
                    }
                }

                final int childrenToRemoveCount = childrenToRemove.size();
                for (int j = 0; j < childrenToRemoveCount; j++) {
                    view = childrenToRemove.get(j);
                    screen.removeViewInLayout(view);
                }
                if (childrenToRemoveCount > 0) {
                    screen.requestLayout();
                    screen.invalidate();
                }
            }
        }
    }

    /**
     * Narrower variant: both the package name and the class name must match, and a null name never
     * matches.
     */
    public void removeApps(String packageName, String className) {
        View view = null;
        final int count = getScreenCount();
        for (int i = 0; i < count; i++) {
            CellLayout screen = getCellLayout(i);
            if (screen == null) {
                break;
            } else {
                ArrayList<View> childrenToRemove = new ArrayList<View>();
                final int childCount = screen.getChildCount();
                for (int j = 0; j < childCount; j++) {
                    view = screen.getChildAt(j);
                    Object tag = view.getTag();
                    if (tag instanceof LauncherAppInfo) {
                        LauncherAppInfo appInfo = (LauncherAppInfo) tag;
                        final String name = appInfo.getPackageName();
                        final String cname = appInfo.getClassName();
                        if (name != null && name.equals(packageName)
                                && cname != null && cname.equals(className)) {
                            childrenToRemove.add(view);
                        }
                    }
                }
                final int childrenToRemoveCount = childrenToRemove.size();
                for (int j = 0; j < childrenToRemoveCount; j++) {
                    view = childrenToRemove.get(j);
                    screen.removeViewInLayout(view);
                }
                if (childrenToRemoveCount > 0) {
                    screen.requestLayout();
                    screen.invalidate();
                }
            }
        }
    }

    /**
     * Matches shortcut views by item id. shortInfo is dereferenced as soon as any shortcut tag is
     * found, so it must not be null.
     */
    public void removeShortcut(LauncherShortcutInfo shortInfo) {
        View view = null;
        final int count = getScreenCount();

        for (int i = 0; i < count; i++) {
            CellLayout screen = getCellLayout(i);
            if (screen == null) {
                break;
            } else {
                ArrayList<View> childrenToRemove = new ArrayList<View>();
                final int childCount = screen.getChildCount();
                for (int j = 0; j < childCount; j++) {
                    view = screen.getChildAt(j);
                    Object tag = view.getTag();
                    if (tag instanceof LauncherShortcutInfo) {
                        LauncherShortcutInfo info = (LauncherShortcutInfo) tag;
                        if (info.id == shortInfo.id) {
                            childrenToRemove.add(view);
                        }
                    }
                }

                final int childrenToRemoveCount = childrenToRemove.size();
                for (int j = 0; j < childrenToRemoveCount; j++) {
                    view = childrenToRemove.get(j);
                    screen.removeViewInLayout(view);
                }
                if (childrenToRemoveCount > 0) {
                    screen.requestLayout();
                    screen.invalidate();
                }
            }
        }
    }

    /**
     * Matches folder views by item id, with the same collect-then-remove pass as the other removal
     * methods.
     */
    public void removeFolder(LauncherFolderInfo folderInfo) {
        final int count = getScreenCount();
        View view = null;

        for (int i = 0; i < count; i++) {
            CellLayout screen = getCellLayout(i);
            if (screen == null) {
                break;
            } else {
                ArrayList<View> childrenToRemove = new ArrayList<View>();
                final int childCount = screen.getChildCount();
                for (int j = 0; j < childCount; j++) {
                    view = screen.getChildAt(j);
                    Object tag = view.getTag();
                    if (tag instanceof LauncherFolderInfo) {
                        LauncherFolderInfo info = (LauncherFolderInfo) tag;
                        if (info.id == folderInfo.id) {
                            childrenToRemove.add(view);
                        }
                    }
                }

                final int childrenToRemoveCount = childrenToRemove.size();
                for (int j = 0; j < childrenToRemoveCount; j++) {
                    view = childrenToRemove.get(j);
                    screen.removeViewInLayout(view);
                }
                if (childrenToRemoveCount > 0) {
                    screen.requestLayout();
                    screen.invalidate();
                }
            }
        }
    }

    /**
     * Returns the first page and view whose ItemInfo tag has the same id as itemInfo, scanning
     * pages from index 0 and children in order. The labelled break leaves both loops on the first
     * hit. Returns null when nothing matches or a null layout cuts the scan short.
     */
    private Pair<CellLayout, View> findItemInCellLayout(ItemInfo itemInfo) {
        CellLayout cellLayout = null;
        View childView = null;
        final int count = getScreenCount();
        int i;
        main:
        for (i = 0; i < count; i++) {
            CellLayout screen = getCellLayout(i);
            if (screen == null) {
                break;
            } else {
                boolean stop = false;
                final int childCount = screen.getChildCount();
                for (int j = 0; j < childCount; j++) {
                    View view = screen.getChildAt(j);
                    Object tag = view.getTag();
                    if (tag == null || !(tag instanceof ItemInfo)) {
                        continue;
                    }
                    ItemInfo tagItem = (ItemInfo) tag;
                    if (tagItem.id == itemInfo.id) {
                        cellLayout = screen;
                        childView = view;
                        stop = true;
                        break;
                    }
                }
                if (stop) {
                    break main;
                }
            }
        }

        return (cellLayout == null || childView == null) ? null : new Pair<CellLayout, View>(
                cellLayout, childView);
    }

    /**
     * Same scan as findItemInCellLayout, but keyed on LauncherGadgetInfo.gadgetId. The matched
     * view is cast to ScreenGadgetIco, so a gadget tag on any other view type would throw.
     */
    public ScreenGadgetIco findGadgetIco(int gadgetId) {
        CellLayout cellLayout = null;
        View childView = null;
        final int count = getScreenCount();
        int i;
        main:
        for (i = 0; i < count; i++) {
            CellLayout screen = getCellLayout(i);
            if (screen == null) {
                break;
            } else {
                boolean stop = false;
                final int childCount = screen.getChildCount();
                for (int j = 0; j < childCount; j++) {
                    View view = screen.getChildAt(j);
                    Object tag = view.getTag();
                    if (tag == null || !(tag instanceof LauncherGadgetInfo)) {
                        continue;
                    }
                    LauncherGadgetInfo tagItem = (LauncherGadgetInfo) tag;
                    if (tagItem.gadgetId == gadgetId) {
                        cellLayout = screen;
                        childView = view;
                        stop = true;
                        break;
                    }
                }
                if (stop) {
                    break main;
                }
            }
        }

        return (ScreenGadgetIco) ((cellLayout == null || childView == null) ? null
                : childView);
    }

    public int getScreenIndexById(long pageid) {
        // Returns -1 for any id that the last loadScreens did not load.
        return mScreenIdMap.get(pageid, -1);
    }

    /**
     * Animated moves use snapToScreen; otherwise the page is set directly. Focus is requested on
     * the default page in both cases.
     */
    public void moveToDefaultScreen(boolean animate) {
        final int defaultScreenIndex = getDefaultScreenIndex();
        if (animate) {
            snapToScreen(defaultScreenIndex);
        } else {
            setCurrentScreen(defaultScreenIndex);
        }

        View screen = getScreen(defaultScreenIndex);
        if (screen != null) {
            screen.requestFocus();
        }
    }

    /**
     * Starts dragging a cell out of the current page, and does nothing outside touch mode. The
     * source screen id is taken from the current layout, not from cellInfo. It is stored in
     * mDragInfo so onDrop and onDropCompleted can find the original page.
     */
    public void startDrag(CellLayout.CellInfo cellInfo) {
        View child = cellInfo.cell;
        if (!child.isInTouchMode()) {
            return;
        }

        mDragInfo = cellInfo;
        child.clearFocus();
        child.setPressed(false);

        CellLayout cellLayout = getCurrentCellLayout();
        mDragInfo.screenId = cellLayout.getScreenId();
        // The layout is told the child is being dragged before the controller takes over the drag.
        cellLayout.onDragChild(child);

        mDragController.startDrag(child, this, (ItemInfo) child.getTag(), DragController.DRAG_ACTION_MOVE);
        invalidate();
    }

    /**
     * Returns a cell to its page after an aborted drag and makes it visible. The page is found by
     * cellInfo.screenId, which must still be loaded, or getCellLayout returns null.
     */
    public void recoverDrag(CellLayout.CellInfo cellInfo) {
        if (cellInfo != null) {
            CellLayout cellLayout = getCellLayout(getScreenIndexById(cellInfo.screenId));
            cellLayout.onDropAborted(cellInfo.cell);
            cellInfo.cell.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setDragController(DragController dragger) {
        mDragController = dragger;
    }

    @Override
    public void removeAllScreens() {
        // The id bookkeeping is reset together with the pages, so getScreenIndexById stops
        // resolving ids whose pages are gone.
        mScreenIdMap.clear();
        mScreenIds.clear();
        mNewScreenId = -1L;
        super.removeAllScreens();
    }

    /**
     * Called on the source after a drop ends anywhere. On success at another target, the dragged
     * cell is removed from its original page; on failure, that page is told the drop was aborted.
     * If the drag was cancelled and the drag view is not being removed, the drag view animates
     * back onto the cell, or the cell is simply made visible when the drag view never drew.
     */
    @Override
    public void onDropCompleted(View target, DropTarget.DragObject d, boolean success) {
        logger.debug("onDropCompleted success=" + success + " d.cancelled="
                + d.cancelled
                + " mDragInfo.cell="
                + (mDragInfo != null ? mDragInfo.cell : null)
                + " d.dragView.isRemoving()="
                + d.dragView.isRemoving()
                + " d.dragView.hasDrawn()=" + d.dragView.hasDrawn());

        if (success) {
            // target == this means onDrop has already placed the cell inside the workspace, so it
            // must not be removed here.
            if (target != this && mDragInfo != null) {
                CellLayout cellLayout = getCellLayout(getScreenIndexById(mDragInfo.screenId));
                cellLayout.removeView(mDragInfo.cell);
                getCellScreen(getScreenIndexById(mDragInfo.screenId)).updateLayout();
            }
        } else if (mDragInfo != null) {
            CellLayout cellLayout = getCellLayout(getScreenIndexById(mDragInfo.screenId));
            cellLayout.onDropAborted(mDragInfo.cell);
        }

        if (d.cancelled && mDragInfo.cell != null && !d.dragView.isRemoving()) {
            if (d.dragView.hasDrawn()) {
                // The launcher stays flagged as animating until finishRunnable runs at the end of
                // the animation.
                mLauncher.setAnimating(true);
                final Runnable finishRunnable = new Runnable() {
                    @Override
                    public void run() {
                        mLauncher.setAnimating(false);
                    }
                };
                if (mLauncher.isInEditing()) {
                    // While editing, the animation takes 300 ms after a successful drop and 100 ms
                    // otherwise.
                    int duration = success ? 300 : 100;
                    mLauncher.getDragLayer().animateDragViewIntoPosition(d.dragView,
                            mDragInfo.cell, duration, finishRunnable);
                } else {

                    CellLayout.LayoutParams params = (CellLayout.LayoutParams) mDragInfo.cell.getLayoutParams();
                    if (params != null) {
                        float[] pos = new float[2];
                        // Outside editing, the end point comes from caleCellViewPosition, and the
                        // animation runs over 400 ms at scale 1.
                        caleCellViewPosition(d.dragView, mDragInfo.cell, pos);
                        mLauncher.getDragLayer()
                                .animateDragViewIntoPosition(d.dragView,
                                        mDragInfo.cell, 400, finishRunnable, pos[0], pos[1], 1.0f);
                    } else {
                        mLauncher.getDragLayer().animateDragViewIntoPosition(d.dragView,
                                mDragInfo.cell, 300, finishRunnable);

                    }
                }
            } else {
                mDragInfo.cell.setVisibility(View.VISIBLE);
            }
        }
        // Cleared on every path, so a later drop from another source is not mistaken for this
        // drag.
        mDragInfo = null;
    }

    public CellLayout.CellInfo getDragInfo() {
        return mDragInfo;
    }

    @Override
    public boolean isDropEnabled() {
        return true;
    }

    /**
     * Drops the dragged item onto the current page. The current page gets onDragExit first so its
     * drag feedback is cleared. A drop on the blank edit page inserts a real screen and re-reads
     * the current page. Only drags that started here (mDragInfo set) are placed; for any other
     * drag it returns true and changes nothing.
     */
    @Override
    public boolean onDrop(DragObject d) {
        boolean r = true;
        logger.debug("onDrop d=" + d + " mDragInfo=" + mDragInfo);
        getCurrentCellScreen().onDragExit(d, true);
        CellScreen cellScreen = getCurrentCellScreen();
        if (cellScreen.isEditingNewScreenMode()) {
            insertNewScreen(-1);
            cellScreen = getCurrentCellScreen();
        }
        if (mDragInfo != null) {
            final View cell = mDragInfo.cell;
            r = cellScreen.onDrop(d, cell);
            logger.debug("r=" + r + " id=" + cellScreen.getCellLayout().getScreenId());
            // A refused drop shows the failed_to_drop error. The cell is still animated or made
            // visible below.
            if (!r) {
                mLauncher.showError(R.string.failed_to_drop);
            } else {
                // For a move to a different screen, the cell leaves its original page. When the
                // drop's container is -100, the cell is detached from any remaining parent and
                // added to the target page, and a gadget cell is resumed there.
                if (d.dragInfo.screenId != mDragInfo.screenId) {
                    CellScreen originalCellScreen = getCellScreen(getScreenIndexById(mDragInfo.screenId));
                    originalCellScreen.getCellLayout().removeView(cell);
                    originalCellScreen.updateLayout();
                    if (d.dragInfo.container == -100L) {
                        if (cell.getParent() != null) {
                            ((ViewGroup) cell.getParent()).removeView(cell);
                        }
                        cellScreen.getCellLayout().addView(cell);
                        cellScreen.updateLayout();
                        if (cell instanceof ScreenGadgetIco) {
                            ((ScreenGadgetIco) cell).onResume();
                        }
                    }
                }
            }

            // The drag view animates onto the cell only when it has been drawn and the cell is
            // attached; otherwise the cell just becomes visible again.
            if (d.dragView.hasDrawn() && (cell.getParent() != null)) {
                if (cell.getParent() != null) {
                    mLauncher.getDragLayer().animateDragViewIntoPosition(d.dragView, cell, 300, null);
                } else {
                    mLauncher.getDragLayer().fadeoutDragView(d.dragView, null);
                }
            } else {
                cell.setVisibility(View.VISIBLE);
            }
        }
        return r;
    }

    @Override
    public void onDragEnter(DragObject dragObject) {
        // Records the page the drag entered, so onDragOver can detect a switch to another page.
        mLastDragScreenID = getCurrentCellScreen().getCellLayout().getScreenId();
        getCurrentScreen().onDragEnter(dragObject);
    }

    @Override
    public void onDragOver(DragObject dragObject) {
        // Drag-over is ignored while a page scroll is still running.
        if (isDropAllow(dragObject)) {
            // 判断是否切换屏
            CellScreen cs = getCurrentCellScreen();
            CellLayout cl = cs.getCellLayout();
            // After a page switch, the previous page gets onDragExit (the blank page when the
            // previous id is -1). The new page then gets onDragEnter before drag-over continues.
            if (mLastDragScreenID != cs.getCellLayout().getScreenId()) {
                if (mLastDragScreenID != -1L) {
                    getCellScreen(getScreenIndexById(mLastDragScreenID)).onDragExit(dragObject, true);
                } else {
                    mEditingNewScreenRight.onDragExit(dragObject, true);
                }
                cs.onDragEnter(dragObject);
                mLastDragScreenID = cl.getScreenId();
            }
            getCurrentCellScreen().onDragOver(dragObject);
        }
    }

    @Override
    public void onDragExit(DragObject dragObject, boolean accepted) {
        // Page tracking is reset to -1 before the current page is notified.
        mLastDragScreenID = -1L;
        getCurrentScreen().onDragExit(dragObject, accepted);
    }

    @Override
    public DropTarget getDropTargetDelegate(DragObject dragObject) {
        return null;
    }

    @Override
    public boolean acceptDrop(DragObject dragObject) {
        return isDropAllow(dragObject);
    }

    private boolean isDropAllow(DragObject dragObject) {
        // Drops are accepted only once the scroller has finished, so nothing lands while pages are
        // still moving.
        return mScroller.isFinished();
    }

    @Override
    public boolean isInEditMode() {
        return mInEditingMode == 2;
    }

    /**
     * Gets a new screen id from the launcher model and reloads the pages. With index -1, the
     * position is the current page index, minus one while the launcher is editing, and never below
     * 0: editing on page 3 gives position 2. Storing mNewScreenId lets loadScreens restore to the
     * new screen when there is no current cell layout.
     */
    private long insertNewScreen(int index) {
        long screenId = SyvariaApplication.getInstance().getLauncherModel()
                .insertNewScreen();

        int position = (index == -1) ? Math.max(0, getCurrentScreenIndex() - (mLauncher.isInEditing() ? 1 : 0)) : index;
        mNewScreenId = screenId;
        mScreenIds.add(position, screenId);
        loadScreens(false);

        return screenId;
    }

    @Override
    public void scrollDraggingLeft() {
        // Edge scrolling during a drag goes ahead only if checkScrollDraggingLeft allows it.
        // Otherwise the drag is cancelled and a short toast is shown.
        if (checkScrollDraggingLeft()) {
            super.scrollDraggingLeft();
        } else {
            mDragController.cancelDrag();
            ToastUtil.showTimeShort(getContext().getString(R.string.scroll_to_contact_area_error));
        }
    }

    /**
     * Predicts the target page as one left of the current page when idle, or one left of
     * mNextScreen during a scroll, staying put at page 0. Scrolling is refused when that target is
     * page 0 and the dragged item type is not 11. Example: idle on page 1 with item type 5 gives
     * target 0, which is refused.
     */
    private boolean checkScrollDraggingLeft() {
        DragObject dragObject = mDragController.getDragObject();
        boolean enable = true;
        if (dragObject != null) {
            int toScreen = mCurrentScreen;
            if (mScroller.isFinished()) {
                if (mCurrentScreen > 0) {
                    toScreen = mCurrentScreen - 1;
                }
            } else {
                if (mNextScreen > 0) {
                    toScreen = mNextScreen - 1;
                }
            }

            if (toScreen == 0) {
                if (dragObject.dragInfo.itemType != 11) {
                    enable = false;
                }
            }
        }
        return enable;
    }

    @Override
    public void scrollDraggingRight() {
        if (checkScrollDraggingRight()) {
            super.scrollDraggingRight();
        } else {
            mDragController.cancelDrag();
            ToastUtil.showTimeShort(getContext().getString(R.string.scroll_to_app_area_error));
        }
    }

    /**
     * Computes the target page the same way as the left check. Scrolling right is refused for a
     * drag of item type 11 whenever the computed target index is 0 or more.
     */
    private boolean checkScrollDraggingRight() {
        DragObject dragObject = mDragController.getDragObject();
        boolean enable = true;
        if (dragObject != null) {
            int toScreen = mCurrentScreen;
            if (mScroller.isFinished()) {
                if (mCurrentScreen > 0) {
                    toScreen = mCurrentScreen - 1;
                }
            } else {
                if (mNextScreen > 0) {
                    toScreen = mNextScreen - 1;
                }
            }

            if (toScreen >= 0) {
                if (dragObject.dragInfo.itemType == 11) {
                    enable = false;
                }
            }
        }
        return enable;
    }

    @Override
    public void onSecondaryPointerDown(MotionEvent ev, final int pointerId) {
        super.onSecondaryPointerDown(ev, pointerId);
    }

    @Override
    public void onSecondaryPointerUp(MotionEvent ev, final int pointerId) {
        super.onSecondaryPointerUp(ev, pointerId);
    }

    @Override
    public void onSecondaryPointerMove(MotionEvent ev, final int pointerId) {
        // A secondary-pointer move reaches the base scroller only when checkPointerMove allows it.
        if (checkPointerMove(ev, pointerId)) {
            super.onSecondaryPointerMove(ev, pointerId);
        }
    }

    /**
     * Blocks a secondary-pointer move during a drag based on the predicted target page, the item
     * type and the direction. deltaX is the last x minus the new x, so a positive value means the
     * finger moved left and a negative one means it moved right. The target page is computed as in
     * the scroll checks.
     */
    private boolean checkPointerMove(MotionEvent ev, final int pointerId) {
        final int pointerIndex = ev.findPointerIndex(pointerId);
        final float x = ev.getX(pointerIndex);
        float deltaX = mLastMotionX - x;
        DragObject dragObject = mDragController.getDragObject();
        boolean enable = true;
        if (dragObject != null) {
            int toScreen = mCurrentScreen;
            if (mScroller.isFinished()) {
                if (mCurrentScreen > 0) {
                    toScreen = mCurrentScreen - 1;
                }
            } else {
                if (mNextScreen > 0) {
                    toScreen = mNextScreen - 1;
                }
            }

            // Example: idle on page 2 gives target 1, so a drag of item type 11 with the finger
            // moving left is blocked.
            if (toScreen == 1 && dragObject.dragInfo.itemType == 11
                    && deltaX > 0) {//应用屏
                enable = false;
            } else if (toScreen == 0 && dragObject.dragInfo.itemType != 11
                    && deltaX < 0) {//联系人和插件屏
                enable = false;
            } else if (toScreen == 1 && mNextScreen == 1
                    && dragObject.dragInfo.itemType != 11
                    && deltaX < 0) {
                enable = false;
            } else if (toScreen == 0 && mCurrentScreen == 0
                    && dragObject.dragInfo.itemType == 11
                    && deltaX > 0) {
                enable = false;
            }

        }
        return enable;
    }

    /**
     * Writes the cell's layout position, plus this view's left and top padding, into pos. pos is
     * left unchanged when the cell has no layout params. Since the top padding is the status bar
     * height, params.y 100 with a 24 px status bar gives pos[1] = 124.
     */
    private void caleCellViewPosition(DragView dragView, View cell, float[] pos) {
        CellLayout.LayoutParams params = (CellLayout.LayoutParams) cell.getLayoutParams();
        if (params != null) {
            pos[0] = (float) params.x + getPaddingLeft();
            pos[1] = (float) params.y + getPaddingTop();
        }
    }
}
