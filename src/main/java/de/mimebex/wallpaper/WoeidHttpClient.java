/*
 * Performs one blocking HTTP GET on a location-lookup URL and extracts a single woeid string from
 * the JSON reply. It returns null when no URL is set or when any step of the request or parsing
 * fails. Callers must fill resolvedWoeidUrl before each getWoeid call, and the connection and
 * stream are opened and released within that one call.
 */
package de.mimebex.wallpaper;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches a location id. baseWoeidUrl carries ${lat} and ${lon} placeholders, but getWoeid
 * requests resolvedWoeidUrl exactly as it is set.
 */
public class WoeidHttpClient {

    public String resolvedWoeidUrl = null;

    public static final String baseWoeidUrl = "http://gws2.maps.yahoo.com/findlocation?pf=1&locale=en_US&offset=15&flags=&q=${lat}%2c${lon}&gflags=R&start=0&count=100&flags=j";

    public String getWoeid() {

        HttpURLConnection httpClient = null;
        InputStream is = null;

        String stringWoeid = null;
        
        if(resolvedWoeidUrl == null) {
            return null;
        }
        
        try {
            StringBuffer sb = new StringBuffer();

            URL url = new URL(resolvedWoeidUrl);

            httpClient = (HttpURLConnection)url.openConnection();
            httpClient.setRequestMethod("GET");
            httpClient.setRequestProperty( "Accept-Encoding", "gzip, deflate");
            httpClient.setDoInput(true);
            httpClient.connect();
            // Only a reported gzip encoding is wrapped in a GZIPInputStream; otherwise the body
            // stream is read directly.
            if ("gzip".equals(httpClient.getContentEncoding())) {
                is = new GZIPInputStream(httpClient.getInputStream());
            }
            else {
                is = httpClient.getInputStream();
            }
            
            if (is != null) {
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                String line;
                // readLine drops line breaks, so lines are joined with nothing between them; this
                // is harmless for JSON, where newlines are only whitespace between tokens.
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                is.close();
            }
            else {
                Log.e("TWP", "woeid response input = null");
            }

            httpClient.disconnect();
            // ResultSet.Results[0].woeid of the location lookup response
            JSONObject json = new JSONObject(sb.toString());
            JSONObject resultSet = json.getJSONObject("ResultSet");
            JSONArray results = resultSet.getJSONArray("Results");
            JSONObject first = results.getJSONObject(0);
            stringWoeid = first.getString("woeid");

        }
        
        catch(Throwable t) {
            // Any failure, such as an empty body that fails to parse, a missing key or an empty
            // Results array, is printed here and leaves stringWoeid null.
            t.printStackTrace();
        }
        
        finally {
            // Each cleanup call has its own catch, so a failure in one (for example, is still
            // being null after an early exception) does not skip the other.
            try { is.close(); } catch(Throwable t) {}
            try { httpClient.disconnect(); } catch(Throwable t) {}
        }
        
        return stringWoeid;
    }
}
