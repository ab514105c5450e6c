/*
 * Hosts a SyvariaWebView for the helper pages, with a top bar, a loading overlay, a post-loading
 * overlay and an error layout. As the web view's callback, it shows and hides these overlays as
 * the view reports loading, posting, titles and errors. onCreate initializes HelperResConfig, then
 * binds the views in init(), then schedules the start URL load one second later. The callbacks use
 * the view fields set in init(), so they assume init() has already run.
 */
package com.syvaria.helper.ui;

import android.annotation.SuppressLint;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.syvaria.common.foundation.NetworkMonitor;
import com.syvaria.common.platform.Plaforms;
import com.syvaria.common.ui.base.BaseActivity;
import com.syvaria.common.v3.utils.SystemUtil;
import com.syvaria.family.R;
import com.syvaria.helper.HelperResConfig;
import com.syvaria.home.SyvariaApplication;
import com.syvaria.library.log.JLogger;
import com.syvaria.webengine.IWebViewCallback;
import com.syvaria.webengine.SyvariaWebView;

import java.lang.reflect.Method;

@SuppressLint("JavascriptInterface")
public class HelperActivity extends BaseActivity implements IWebViewCallback {
    private static final JLogger logger = JLogger.getLogger(HelperActivity.class.getSimpleName());
    private SyvariaWebView mWebView;
    private TextView mTextError;

    private View mLayoutTopbar;
    private View mLayoutLoading;
    private View mImageLoading;
    private TextView mTextTopbarTitle;

    private View mLayoutPostLoading;
    private View mImagePostLoading;
    private View mLayoutError;

    private TextView mTextLoading;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must precede the delayed runnable, which reads the website from HelperResConfig.
		HelperResConfig.init(this);

		setContentView(R.layout.act_helper);
        // Runs after setContentView because findViewById needs the inflated layout.
        init();

		SyvariaApplication.getInstance().runOnMainThread(new Runnable() {
			@Override
			public void run() {
				String defWebSite = HelperResConfig.getDefaultWebSite();
				if (Build.VERSION.SDK_INT < 11) {
					defWebSite = defWebSite.replace("http://", "file:///android_asset/www/");
					mWebView.loadUrl(defWebSite);
				} else {
					mWebView.loadUrl(HelperResConfig.getDefaultWebSite());
				}
			}
		}, 1000);

    }

	/**
	 * Looks up Window.setExtraFlags(int, int) by reflection and calls it with (1, 1); if the
	 * method is absent, the exception is swallowed and nothing changes.
	 */
	private void setXiaoMiExtraFlags(Window w) {
		try {
			Class<?> c = Window.class;
			Method methodExtraFlags = c.getMethod("setExtraFlags", int.class,
					int.class);
			methodExtraFlags.invoke(w, 1, 1);

		} catch (Exception e) {
		}
	}

	private void init() {
		mWebView = (SyvariaWebView) findViewById(R.id.webview);
		mLayoutTopbar = findViewById(R.id.layout_topbar);
		mLayoutError = findViewById(R.id.layout_error);

        mTextTopbarTitle = (TextView) findViewById(R.id.text_topbar_title);
		mLayoutLoading = findViewById(R.id.layout_loading);
		mImageLoading = findViewById(R.id.img_loading);

        mTextError=(TextView)findViewById(R.id.text_error);
        mTextLoading=(TextView)findViewById(R.id.text_loading);

		mLayoutPostLoading = findViewById(R.id.layout_post_loading);
		mImagePostLoading = findViewById(R.id.img_post_loading);

		int statusBarHeight = SystemUtil.getStatusBarHeight(this);
		// Top padding equal to the status bar height keeps the top bar content below the status
		// bar.
		mLayoutTopbar.setPadding(0,statusBarHeight,0,0);

		mWebView.setWebViewCallback(this);
		mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

		// An empty click listener makes the overlay clickable, so taps on it are consumed rather
		// than passing to views beneath.
		mLayoutLoading.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

			}
		});

		mLayoutPostLoading.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

			}
		});

		// The loading overlay stays up from creation until the web view calls onLoaded or onError.
		onLoading();

	}



    @Override
    public void onBackPressed() {
        // The page content is cleared before navigating back, and the error layout is hidden 50 ms
        // after that navigation starts.
        if (mWebView.canGoBack()) {
        	mWebView.clearHtml();
            mWebView.goBack();
			SyvariaApplication.getInstance().runOnMainThread(new Runnable() {
				@Override
				public void run() {
					mLayoutError.setVisibility(View.GONE);
				}
			}, 50);
        } else {
            super.onBackPressed();
        }
    }

	private Runnable mPostLoadingTask=new Runnable() {
		@Override
		public void run() {
			// The visibility check keeps repeated onPosting calls from restarting the rotation
			// animation.
			if (mLayoutPostLoading.getVisibility() != View.VISIBLE) {
				mImagePostLoading.startAnimation(AnimationUtils.loadAnimation(HelperActivity.this, R.anim.anim_loading_rotate));
			}
            mLayoutPostLoading.setVisibility(View.VISIBLE);
		}
	};

	@Override
    public void onPosting() {
		SyvariaApplication.getInstance().runOnMainThread(mPostLoadingTask);
    }

    @Override
    public void onPosted() {
		// Removing the pending task first means that if onPosted arrives before mPostLoadingTask
		// has run, the overlay is never shown.
		SyvariaApplication.getInstance().removeFromMainThread(mPostLoadingTask);
        SyvariaApplication.getInstance().runOnMainThread(new Runnable() {
			@Override
			public void run() {
				mImagePostLoading.clearAnimation();
                mLayoutPostLoading.setVisibility(View.GONE);
			}
		});
    }

    @Override
    public void onLoading() {
        if (mLayoutLoading.getVisibility() != View.VISIBLE) {
            mImageLoading.startAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_loading_rotate));
        }
        mLayoutLoading.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoaded() {
        mImageLoading.clearAnimation();
        mLayoutLoading.setVisibility(View.GONE);
    }

    @Override
    public void setTitle(final String title) {
		SyvariaApplication.getInstance().runOnMainThread(new Runnable() {
			@Override
			public void run() {
				if (null != mTextTopbarTitle) {
					mTextTopbarTitle.setText(title);
				}
			}
		});
    }

	@Override
	public void onError(int errCode) {

		logger.error("onErrro errCode="+errCode);
        onLoaded();

		// Code -1000 always gets the generic text, and other codes get the network text only when
		// no network is reported; for example, code -2 offline shows the network error, while
		// -1000 offline shows the generic one.
		if(errCode!=-1000 &&
				NetworkMonitor.getInstance().getNetType() == NetworkMonitor.NetType.NONE){
			mTextError.setText(getString(R.string.text_network_error));
		}else{
			mTextError.setText(getString(R.string.text_error));
		}

        mLayoutError.setVisibility(View.VISIBLE);

	}

	@Override
	public void setTopbarStatus(final boolean show){
		SyvariaApplication.getInstance().runOnMainThread(new Runnable() {
			@Override
			public void run() {
				if(!show) {
					mLayoutTopbar.setVisibility(View.GONE);
				}else{
					mLayoutTopbar.setVisibility(View.VISIBLE);
				}
			}
		});

	}

	@Override
	public void setSystemUIStatus(final boolean show){
		SyvariaApplication.getInstance().runOnMainThread(new Runnable() {
			@Override
			public void run() {
				if(!show){
					getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
							WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}else{
					Window win = HelperActivity.this.getWindow();
					WindowManager.LayoutParams winParams = HelperActivity.this.getWindow().getAttributes();
					// The test masks FULLSCREEN out, so the FULLSCREEN bit is cleared only when
					// some other flag bit is also set.
					if ((winParams.flags & ~WindowManager.LayoutParams.FLAG_FULLSCREEN) > 0)  {
						winParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
					}

					win.setAttributes(winParams);
					// Sets LAYOUT_IN_SCREEN and, because INSET_DECOR is in the mask but not in the
					// value, clears INSET_DECOR.
					win.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
							WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
									| WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
					// setFlags(value, mask) with a mask of 0 changes no flag.
					win.setFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, 0);

					if (Plaforms.getCurPlatformType().isXiaoMiPlatform()) {
						win.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
								WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
						// The value has INSET_DECOR off under that mask, so this clears
						// INSET_DECOR again; the reflective extra flags and RGBA_8888 format
						// follow only on this platform.
						win.setFlags(~WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
								WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
						setXiaoMiExtraFlags(win);
						win.setFormat(PixelFormat.RGBA_8888);
					}

				}
			}
		});
	}
}
