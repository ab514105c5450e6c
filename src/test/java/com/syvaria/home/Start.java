package com.syvaria.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * The start command (see README, "Start"): runs the program as Android would, under Robolectric.
 * The manifest's application starts first, then the activity that the manifest resolves for
 * MAIN/HOME; an activity that finishes and starts another hands over to it, as on a device. The
 * screen is saved as a PNG; when the home screen handed over to a first-run page, that page is
 * saved too and Home is pressed, so the last PNG is the home screen. Not a test: surefire's default includes don't match
 * its name, so it runs only with -Dtest=Start. System properties:
 * <ul>
 * <li>start.activity: a class name to start instead (of this package, or fully qualified);</li>
 * <li>start.action: an intent action to resolve instead of MAIN/HOME;</li>
 * <li>start.extras: extras as name=value pairs split by ';' (a whole number is an int, with a
 * trailing L a long; true and false are booleans; anything else a string);</li>
 * <li>start.process: the process to start in, e.g. ":msgcenter" (default: the package's);</li>
 * <li>start.wait: milliseconds to let the program settle (default 3000);</li>
 * <li>start.out: the folder of the PNG (default target).</li>
 * </ul>
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        boolean home = System.getProperty("start.activity", "").isEmpty()
                && System.getProperty("start.action", "").isEmpty();
        if (home && !System.getProperty("start.process", "").isEmpty()) {
            // Another process has no home screen: its application's start is the whole run.
            settle(Long.getLong("start.wait", 3000L));
            System.out.println("Started process " + System.getProperty("start.process"));
            return;
        }
        Intent intent = buildIntent(packageName);
        Activity activity = follow(launch(intent));
        if (home && !activity.getComponentName().equals(resolve(intent).getComponent())) {
            // A first start hands over to a first-run page (the welcome); the Home key then
            // brings the home screen, as it does on a device.
            save(activity);
            activity = follow(launch(buildIntent(packageName)));
        }
        save(activity);
    }

    /** Starts the activity that the intent names or resolves to, and lets it settle. */
    private static Activity launch(Intent intent) throws Exception {
        Intent resolved = resolve(intent);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> activityClass =
                (Class<? extends Activity>) Class.forName(resolved.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(activityClass, resolved).setup().get();
        settle(Long.getLong("start.wait", 3000L));
        System.out.println("Started " + resolved.getComponent().flattenToShortString() + " in process "
                + processName(resolved.getComponent().getPackageName()));
        return activity;
    }

    /** While an activity finishes and hands over to the one it started, starts that one. */
    private static Activity follow(Activity activity) throws Exception {
        for (int i = 0; i < 5 && activity.isFinishing(); i++) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) {
                break;
            }
            activity = launch(next);
        }
        return activity;
    }

    private static Intent resolve(Intent intent) {
        Intent resolved = new Intent(intent);
        if (resolved.getComponent() == null) {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                    .resolveActivity(resolved, 0);
            if (info == null) {
                throw new IllegalStateException("no activity resolves " + intent);
            }
            resolved.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
        }
        return resolved;
    }

    /** Draws the activity's window into target/start-<activity>.png. */
    private static void save(Activity activity) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File(System.getProperty("start.out", "target"),
                "start-" + activity.getClass().getSimpleName() + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screen of " + activity.getClass().getSimpleName() + " saved to " + out.getPath());
    }

    private static Intent buildIntent(String packageName) {
        String activity = System.getProperty("start.activity", "");
        String action = System.getProperty("start.action", "");
        Intent intent;
        if (!activity.isEmpty()) {
            intent = new Intent(action.isEmpty() ? Intent.ACTION_MAIN : action);
            String className = activity.startsWith(".") ? packageName + activity
                    : activity.contains(".") ? activity : "com.syvaria.home.launcher." + activity;
            intent.setComponent(new ComponentName(packageName, className));
        } else if (!action.isEmpty()) {
            intent = new Intent(action);
        } else {
            intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
        }
        for (String pair : System.getProperty("start.extras", "").split(";")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String name = pair.substring(0, eq).trim();
            String value = pair.substring(eq + 1).trim();
            if (value.matches("-?\\d+")) {
                intent.putExtra(name, Integer.parseInt(value));
            } else if (value.matches("-?\\d+L")) {
                intent.putExtra(name, Long.parseLong(value.substring(0, value.length() - 1)));
            } else if (value.equals("true") || value.equals("false")) {
                intent.putExtra(name, Boolean.parseBoolean(value));
            } else {
                intent.putExtra(name, value);
            }
        }
        return intent;
    }

    /** Runs the main looper while the program's worker threads finish their start work. */
    private static void settle(long millis) throws InterruptedException {
        long end = SystemClock.uptimeMillis() + millis;
        while (SystemClock.uptimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String processName(String packageName) {
        ActivityManager am = RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class);
        for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
            if (info.pid == android.os.Process.myPid()) {
                return info.processName;
            }
        }
        return packageName;
    }

    /**
     * Before the application starts, names this process after start.process, so that the
     * application's start code for that process runs. Without the property it does nothing.
     */
    public static class ProcessName implements TestEnvironmentLifecyclePlugin {
        @Override
        public void onSetupApplicationState() {
            String process = System.getProperty("start.process", "");
            if (process.isEmpty()) {
                return;
            }
            String packageName = "com.syvaria.family.miui";
            ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(
                    process.startsWith(":") ? packageName + process : process,
                    android.os.Process.myPid(), new String[]{packageName});
            try {
                Field field = ShadowActivityManager.class.getDeclaredField("processes");
                field.setAccessible(true);
                @SuppressWarnings("unchecked")
                List<ActivityManager.RunningAppProcessInfo> processes =
                        (List<ActivityManager.RunningAppProcessInfo>) field.get(null);
                processes.add(0, info);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
