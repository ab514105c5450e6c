/*
 * Asks the weather app for data by starting its service and broadcasting a request, then turns
 * each reply into a WeatherInfo that is handed to LauncherModel. mFailedTime holds the time of the
 * first empty reply in a run of failures. sendBroadcast uses it to send requests at most once
 * every ten minutes after a failure, and a valid reply resets it to 0.
 */
package com.syvaria.home.foundation;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.syvaria.home.biz.LauncherModel;
import com.syvaria.home.biz.model.WeatherInfo;
import com.syvaria.library.log.JLogger;
import com.syvaria.library.tools.PlatformProxy;

import java.util.Calendar;

public class WeatherAdapter {

    private static final JLogger logger = JLogger.getLogger("WeatherAdapter");

    /**
     * Lazily creates the single instance under sInstanceLocker.
     */
    public static WeatherAdapter getInstance() {
        if (sInstance == null) {
            synchronized (sInstanceLocker) {
                if (sInstance == null) {
                    sInstance = new WeatherAdapter();
                }
            }
        }
        return sInstance;
    }

    private static final String ACTION_GET_WEATHER_INFO = "com.syvaria.action.GET_WEATHER_INFO";
    /** The weather app's reply to ACTION_GET_WEATHER_INFO, with the extras below; WeatherReceiver takes it. */
    public static final String ACTION_WEATHER_INFO = "com.syvaria.action.WEATHER_INFO";
    private static final String EXTRA_CALLER_PACKAGE = "extra_package";

    /**
     * Extra keys read from the reply intent in onChanged.
     */
    private static final String WEATHER_BD_ACTION_REAL_TEMP = "realTemp";
    private static final String WEATHER_BD_ACTION_REAL_WEATHER = "realWeather";
    private static final String WEATHER_BD_ACTION_TEMP = "tempStamp";
    private static final String WEATHER_BD_ACTION_CITY_NAME = "cityName";
    private static final String WEATHER_BD_ACTION_BG_ID = "bgId";

    private WeatherAdapter() {

    }

    private static WeatherAdapter sInstance;
    private static final Object sInstanceLocker = new Object();
    /**
     * A value of 0 means no failure is pending; otherwise it is the time in milliseconds of the
     * first empty reply in the current run of failures.
     */
    private long mFailedTime;
    private static final int FAILED_DELAY_TIME = 10 * 60 * 1000; // 10分钟

    public void onChanged(Context context, Intent intent) {
        logger.debug("onChanged intent=" + intent);
        try {
            WeatherInfo weather = null;
            // A reply is valid only when realTemp is non-empty; the other string fields may still
            // be null, and bgId is -1 when absent.
            if (!TextUtils.isEmpty(intent.getStringExtra(WEATHER_BD_ACTION_REAL_TEMP))) {
                weather = new WeatherInfo();
                weather.realTemp = intent.getStringExtra(WEATHER_BD_ACTION_REAL_TEMP);
                weather.realWeather = intent.getStringExtra(WEATHER_BD_ACTION_REAL_WEATHER);
                weather.tempStamp = intent.getStringExtra(WEATHER_BD_ACTION_TEMP);
                weather.city = intent.getStringExtra(WEATHER_BD_ACTION_CITY_NAME);
                weather.bgId = intent.getIntExtra(WEATHER_BD_ACTION_BG_ID, -1);
                weather.updateDate = Calendar.getInstance().getTimeInMillis();
            }
            if (weather == null) {
                // Only the first failure is recorded, so repeated failures do not push the retry
                // window later. For example, failures at 0 and 5 minutes still allow the next
                // request at 10 minutes.
                if (mFailedTime == 0) {
                    mFailedTime = Calendar.getInstance().getTimeInMillis();
                }
            } else {
                mFailedTime = 0; // reset
            }
            logger.debug("weather=" + weather + " mFailedTime=" + mFailedTime);
            // weather is null after a failed reply, and that null is passed on.
            LauncherModel.getInstance().updateWeatherInfo(weather);
        } catch (Exception e) {
            // Also catches a null intent, since its extras are read first.
            e.printStackTrace();
        }
    }

    public void sendBroadcast(Context context) {
        long curTime = Calendar.getInstance().getTimeInMillis();
        // For example, with mFailedTime 1,000,000 the next request is sent once curTime reaches
        // 1,600,000; the int delay is promoted to long in the sum.
        if (mFailedTime == 0 || (mFailedTime + FAILED_DELAY_TIME <= curTime)) {
            // A failure to start the service is caught, so the request broadcast below is still
            // sent.
            try {
                Intent weatherIntent = new Intent();
                weatherIntent.setAction("com.syvaria.weather.action.STARTWEATHER");
                PlatformProxy.startService(context, weatherIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // 更新天气信息
            Intent intent = new Intent();
            intent.setAction(ACTION_GET_WEATHER_INFO);
            // Carries this app's package name as extra_package.
            intent.putExtra(EXTRA_CALLER_PACKAGE, context.getPackageName());
            context.sendBroadcast(intent);
        }
    }

}
