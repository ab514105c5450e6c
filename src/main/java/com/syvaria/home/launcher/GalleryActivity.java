/*
 * With the gallery build flag on, runs only onCreateAtBase, redirects to this package's album
 * activity and finishes at once; with it off, creates through the parent onCreate.
 */
package com.syvaria.home.launcher;

import android.content.ComponentName;
import android.os.Bundle;

import com.syvaria.home.BuildInfo;

public class GalleryActivity extends AppSubBaseActivity {
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		if ( BuildInfo.ENABLE_SYVARIA_GALLERY )
		{
	        onCreateAtBase(savedInstanceState);
	        
	        redirect(new ComponentName(getPackageName(), "com.syvaria.gallery.ui.AlbumActivity"));
	        
	        finish();
		}
		else
		{
			super.onCreate(savedInstanceState);
		}
    }
}
