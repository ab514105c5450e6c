package com.syvaria.component.widget;

import android.content.Context;

import com.syvaria.contact.ui.widget.MenuDialog;

/**
 * The menu dialog under the name that the list screens use.
 */
public class SyvariaMenuDialog extends MenuDialog {
    public SyvariaMenuDialog(Context context) {
        super(context);
    }
}
