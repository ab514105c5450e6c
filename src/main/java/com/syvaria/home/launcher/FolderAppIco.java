package com.syvaria.home.launcher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * An app in an open folder: drawn like an app tile; a tap starts the app and closes the folder.
 */
public class FolderAppIco extends ScreenAppIco {

    public FolderAppIco(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnClickListener(final OnClickListener listener) {
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
                if (getContext() instanceof Launcher) {
                    ((Launcher) getContext()).removeFoldView(false);
                }
            }
        });
    }
}
