/*
 * A base activity that registers itself with ActManager on creation and removes itself on
 * destruction. After each setContentView variant it can switch the window to full-screen layout
 * flags, but only when BuildInfo.ENABLE_FULL_SCREEN is set. The layout-resource variant skips this
 * if disableSetWindowFlags() was called before it; the View variants do not check that flag.
 */
package com.syvaria.common.ui.base;

import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.syvaria.common.platform.Plaforms;
import com.syvaria.home.BuildInfo;
import com.syvaria.home.foundation.ActManager;
import com.syvaria.library.ui.SyvariaBaseActivity;

import java.lang.reflect.Method;

public class BaseActivity extends SyvariaBaseActivity {
    /**
     * Read only by setContentView(int), so it must be set before that call.
     */
    private boolean mDisableFlags = false;

    protected void disableSetWindowFlags() {
        mDisableFlags = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActManager.getInstance().push(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        ActManager.getInstance().pop(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        if (!mDisableFlags) {
            setInScreenWindowFlags();
        }
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        setInScreenWindowFlags();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        setInScreenWindowFlags();
    }


    /**
     * Dialog、Activity设置无导航栏全屏显示
     */
    protected void setInScreenWindowFlags() {
        if (!BuildInfo.ENABLE_FULL_SCREEN) {
            return;
        }
        int flag = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        Window win = getWindow();
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // The mask is every bit except FLAG_FULLSCREEN. If any other flag is set, FLAG_FULLSCREEN
        // is cleared; if FULLSCREEN is the only bit set, it stays.
        int mask = ~flag;

        if ((attrs.flags & mask) != 0) {
            attrs.flags &= mask;
        }

        win.setAttributes(attrs);
        // setFlags(value, mask) writes only the masked bits. Here LAYOUT_IN_SCREEN is set and
        // LAYOUT_INSET_DECOR is cleared, because it sits in the mask but not in the value.
        win.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
        win.setFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if (Plaforms.getCurPlatformType().isXiaoMiPlatform()) {
            win.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            // The value ANDed with the mask is zero, so this clears LAYOUT_INSET_DECOR.
            win.setFlags(~WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR, WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
            setXiaoMiExtraFlags(win);
            win.setFormat(PixelFormat.RGBA_8888);
        }
    }

    /**
     * Calls Window.setExtraFlags(1, 1) through reflection. If the method is missing, the exception
     * is ignored and nothing changes.
     */
    private void setXiaoMiExtraFlags(Window window){
        try{
            Class<?> windowClass = Window.class;
            Method methodExtraFlags = windowClass.getMethod("setExtraFlags", int.class, int.class);
            methodExtraFlags.invoke(window, 1, 1);
        }catch (Exception e){

        }
    }

    /**
     * Like setInScreenWindowFlags, this does nothing unless the build enables full screen.
     */
    protected void setFullScreenInWindow() {
        if (!BuildInfo.ENABLE_FULL_SCREEN) {
            return;
        }
        Window win = getWindow();
        win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
