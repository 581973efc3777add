package de.mimebex.wallpaper;

/**
 * Not all provider services support forecasts...
 */
public interface Forecaster {
	
	/**
	 * Where do we get the forecast from
	 */
	public String getForecastUrl();
	
	/**
	 * How do we parse the forecast response from url
	 */
	public Weather parseForecast(String resp, int hoursAhead);
	
}
