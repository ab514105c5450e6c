package android.app.wallpaper;

/**
 * Test-only stand-in for a framework class of API 36. Robolectric 4.18.1's WallpaperManager shadow
 * names it in a method signature, so loading the shadow on SDK 35 (whose android-all lacks it)
 * fails with NoClassDefFoundError as soon as the program calls WallpaperManager.getInstance
 * (DragLayer does). Nothing calls it on SDK 35.
 */
public final class WallpaperDescription {
}
