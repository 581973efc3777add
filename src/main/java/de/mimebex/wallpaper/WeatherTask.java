/*
 * Runs one weather fetch on the AsyncTask background thread. It asks the service for its provider
 * and the filled-in URL, resolves a ${woeid} token through a second lookup, downloads the answer
 * and parses it. The answer is read as current weather, or, when the forecast setting is set and
 * the provider is a Forecaster, as that forecast slot. Back on the main thread the result goes to
 * setWeather, after weatherServiceFailure when the result is null.
 */
package de.mimebex.wallpaper;

import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the weather of the provider that the settings name, in the background, and hands it to
 * the wallpaper service. A failure gives null, after which the service switches provider.
 */
public class WeatherTask extends AsyncTask<Location, Void, Weather> {

	WPService auftraggeber;

	public WeatherTask() {
	}

	public WeatherTask(WPService auftraggeber) {
		this.auftraggeber = auftraggeber;
	}

	@Override
	protected Weather doInBackground(Location... locations) {
		try {
			WeatherProvider wp = auftraggeber.getWeatherProvider(true);
			String url = auftraggeber.getWeatherUrl(wp);
			if (url == null) {
				// With no URL, the provider's parser decides what a missing answer gives.
				return wp.parseWeather(null);
			}
			if (url.contains("${woeid}")) {
				WoeidHttpClient woeidClient = new WoeidHttpClient();
				woeidClient.resolvedWoeidUrl = auftraggeber.prepareLatLon(WoeidHttpClient.baseWoeidUrl);
				url = url.replace("${woeid}", woeidClient.getWoeid());
			}
			String resp = get(url);
			// The setting is stored as a string. Both -1 and an absent setting select current
			// weather.
			int forecast = auftraggeber.getSharedPrefIntFromString("forecast", -1);
			if (forecast > -1 && wp instanceof Forecaster) {
				return ((Forecaster) wp).parseForecast(resp, forecast);
			}
			return wp.parseWeather(resp);
		} catch (Exception e) {
			Log.e("TWP", "weather request failed: " + e);
			return null;
		}
	}

	private String get(String url) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try {
			StringBuilder sb = new StringBuilder();
			BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
			String line;
			// Lines are joined without separators, which keeps a JSON answer intact.
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			br.close();
			return sb.toString();
		} finally {
			con.disconnect();
		}
	}

	@Override
	protected void onPostExecute(Weather result) {
		if (result == null) {
			auftraggeber.weatherServiceFailure();
		}
		auftraggeber.setWeather(result);
	}
}
