/*
 * Shows the business name for a phone number. A cached name is set at once. Otherwise the same
 * query task runs on a worker thread and posts its result back to the main thread. The task and
 * its main-thread step read the shared fields mNumber and mAction when they run, so a later
 * setNumber changes what is queried and whether the name is shown.
 */
package com.syvaria.contact.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.syvaria.common.widget.EllipsisTextView;
import com.syvaria.home.SyvariaApplication;
import com.syvaria.home.foundation.SyvariaYellowPageManager;

public class YelloPageTextView extends EllipsisTextView {
    private String mNumber = null;
    private Runnable mAction = null;

    public YelloPageTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    /**
     * A null or empty number is ignored, and the current text, number and action stay as they are.
     * The action runs only after a background lookup that finds a result; a cache hit does not run
     * it.
     */
    public void setNumber(String number, Runnable action) {
        if (!TextUtils.isEmpty(number)) {
            mAction = action;
            mNumber = number;
            SyvariaYellowPageManager.YellowPage cache = SyvariaYellowPageManager.getInstance()
                    .getYellowPageInCache(number);
            if (cache != null) {
                this.setText(cache.name);
            } else {
                // The same runnable is removed and then posted again, so a query not yet started
                // does not run twice. When it runs, it uses the latest mNumber.
                SyvariaApplication.getInstance().removeFromWorkThread(
                        QUERY_YELLOWPAGE_TASK);
                SyvariaApplication.getInstance().runOnWorkThread(
                        QUERY_YELLOWPAGE_TASK);
            }
        }
    }

    private Runnable QUERY_YELLOWPAGE_TASK = new Runnable() {

        @Override
        public void run() {
            // The number is captured when the task starts, so the main-thread step can tell
            // whether setNumber changed it in the meantime.
            final String number = mNumber;
            final SyvariaYellowPageManager.YellowPage result = SyvariaYellowPageManager
                    .getInstance().queryYellowPage(getContext(), number);
            // A null result posts nothing: the text is left unchanged and the action is not run.
            if (result != null) {
                SyvariaApplication.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only show the name if the number was not changed meanwhile
                        if (mNumber.equals(number)) {
                            setText(result.name);
                        }
                        // The action runs even when the name was skipped because the number
                        // changed.
                        if (mAction != null) {
                            mAction.run();
                        }
                    }
                });
            }
        }

    };

}
