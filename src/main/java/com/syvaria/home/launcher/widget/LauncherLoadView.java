package com.syvaria.home.launcher.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.syvaria.family.R;

/**
 * The "loading home" cover shown while the workspace is bound.
 */
public class LauncherLoadView extends LinearLayout {

    private View mImageLoading;

    public LauncherLoadView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mImageLoading = findViewById(R.id.img_loading);
    }

    public void loading() {
        setVisibility(View.VISIBLE);
        mImageLoading.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.anim_loading_rotate));
    }

    public void finish() {
        mImageLoading.clearAnimation();
        setVisibility(View.GONE);
    }
}
