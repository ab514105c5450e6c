/*
 * Detects a burst of device movement followed by a settling period in accelerometer readings, then
 * runs a callback. onSensorChanged posts every event to a private HandlerThread, so onChange and
 * reset change the last-sample fields on that one thread. The callback is posted to the Handler
 * built in the constructor. start registers the listener and recreates the thread if stop had quit
 * it. stop unregisters the listener and quits the thread.
 */
package com.syvaria.common.foundation;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;

public class AcceSensor implements SensorEventListener {

    /**
     * Presets for limitSpeed, which onChange compares against its scaled rate of change.
     */
    public static final int LIMIT_SPEED_SHAKE = 5000;
    public static final int LIMIT_SPEED_AUTO_FOCUS = 200;
    private Runnable onDetected;

    private HandlerThread ht;
    private Context mContext;

    private Handler mHandler;
    private SensorManager sensorManager;
    private Sensor sensorAcce;

    private Handler h;
    private boolean hasExceed = false;
    private long lastTime;
    private float lastX;
    private float lastY;
    private float lastZ;
    private int stoppingCheckCount = 0;
    private int limitSpeed;

    private static final int LIMIT_COUNT = 10;

    public AcceSensor(Context mContext, int limitSpeed, Runnable onDetected) {
        this.mContext = mContext;
        this.limitSpeed = limitSpeed;
        this.onDetected = onDetected;

        // Handler() binds to the constructing thread's looper, so the constructor must run on a
        // looper thread, and onDetected later runs on that thread.
        this.mHandler = new Handler();

        ht = new HandlerThread("acce-sensor-thread");
        ht.start();
        this.h = new Handler(ht.getLooper());

        initSensor();
    }

    private void initSensor() {
        sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        sensorAcce = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    public void start() {
        if (ht == null) {
            ht = new HandlerThread("acce-sensor-thread");
            ht.start();
            this.h = new Handler(ht.getLooper());
        }
        sensorManager.registerListener(this, sensorAcce, SensorManager.SENSOR_DELAY_UI);
    }

    public void stop() {
        sensorManager.unregisterListener(this);
        if (ht != null) {
            ht.quit();
            ht = null;
        }
    }

    public void reset() {
        h.post(new Runnable() {
            public void run() {
                hasExceed = false;
                stoppingCheckCount = 0;
                lastTime = 0;
                lastX = lastY = lastZ = 0;
            }
        });
    }

    /**
     * The first sample after construction or reset only records a baseline. A sample under 50 ms
     * after the last processed one is dropped and leaves the baseline unchanged.
     */
    private void onChange(SensorEvent event) {
        if (lastTime == 0) {
            lastTime = System.currentTimeMillis();
            lastX = event.values[0];
            lastY = event.values[1];
            lastZ = event.values[2];
            return;
        }

        final long curTime = System.currentTimeMillis();
        final long t = curTime - lastTime;
        if (t < 50)
            return;

        lastTime = curTime;

        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        // Worked example: the axis sum goes from 9.8 to 12.8 over t = 100 ms, so v = 3 and r = 3 /
        // 100 * 10000 = 300. That exceeds LIMIT_SPEED_AUTO_FOCUS (200) but not LIMIT_SPEED_SHAKE
        // (5000).
        float v = Math.abs(x + y + z - lastX - lastY - lastZ);
        float r = (v / t) * 10000;
        boolean exceed = false;
        if (r > limitSpeed) {
            hasExceed = true;
            exceed = true;
            stoppingCheckCount = 0;
        }

        // After a movement above the limit, wait for LIMIT_COUNT calm samples before reporting
        if (hasExceed) {
            // An over-limit sample sets the count to 0 without incrementing it. The next ten calm
            // samples raise it to 10, and the eleventh calm sample fires. Any over-limit sample in
            // between restarts the count.
            if (stoppingCheckCount >= LIMIT_COUNT) {
                if (onDetected != null) {
                    mHandler.post(new Runnable() {
                        public void run() {
                            onDetected.run();
                        }
                    });
                }
                // This runs on h's thread, so the posted reset only executes after this onChange
                // returns. The baseline written below is then cleared, and the next sample starts
                // afresh.
                reset();
            } else {
                if (!exceed) {
                    stoppingCheckCount++;
                }
            }
        }

        lastX = x;
        lastY = y;
        lastZ = z;
    }

    public void onSensorChanged(final SensorEvent event) {
        h.post(new Runnable() {
            public void run() {
                onChange(event);
            }
        });
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

}
