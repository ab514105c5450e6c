/*
 * Checks that the crop screen, opened on a JPEG it must read from the cache folder, saves both a
 * cut and the source picture when OK is pressed, and returns both file paths with RESULT_OK. The
 * test writes the picture, starts the activity with the crop extras, and waits on the main looper
 * until the image is shown. It then clicks OK, waits for the activity to finish, and decodes the
 * two files named in the result intent.
 */
package com.syvaria.contact.ui.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.ImageView;

import com.syvaria.family.R;
import com.syvaria.testing.Await;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CropImageActivity2Test {

    @Test
    public void okSavesTheCutAndTheSourcePictureAndHandsBackTheirPaths() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File picture = new File(app.getCacheDir(), "picture.jpg");
        // At 600 by 800 the picture is taller than wide, so a square cut can only come from the
        // frame and not from the picture's own shape.
        Bitmap source = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.BLUE);
        // Try-with-resources closes the stream, so the JPEG is complete on disk before the
        // activity reads it.
        try (FileOutputStream out = new FileOutputStream(picture)) {
            source.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The save path is a folder under the cache dir and ends in a separator.
        Intent intent = new Intent(app, CropImageActivity2.class)
                .putExtra("extra_action", CameraUtil.ACTION_CAMERA)
                .putExtra("extra_image_uri", picture.getPath())
                .putExtra("extra_saved_image_type", CameraUtil.IMAGE_TYPE_JPEG)
                .putExtra("extra_saved_image_quality", 80)
                .putExtra("extra_saved_image_max_width", 1080)
                .putExtra("extra_saved_image_max_height", 1080)
                .putExtra("extra_image_save_path", new File(app.getCacheDir(), "crop").getPath() + "/");
        final CropImageActivity2 activity = Robolectric.buildActivity(CropImageActivity2.class, intent).setup().get();
        // The picture is read on a work thread a second after the screen opens.
        Await.onMainLooper(() -> ((ImageView) activity.findViewById(R.id.iv_image)).getDrawable() != null);

        // OK is clicked only once the picture is shown, so that there is a loaded image to cut.
        activity.findViewById(R.id.layout_ok).performClick();
        // The result is read only after the activity is finishing, since saving need not be done
        // when the click returns.
        Await.onMainLooper(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // decodeFile gives null both for a missing file and for one that is not an image, so the
        // null check covers both cases.
        Bitmap cut = BitmapFactory.decodeFile(result.getStringExtra("extra_compounded_image_path"));
        assertNotNull(cut);
        // The cut is the square frame over the picture.
        assertTrue(cut.getWidth() > 0);
        assertEquals(cut.getWidth(), cut.getHeight());
        assertNotNull(BitmapFactory.decodeFile(result.getStringExtra("extra_source_image_path")));
    }
}
