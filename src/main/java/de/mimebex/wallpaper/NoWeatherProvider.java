/*
 * Placeholder provider used when no weather service is chosen: it names no request address,
 * returns one fixed empty Weather and reports no weather condition for any id.
 */
package de.mimebex.wallpaper;

public class NoWeatherProvider extends WeatherProvider {

	/**
	 * Built by the instance initializer, which runs before any constructor body; parseWeather
	 * ignores resp and returns this same object every time, so any change a caller makes to it
	 * shows in later results.
	 */
	private Weather keinWetter; 

	// an instance initializer
	{
		keinWetter = new Weather();
		keinWetter.descr   = "";
		keinWetter.id   = -1;
		keinWetter.city	= "";
		keinWetter.temp = 0f;
	}

	@Override
	public String getName() {
		return "NO WEATHER";
	}

	@Override
	public String getCurrentRequestURL() {
		return null;
	}

	@Override
	public Weather parseWeather(String resp) {
		//returns a Weather with temperature 0 and no description	   
	    return keinWetter;
	}
	

	public boolean isCloudCover(int id) {
		return false;
	}

	public int getCloudSize(int id) {
		return 0;
	}

	public boolean isRain(int id) {
		return false;
	}

	public boolean isBlitz(int id) {
		return false;
	}

	public boolean isSnow(int id) {
		return false;
	}

	public boolean isHagel(int id) {
		return false;
	}

	public boolean isNebel(int id) {
		return false;
	}
}
