package com.syvaria.home.biz.model;

/**
 * The weather app's latest reply, as the weather clock shows it.
 */
public class WeatherInfo {
	public String realTemp;
	public String realWeather;
	public String tempStamp;
	public String city;
	public int bgId;
	/** When the reply arrived, in milliseconds. */
	public long updateDate;

	@Override
	public String toString() {
		return "WeatherInfo(" + city + " " + realTemp + " " + realWeather + ")";
	}
}
