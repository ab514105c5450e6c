/*
 * Loads a font from the app assets on first request, caches it in a static field and applies it to
 * TextViews. Both getters load the same asset but into separate caches. A failed load leaves the
 * cache null, so later calls try again and the setters leave the view unchanged.
 */
package com.syvaria.common.util;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

public class FontUtil {
    private static Typeface sNumberTypeface;
    private static Typeface sLetterTypeface;

    public static Typeface getNumberTypeface(Context context) {
        // The check and load are not synchronized, so concurrent first calls may each load the
        // font.
        if (sNumberTypeface == null) {
            try {
                Typeface typeFace = Typeface.createFromAsset(context.getAssets(),
                        "fonts/GOTHIC.TTF");
                sNumberTypeface = typeFace;
            } catch (Exception e) {
            }
        }
        return sNumberTypeface;
    }

    public static Typeface getLetterTypeface(Context context) {
        if (sLetterTypeface == null) {
            try {
                Typeface typeFace = Typeface.createFromAsset(context.getAssets(),
                        "fonts/GOTHIC.TTF");
                sLetterTypeface = typeFace;
            } catch (Exception e) {
            }
        }
        return sLetterTypeface;
    }

    public static void setNumberTypeface(Context context, TextView textView) {
        Typeface typeFace = getNumberTypeface(context);
        // A null typeface leaves the view's current font in place.
        if (typeFace != null) {
            textView.setTypeface(typeFace);
        }
    }

    public static void setLetterTypeface(Context context, TextView textView) {
        Typeface typeFace = getLetterTypeface(context);
        if (typeFace != null) {
            textView.setTypeface(typeFace);
        }
    }
}
