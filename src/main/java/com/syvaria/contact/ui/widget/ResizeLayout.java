/*
 * Reports the soft keyboard opening or closing by watching this layout's own height. The first
 * sizing records a baseline height. Each later resize counts as open when the new height is below
 * that baseline and as closed otherwise. The report reaches the registered listeners on the main
 * thread after a 200 ms delay, which any newer report cancels.
 */
package com.syvaria.contact.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class ResizeLayout extends RelativeLayout {
    
    private static final String TAG = "ResizeLayout";
    
    /**
     * Baseline height, set by the first size change that has no previous height and not updated
     * afterwards.
     */
    private int mHeight = 0;
    private List<IInputKeyboardListener> mInputKeyboardListeners = new ArrayList<ResizeLayout.IInputKeyboardListener>();
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private NotifyInputChangeRun mNotifyInputChangeRun ;

    public ResizeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public void addInputKeyboardListener(IInputKeyboardListener inputKeyboardListener){
        // Synchronised on the list itself, the same lock the delivery runnable holds while
        // iterating; null listeners are ignored, and the class offers no way to remove a listener.
        synchronized (mInputKeyboardListeners) {
            if(inputKeyboardListener != null){
                mInputKeyboardListeners.add(inputKeyboardListener);
            }
        }
    }
    
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.d(TAG, String.format("w=%d, h=%d, ow=%d, oh=%d", w, h, oldw, oldh));
        checkInput(w, h, oldw, oldh);
    }
    
    private void checkInput(int w, int h, int oldw, int oldh){
        if (oldh <= 0) {
            mHeight = h;
        } else {
            Log.d(TAG, "mHeight=" + mHeight);
            if (h < mHeight) {// 输入法打开
                // The delta h - oldh is passed unchanged, so it is negative for an open: shrinking
                // from 1800 to 1000 reports -800, and growing back reports 800 to onClosed.
                onOpened(h - oldh);
            } else {// 输入法关闭
                onClosed(h - oldh);
            }
        }
    }
    
    private void onOpened(int i){
        notifyInputListener(true, i);
    }

    private void onClosed(int i) {
        notifyInputListener(false, i);
    }
    
    private void notifyInputListener(boolean isOpen, int height){
        Log.d(TAG, "notify input" + (isOpen? "open" : "close"));
        // Only the last change within 200 ms reaches the listeners, carrying that change's own
        // delta rather than a sum of the deltas.
        if(null != mNotifyInputChangeRun){
            mHandler.removeCallbacks(mNotifyInputChangeRun);
        }
        mNotifyInputChangeRun = new NotifyInputChangeRun(isOpen, height); 
        mHandler.postDelayed(mNotifyInputChangeRun, 200);
    }
    
    public interface IInputKeyboardListener{
        void onOpened(int changeHeight);
        void onClosed(int changeHeight);
    }
    
    private final class NotifyInputChangeRun implements Runnable{

        private final boolean isOpen;
        private final int height;
        private NotifyInputChangeRun(boolean isOpen, int height) {
            this.isOpen = isOpen;
            this.height = height;
        }
        @Override
        public void run() {
            synchronized (mInputKeyboardListeners) {
                for (IInputKeyboardListener listener : mInputKeyboardListeners) {
                    if(isOpen){
                        listener.onOpened(height);
                    }else{
                        listener.onClosed(height);
                    }
                }
            }
        }
    }

}
