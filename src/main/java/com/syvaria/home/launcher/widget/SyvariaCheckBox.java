package com.syvaria.home.launcher.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.syvaria.family.R;

/**
 * On/off switch of the settings screens. A tap flips it; the listener hears every change of the
 * state, whether from a tap or from setChecked, and no call that leaves the state as it was.
 */
public class SyvariaCheckBox extends ImageView {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(View view, boolean isChecked);
    }

    private boolean mChecked = false;
    private OnCheckedChangeListener mListener;

    public SyvariaCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateImage();
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setChecked(!mChecked);
            }
        });
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        if (mChecked == checked) {
            return;
        }
        mChecked = checked;
        updateImage();
        if (mListener != null) {
            mListener.onCheckedChanged(this, checked);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        updateImage();
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mListener = listener;
    }

    private void updateImage() {
        if (isEnabled()) {
            setImageResource(mChecked ? R.drawable.common_checkbox_enable : R.drawable.common_checkbox_disable);
        } else {
            setImageResource(mChecked ? R.drawable.common_checkbox_enable_disable : R.drawable.common_checkbox_disable_disable);
        }
    }
}
