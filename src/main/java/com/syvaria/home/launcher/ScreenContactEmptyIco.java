/*
 * An empty contact slot. A tap starts the contact selection guide activity of this same package in
 * a new task, with an extra set to true that marks the start as coming from home. updateInfo keeps
 * the contact info as the tag and hides the name text.
 */
package com.syvaria.home.launcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;

import com.syvaria.family.R;
import com.syvaria.home.biz.model.ItemInfo;
import com.syvaria.home.biz.model.LauncherContactInfo;

/**
 * An empty slot of the contact screen. A tap opens the guide that creates or picks a contact for
 * the home screen.
 */
public class ScreenContactEmptyIco extends ScreenContactIco {

    private static final String EXTRA_FROM_HOME = "extra_from_home";

    public ScreenContactEmptyIco(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(getContext().getPackageName(),
                        "com.syvaria.contact.ui.ContactSelectionGuideActivity"));
                intent.putExtra(EXTRA_FROM_HOME, true);
                // setFlags replaces all flags, so the intent carries only the new-task flag.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    // Exceptions are printed and swallowed, so a failed start leaves the tap with
                    // no effect.
                    startActivity(getContext(), intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void updateInfo(ItemInfo info) {
        if (info instanceof LauncherContactInfo) {
            setTag(info);
            // INVISIBLE rather than GONE keeps the space the name takes in the layout.
            findViewById(R.id.text_contact_name).setVisibility(View.INVISIBLE);
        }
    }
}
