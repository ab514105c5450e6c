/*
 * Previews a camera picture so the user can accept or reject it. The path arrives as
 * extra_image_uri and is decoded for display. Accepting returns the same value to the caller.
 */
package com.syvaria.contact.ui.camera;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.syvaria.common.ui.base.BaseActivity;
import com.syvaria.common.util.BitmapUtil;
import com.syvaria.family.R;

/**
 * Shows the camera picture of extra_image_uri (CameraUtil.goPreviewImageFromCamera); OK hands the
 * same extra_image_uri back, cancel or back gives RESULT_CANCELED.
 */
public class PreviewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_camera_preview);

        final String imageUri = getIntent().getStringExtra("extra_image_uri");
        ((ImageView) findViewById(R.id.iv_image)).setImageBitmap(BitmapUtil.getBitmapByLocalPath(imageUri));
        // Set before any button is pressed, so back, cancel or any other finish without OK reports
        // RESULT_CANCELED.
        setResult(RESULT_CANCELED);

        findViewById(R.id.layout_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result carries back the path this screen received, unchanged.
                setResult(RESULT_OK, new Intent().putExtra("extra_image_uri", imageUri));
                finish();
            }
        });
        findViewById(R.id.layout_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
