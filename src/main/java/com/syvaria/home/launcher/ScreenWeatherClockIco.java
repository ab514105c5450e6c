package com.syvaria.home.launcher;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.syvaria.family.R;
import com.syvaria.home.biz.model.ItemInfo;
import com.syvaria.home.biz.model.WeatherGadgetInfo;
import com.syvaria.home.biz.model.WeatherInfo;
import com.syvaria.home.foundation.WeatherAdapter;

/**
 * The weather clock gadget (gadget id 1): the time and date keep themselves current; the weather
 * line shows the last WeatherInfo the model handed over, or a hint while there is none. It asks the
 * weather app for the weather when it is bound to the screen and when the screen comes back.
 */
public class ScreenWeatherClockIco extends ScreenGadgetIco {

    private TextView mWeather;

    public ScreenWeatherClockIco(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        mWeather = (TextView) findViewById(R.id.text_hint);
    }

    @Override
    public void updateInfo(ItemInfo info) {
        super.updateInfo(info);
        WeatherInfo weather = info instanceof WeatherGadgetInfo ? ((WeatherGadgetInfo) info).getWeatherInfo() : null;
        if (weather == null) {
            mWeather.setText(R.string.launcher_weather_empty_hint);
        } else {
            mWeather.setText(weather.city + " " + weather.realWeather + " " + weather.realTemp
                    + getResources().getString(R.string.launcher_weather_temp_char));
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        WeatherAdapter.getInstance().sendBroadcast(getContext());
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
        WeatherAdapter.getInstance().sendBroadcast(getContext());
    }
}
