/*
 * Base for home-screen gadget tiles: it stores the item as the view tag, does nothing on inflate,
 * and turns off the click animation.
 */
package com.syvaria.home.launcher;

import android.content.Context;
import android.util.AttributeSet;

import com.syvaria.home.biz.model.ItemInfo;

public abstract class ScreenGadgetIco extends ItemIcon {

    public ScreenGadgetIco(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
    }

    @Override
    public void updateInfo(ItemInfo info) {
        setTag(info);
    }
    
    @Override
    protected boolean allowClickAnim() {
        return false;
    }
}
