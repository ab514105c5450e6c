/*
 * Adds one view of the caller's own to the confirm dialog. The Builder creates its dialog up front
 * and forwards title, content and buttons to the parent builder while returning itself for
 * chaining. It stores the child view straight on that dialog, and show places the view in the
 * content area.
 */
package com.syvaria.common.ui.base;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.syvaria.common.v3.widget.SyvariaConfirmDialog;
import com.syvaria.family.R;

/**
 * The confirm dialog, with a view of the caller's own (setChildView) shown below the content text.
 */
public class SyvariaAlertDialog extends SyvariaConfirmDialog {

    public static class Builder extends SyvariaConfirmDialog.Builder {
        private final SyvariaAlertDialog mAlertDialog;

        public Builder(Context context) {
            this(new SyvariaAlertDialog(context));
        }

        /**
         * The same dialog is handed to the parent builder and kept here, so the parent's setters
         * and setChildView act on one object.
         */
        private Builder(SyvariaAlertDialog dialog) {
            super(dialog);
            mAlertDialog = dialog;
        }

        @Override
        public Builder setTitle(String title) {
            super.setTitle(title);
            return this;
        }

        @Override
        public Builder setContent(String content) {
            super.setContent(content);
            return this;
        }

        @Override
        public Builder setButtonOK(String btnText, IDialogClickListener clickListener) {
            super.setButtonOK(btnText, clickListener);
            return this;
        }

        @Override
        public Builder setButtonCancel(String btnText, IDialogClickListener clickListener) {
            super.setButtonCancel(btnText, clickListener);
            return this;
        }

        public Builder setChildView(View view) {
            mAlertDialog.mChildView = view;
            return this;
        }

        @Override
        public SyvariaAlertDialog create() {
            // Returns the instance made in the constructor, so calling create twice gives the same
            // dialog.
            return mAlertDialog;
        }
    }

    private View mChildView = null;

    protected SyvariaAlertDialog(Context context) {
        super(context);
    }

    /**
     * Each show inflates a fresh layout, so the child view moves into the new content area.
     */
    @Override
    public void show() {
        // super.show runs first so that findViewById finds the content container of the freshly
        // shown layout.
        super.show();
        if (mChildView != null) {
            // A view can have only one parent, and addView throws if the view is still attached to
            // the previous layout.
            if (mChildView.getParent() instanceof ViewGroup) {
                ((ViewGroup) mChildView.getParent()).removeView(mChildView);
            }
            ViewGroup content = (ViewGroup) findViewById(R.id.layout_content_view);
            content.addView(mChildView);
            content.setVisibility(View.VISIBLE);
        }
    }
}
