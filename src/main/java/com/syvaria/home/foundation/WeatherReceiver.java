package com.syvaria.home.foundation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Takes the weather app's reply to WeatherAdapter's request and hands it on to the weather clock. */
public class WeatherReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (WeatherAdapter.ACTION_WEATHER_INFO.equals(intent.getAction())) {
            WeatherAdapter.getInstance().onChanged(context, intent);
        }
    }
}
