/*
 * Checks BitmapUtil's helpers with native graphics, so pixels are really encoded, decoded and
 * drawn. It covers a round trip through bytes, loading a file halved until it fits a width, and a
 * box blur of a scaled-down copy.
 */
package com.syvaria.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // A shortcut icon is stored as bytes in the launcher database and read back from them.
    @Test
    public void iconSurvivesBytesRoundTrip() {
        // A transparent background with one red pixel would expose both a lost alpha channel and a
        // shifted pixel.
        Bitmap icon = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.TRANSPARENT);
        icon.setPixel(1, 2, Color.RED);

        Bitmap back = BitmapUtil.getBitmapByBytes(BitmapUtil.bitmapToBytes(icon, false));

        assertEquals(4, back.getWidth());
        assertEquals(3, back.getHeight());
        assertEquals(Color.RED, back.getPixel(1, 2));
        assertEquals(Color.TRANSPARENT, back.getPixel(0, 0));
    }

    @Test
    public void localPhotoIsHalvedUntilItFitsTheWidth() throws Exception {
        File file = tmp.newFile("photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A width of 400 checked against 150 halves to 200 and then to 100, the first width at or
        // below 150. Against 400 the photo already fits and loads at full size.
        assertEquals(100, BitmapUtil.getBitmapInLocale(file.getPath(), 150).getWidth());
        assertEquals(400, BitmapUtil.getBitmapInLocale(file.getPath(), 400).getWidth());
    }

    // The uninstall screen blurs a quarter-width copy of the wallpaper.
    @Test
    public void blurMixesAcrossTheEdgeAndKeepsSize() {
        Bitmap src = Bitmap.createBitmap(40, 10, Bitmap.Config.ARGB_8888);
        src.eraseColor(Color.BLACK);
        for (int x = 20; x < 40; x++) {
            for (int y = 0; y < 10; y++) {
                src.setPixel(x, y, Color.WHITE);
            }
        }
        // Scaling 40x10 to width 20 keeps the 4:1 ratio, so the height is 5.
        Bitmap small = BitmapUtil.convertToWidth(src, 20);
        assertEquals(5, small.getHeight());

        // BoxBlurFilter returns a Drawable, here a BitmapDrawable whose bitmap is read back.
        Bitmap out = ((BitmapDrawable) BitmapUtil.BoxBlurFilter(small, 2f, 2f, 2)).getBitmap();

        assertEquals(20, out.getWidth());
        assertEquals(5, out.getHeight());
        // At column 10, where black meets white, the blur must mix the two: red lies strictly
        // between 40 and 215, so neither pure colour is left.
        int edge = Color.red(out.getPixel(10, 2));
        assertTrue("edge " + edge, edge > 40 && edge < 215);
        // Columns 0 and 19 lie outside the blur's reach from the edge, so they keep their colours.
        assertEquals(Color.BLACK, out.getPixel(0, 2));
        assertEquals(Color.WHITE, out.getPixel(19, 2));
        // The source bitmap keeps its pixels after scaling and blurring.
        assertEquals(Color.WHITE, src.getPixel(39, 9));
    }
}
