/*
 * Drives the photo picker through its album path, with both child screens replaced by results that
 * Robolectric feeds back. The pick intent makes the activity ask for an image with GET_CONTENT,
 * and the chosen URI is passed on to the crop screen. The crop's two paths then come back in the
 * activity's own result under other extra names.
 */
package com.syvaria.contact.ui.camera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PhotoCameraActivityTest {

    @Test
    public void anAlbumPictureGoesThroughTheCropAndBothPathsComeBack() {
        Intent pick = new Intent("com.syvaria.home.camera.PICK_PHOTO")
                .setClassName("com.syvaria.family.miui", PhotoCameraActivity.class.getName())
                .putExtra("extra_photo_path", "/sdcard/photos/")
                .putExtra("extra_photo_req_type", 2);
        PhotoCameraActivity activity = Robolectric.buildActivity(PhotoCameraActivity.class, pick).setup().get();

        ShadowActivity.IntentForResult album = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, album.intent.getAction());
        assertEquals("image/*", album.intent.getType());
        // receiveResult delivers this to the activity as if the album had returned the picture.
        shadowOf(activity).receiveResult(album.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("file:///sdcard/DCIM/photo.jpg")));

        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CropImageActivity2.class.getName(), crop.intent.getComponent().getClassName());
        // The URI is passed on as its string, file scheme included, not turned into a path.
        assertEquals("file:///sdcard/DCIM/photo.jpg", crop.intent.getStringExtra("extra_image_uri"));
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent()
                .putExtra("extra_source_image_path", "/sdcard/crop/photo_src_img.dat")
                .putExtra("extra_compounded_image_path", "/sdcard/crop/photo_crop_img.dat"));

        // The crop's extra_source and extra_compounded paths are renamed to result_extra_src_path
        // and result_extra_crop_path in this result.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("/sdcard/crop/photo_src_img.dat", shadowOf(activity).getResultIntent().getStringExtra("result_extra_src_path"));
        assertEquals("/sdcard/crop/photo_crop_img.dat", shadowOf(activity).getResultIntent().getStringExtra("result_extra_crop_path"));
    }
}
