package de.mimebex.wallpaper;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class OpenWeatherProvider extends WeatherProvider implements Forecaster {
	
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd:HH"); 

	@Override
	public Weather parseWeather(String resp) {
		try
		{
			Weather weather = new Weather();
			JSONObject response = new JSONObject(resp);
			
			weather.city = response.getString("name");
			
			// Only the first entry of the weather array is used.
			JSONObject jWeather = response.getJSONArray("weather").getJSONObject(0); //current weather
			weather.id    = jWeather.getInt("id");
			weather.descr = jWeather.getString("description");
			// The API reports Kelvin; 293.15 K becomes 20 °C.
			weather.temp = (float) response.getJSONObject("main").getDouble("temp");
		    //API is in Kelvin!						   
			weather.temp = weather.temp-273.15f;
		    
			return weather;
		}
		catch(Exception f)
		{
			// Malformed JSON or any missing field yields null, so callers must handle null.
			Log.e("TWP","open: error parsing json weather response: "+f.getMessage());
			return null;
		}
	}
	
	@Override
	public Weather parseForecast(String resp, int hoursAhead) {
		try
		{
			Weather weather = new Weather();
			JSONObject response = new JSONObject(resp);
			
			weather.city = response.getJSONObject("city").getString("name");
			
			JSONArray jList = response.getJSONArray("list");
			// hoursAhead indexes list entries directly and is clamped to the last entry; with 40
			// entries, 50 selects index 39. A negative value throws and returns null.
			JSONObject jListItem = jList.getJSONObject(hoursAhead>=jList.length()?jList.length()-1:hoursAhead);
			// dt is seconds since the epoch; the long multiply avoids int overflow.
			weather.date = new Date(jListItem.getLong("dt")*1000); //sec to millisec
			JSONObject jWeather = jListItem.getJSONArray("weather").getJSONObject(0); //weather of this list entry
			weather.id    = jWeather.getInt("id");
			weather.descr = jWeather.getString("description");
			weather.temp = (float) jListItem.getJSONObject("main").getDouble("temp");
		    //API is in Kelvin!						   
			weather.temp = weather.temp-273.15f;
			return weather;
		}
		catch(Exception f)
		{
			Log.e("TWP","open: error parsing json weather response: "+f.getMessage());
			return null;
		}
	}

	@Override
	public String getCurrentRequestURL() {
		// The ${lat} and ${lon} tokens must be replaced with coordinates before this URL is
		// requested.
		return "http://api.openweathermap.org/data/2.5/weather?appid=YOUR_OPENWEATHERMAP_APPID&lat=${lat}&lon=${lon}";
	}

	@Override
	public String getForecastUrl() {
		return "http://api.openweathermap.org/data/2.5/forecast?appid=YOUR_OPENWEATHERMAP_APPID&lat=${lat}&lon=${lon}";
	}

	@Override
	public String getName() {
		return "open weather map";
	}

	@Override
	public boolean isCloudCover(int id) {
		// 804 is true, while 800 to 803 are false. Otherwise true for 200-399, 500-699, 781,
		// 901-902 and 960-962.
		return (id==804 || ((id>=800 && id<=802) ? false : ((id>=200 && id<=399) || (id>=500 && id<=699) || id==781 || (id>=901 && id<=902) || (id>=960 && id<=962))));
	}

	@Override
	public int getCloudSize(int id) {
		// Size runs from 0 to 3: 804 gives 3, 803 gives 2, 801 and 802 give 1, and 800 gives 0.
		// Storm and precipitation codes give 3, and all others give 0.
		return (id==804 ? 3 : (id==803 ? 2 : (id==802 ? 1 : (id==801 ? 1 : (id==800 ? 0 : ((id>=200 && id<=399) || (id>=500 && id<=699) || (id>=900 && id<=903) || (id>=960 && id<=962) || id==781)?3:0)))));
	}

	@Override
	public boolean isRain(int id) {
		boolean isRain = false;
		/* 
		 * id in range(800,805):			# Cloud
		 * id in range(500,600) 			# rain
		 * id in range(300,400)	or			# drizzle is lite rain :-)
		 * id in range(200,203) or			# Thunderstorm incl Regen,
		 * id in range(230,233)	or			# light shower (ight rain+drizzle)
		 * id in range(615,617)				# sleet, rain + snow
		 * */
		if (id >= 800 && id <= 804) 		// Cloud
			isRain = false;
		else if (id >= 500 && id <= 599) 	// rain
			isRain = true;
		else if (id >= 300 && id <= 399)  	// drizzle is lite rain
			isRain = true;
		else if (id >= 200 && id <= 202) 	// Thunderstorm incl rain,
			isRain = true;
		else if (id >= 230 && id <= 232) 	// light shower (light rain+drizzle)
			isRain = true;
		else if (id >= 615 && id <= 616) 	// sleet, rain + snow
			isRain = true;
		return isRain;
	}

	@Override
	public boolean isBlitz(int id) {
		/*
		 * id in range(200,300)	or			# Thunderstorm 
		 */
		boolean isBlitz = false;
		// The whole 2xx thunderstorm group counts.
		if (id >= 200 && id <= 299) 	// Thunderstorm
			isBlitz = true;
		return isBlitz;
	}

	@Override
	public boolean isSnow(int id) {
		// 600-699 Snow
		boolean isSnow = false;
		if (id >= 600 && id < 700)			// All Snow incl. 615-616 handled by isRain
			isSnow = true;
		return isSnow;
	}

	@Override
	public boolean isHagel(int id) {
		/* 
		 * id in (906) 				# Hail >= Snow
		 * id in range(611,613) 	# Hail/snow mix
		 * */
		boolean isHail = false;
		if (id == 906) 						// Hail
			isHail = true;
		else if (id >= 611 && id <= 612) 	// hail/sleet
			isHail = true;
		return isHail;
	}

	@Override
	public boolean isNebel(int id) {
		// Only 701, 721 and 741 count as fog.
		return id==721||id==741||id==701;
	}

}
