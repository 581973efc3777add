/*
 * Adapts a YQL weather query to WeatherProvider. getCurrentRequestURL gives a template with a
 * ${woeid} placeholder, and parseWeather turns the JSON reply into a Weather with city, condition
 * code, text and a Celsius temperature. The stateless is* and getCloudSize methods classify that
 * code, and one code can match several of them; for example, 35 counts as rain, hail and cloud
 * cover with size 3.
 */
package de.mimebex.wallpaper;

import android.util.Log;

import org.json.JSONObject;

public class YahooWeatherProvider extends WeatherProvider {

    @Override
    public String getName() {
        return "yahoo";
    }
    
    @Override
    public String getCurrentRequestURL() {
        return "https://query.yahooapis.com/v1/public/yql?q=select%20location,%20item.condition%20from%20weather.forecast%20where%20woeid%20=%22${woeid}%22&format=json&env=store://datatables.org/alltableswithkeys";
    }

    @Override
    public Weather parseWeather(String sinput) {
        Weather weather = null;

        try {
            weather = new Weather();
            
            // A missing key or wrong type throws, and the catch then discards the partly filled
            // Weather and returns null, so the result has either every field set or is null.
            JSONObject json = new JSONObject(sinput);
            JSONObject query = json.getJSONObject("query");
            JSONObject results = query.getJSONObject("results");
            JSONObject channel = results.getJSONObject("channel");
            JSONObject location = channel.getJSONObject("location");
            JSONObject item = channel.getJSONObject("item");
            JSONObject condition = item.getJSONObject("condition");
            
            weather.city = location.getString("city");
            weather.id = condition.getInt("code");
            weather.descr = condition.getString("text");
            // The Fahrenheit value is narrowed to float and then replaced below with (10T−320)/18,
            // which equals (T−32)·5/9; for example, 212 gives 1800/18 = 100.
            weather.temp = (float) condition.getDouble("temp");
            
            // Fahrenheit to Celsius
            weather.temp = ((10.f * weather.temp) - 320.f) / 18.f;
        }
        catch (Exception e) {
            Log.e("TWP", "yahoo: error parsing json weather response " + e.getMessage());
            weather = null;
        }
        return weather;

    }

    @Override
    public boolean isRain(int weatherid) {
        // Rain codes are 5, 6, 8–12, 35, 39, 40 and 45; code 5 also counts as snow.
        if ((weatherid >= 5 && weatherid <= 6) || (weatherid >= 8 && weatherid <= 12) || weatherid == 35 || weatherid == 39 || weatherid == 40 || weatherid == 45) {
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public boolean isSnow(int weatherid) {

        if(weatherid == 5 || weatherid == 7 || (weatherid >= 13 && weatherid <= 16) || (weatherid >= 41 && weatherid <= 43) || weatherid == 46) {
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public boolean isHagel(int weatherid) {

        if(weatherid == 17 || weatherid == 35) {
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public boolean isCloudCover(int weatherid) {
        
        // Returns true for 0–22, 26–28, 35 and 37–47; codes 23–25, 29–34 and 36, and any code
        // outside 0–47, give false.
        if((weatherid >= 0 && weatherid < 23) || (weatherid >= 26 && weatherid <= 28) || weatherid == 35 || (weatherid >= 37 && weatherid <= 47 )) {
            return true;
        }
        else {    
            return false;
        }
    }

    @Override
    public boolean isBlitz(int weatherid) {
        // The half-open range admits only 37 and 38.
        if((weatherid >= 3 && weatherid <= 4) || (weatherid >= 37 && weatherid < 39) || weatherid == 45 || weatherid == 47) {
            return true;
        }
        else {    
            return false;
        }
    }

    @Override
    public boolean isNebel(int weatherid) {
        if(weatherid >= 20 && weatherid <= 22) {
            return true;
        }
        else {    
            return false;
        }
    }

    @Override
    public int getCloudSize(int weatherid) {
        // The ranges are disjoint, so branch order does not matter. Unmatched codes (19–25, 31,
        // 32, 36, negatives and codes above 47) keep 0; for example, 30 gives 2, 34 gives 1 and 44
        // gives 2.
        int size = 0;

        if ((weatherid >= 0 && weatherid <= 18) || (weatherid >= 26 && weatherid <= 28)) {
            size = 3;
        }
        else if (weatherid >= 29 && weatherid <= 30) {
            size = 2;
        }
        else if (weatherid >= 33 && weatherid <= 34) {
            size = 1;
        }
        else if (weatherid == 35) {
            size = 3;
        }
        else if (weatherid >= 37 && weatherid <= 43) {
            size = 3;
        }
        else if (weatherid >= 45 && weatherid <= 47) {
            size = 3;
        }
        else if (weatherid == 44) {
            size = 2;
        }
        return size;
    }
}
