/*
 * Reads the weatherbit current-conditions answer and classifies its numeric condition codes.
 * parseWeather fills a Weather from the first data entry. The classifying methods each test fixed
 * code ranges on their own, so one code can fall into several groups, such as 610 into both rain
 * and snow. A code outside every range, like 800, falls into none.
 */
package de.mimebex.wallpaper;

import android.util.Log;

import org.json.JSONObject;

public class WeatherBitProvider extends WeatherProvider {

	@Override
	public Weather parseWeather(String resp) {
		try
		{
			// A missing key, a non-numeric value, bad JSON or an empty data array all throw inside
			// this block. The catch then logs at error level and returns null, which WeatherTask
			// reports as a provider failure.
			Weather weather = new Weather();
			// Only the first entry of the data array is used.
			JSONObject data = new JSONObject(resp).getJSONArray("data").getJSONObject(0);
			weather.city = data.getString("city_name");
			JSONObject jWeather = data.getJSONObject("weather");
			weather.id    = jWeather.getInt("code");
			weather.descr = jWeather.getString("description");
			// The API reports degrees Celsius by default.
			weather.temp = (float) data.getDouble("temp");
			return weather;
		}
		catch(Exception f)
		{
			Log.e("TWP","wbit: error parsing json weather response: "+f.getMessage());
			return null;
		}
	}

	@Override
	public String getCurrentRequestURL() {
		// The ${lat} and ${lon} tokens must be replaced with coordinates before this URL is
		// requested.
		return "https://api.weatherbit.io/v2.0/current?lat=${lat}&lon=${lon}&key=YOUR_WEATHERBIT_KEY";
	}

	@Override
	public String getName() {
		return "wbit";
	}

	@Override
	public boolean isCloudCover(int id) {
		// 804 is true, while 800 to 803 are false. Otherwise true for thunderstorm, drizzle, rain,
		// snow (200-699) and 900, unknown precipitation.
		return id==804 || (id>=200 && id<=699) || id==900;
	}

	/**
	 * The ternary chain is checked in order. 741 matches neither a cloud code nor precipitation,
	 * so it falls through to 0. 601 lies in 200-699 and gives 3.
	 */
	@Override
	public int getCloudSize(int id) {
		// 804 gives 3, 803 gives 2, 801 and 802 give 1, 800 gives 0; precipitation gives 3.
		return (id==804 ? 3 : (id==803 ? 2 : ((id==801 || id==802) ? 1 : (((id>=200 && id<=699) || id==900) ? 3 : 0))));
	}

	@Override
	public boolean isRain(int id) {
		/*
		 * 200-202, 230-232	thunderstorm with rain or drizzle
		 * 300-399			drizzle
		 * 500-599			rain
		 * 610				mix of snow and rain
		 * 900				unknown precipitation
		 */
		return (id >= 200 && id <= 202) || (id >= 230 && id <= 232) || (id >= 300 && id <= 599) || id == 610 || id == 900;
	}

	@Override
	public boolean isBlitz(int id) {
		// The whole 2xx thunderstorm group counts.
		return id >= 200 && id <= 299;
	}

	@Override
	public boolean isSnow(int id) {
		// All snow incl. 610 (snow and rain) and 611-612 (sleet).
		return id >= 600 && id <= 699;
	}

	@Override
	public boolean isHagel(int id) {
		// 233 thunderstorm with hail, 611-612 sleet
		return id == 233 || id == 611 || id == 612;
	}

	@Override
	public boolean isNebel(int id) {
		// 7xx: mist, smoke, haze, dust and fog
		return id >= 700 && id <= 799;
	}

}
