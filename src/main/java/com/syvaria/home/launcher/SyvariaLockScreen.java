package com.syvaria.home.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syvaria.family.R;

import java.util.Date;

/**
 * The lock view that ScreenLocker shows over everything when the screen goes off: time and date
 * and an unlock button. While resumed the time follows the clock; unlocking removes the view and
 * tells the launcher with the "com.syvaria.screen.unlock" broadcast. Every call may come from any
 * thread; the window work runs on the main thread.
 */
public class SyvariaLockScreen extends FrameLayout {
    public static final String ACTION_SCREEN_UNLOCK = "com.syvaria.screen.unlock";

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final TextView mTextTime;
    private boolean mAdded = false;
    private boolean mResumed = false;

    private final BroadcastReceiver mTimeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTime();
        }
    };

    public SyvariaLockScreen(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.syvaria_keyguard_screen_tab_unlock, this, true);
        mTextTime = (TextView) findViewById(R.id.date);
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unlock();
            }
        });
    }

    public void show() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (!mAdded) {
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                            WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                                    : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                            PixelFormat.OPAQUE);
                    getWindowManager().addView(SyvariaLockScreen.this, lp);
                    mAdded = true;
                }
                updateTime();
            }
        });
    }

    public void exit() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                doPause();
                if (mAdded) {
                    getWindowManager().removeView(SyvariaLockScreen.this);
                    mAdded = false;
                }
            }
        });
    }

    /**
     * Stops following the clock (the screen is off).
     */
    public void pause() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                doPause();
            }
        });
    }

    /**
     * Shows the current time and follows the clock again (the screen is on).
     */
    public void resume() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                updateTime();
                if (mAdded && !mResumed) {
                    IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
                    filter.addAction(Intent.ACTION_TIME_CHANGED);
                    filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
                    getContext().registerReceiver(mTimeReceiver, filter);
                    mResumed = true;
                }
            }
        });
    }

    private void unlock() {
        exit();
        Intent intent = new Intent(ACTION_SCREEN_UNLOCK);
        intent.setPackage(getContext().getPackageName());
        getContext().sendBroadcast(intent);
    }

    private void doPause() {
        if (mResumed) {
            getContext().unregisterReceiver(mTimeReceiver);
            mResumed = false;
        }
    }

    private void updateTime() {
        Date now = new Date();
        mTextTime.setText(DateFormat.getTimeFormat(getContext()).format(now) + "\n"
                + DateFormat.getLongDateFormat(getContext()).format(now));
    }

    private WindowManager getWindowManager() {
        return (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    }

    private void runOnMain(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mMainHandler.post(task);
        }
    }
}
