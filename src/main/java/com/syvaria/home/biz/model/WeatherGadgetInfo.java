/*
 * Pairs a gadget tile built from a pad id with a WeatherInfo that is only exposed for reading.
 */
package com.syvaria.home.biz.model;

public class WeatherGadgetInfo extends LauncherGadgetInfo {
	
	private WeatherInfo mWeatherInfo;
	
	public WeatherGadgetInfo(int padId, WeatherInfo info) {
		super(padId);
		mWeatherInfo = info;
	}
	
	public WeatherInfo getWeatherInfo() {
		return mWeatherInfo;
	}

}
