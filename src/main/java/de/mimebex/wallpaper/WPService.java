/*
 * Runs a live wallpaper that paints a millimetre-scaled landscape. Its sky, light, weather
 * effects, seasonal props and status flowers follow the clock, sunrise and sunset at the device
 * location, the chosen weather provider, and the battery and network state. The service holds
 * state shared by all engines: weather, location, sun times, the possibly simulated clock and
 * cached settings. Each WPEngine adds itself to the engines list, listens for battery and
 * connectivity broadcasts, and repaints through its drawRunner every ten minutes while visible.
 * Setting changes arrive as Bundle messages on msgHandler and go through updatePref, after which
 * engines drop their cached drawables and repaint.
 */
package de.mimebex.wallpaper;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import android.widget.Toast;

import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Also acts as the LocationListener for the one-shot network location request made in getLocation,
 * so onLocationChanged and the removeUpdates calls all refer to this service instance.
 */
public class WPService extends WallpaperService implements LocationListener {

  /**
   * Static so code outside the service can post commands to it. It is replaced on every
   * onCreateEngine call, so the newest handler is the one that receives messages.
   */
  static Handler msgHandler;
  /**
   * Event codes compared against the result of Helpers.getEreignis(today); draw uses them to swap
   * trees, sky colours, window light and extra figures.
   */
  public final static int EREIGNIS_NICHTS = 0;
  public final static int EREIGNIS_SAMHAIN = 1;
  public final static int EREIGNIS_XMAS = 2;
  private WeatherProvider weatherProvider;
  /**
   * When true the scene is twice the screen width and follows the launcher's horizontal page
   * offset; when false the offset is pinned to zero.
   */
  private boolean wideScene = true;
  private Weather weather;
  private ArrayList<WPEngine> engines;
  /**
   * Time in milliseconds of the last weather request started here; onVisibilityChanged only asks
   * again once more than an hour has passed.
   */
  private long lastWeatherUpdate;
  /**
   * When false, lightFactorFromSunEvent always returns 1, so the scene stays in full daylight
   * around the clock.
   */
  private boolean nightDaySwitch = true;
  /**
   * Formatter used only for the debug overlay's date lines.
   */
  SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm");
  /**
   * The clock the scene is painted for, rebuilt by updateTime. It may be shifted by the simulated
   * time-of-day, month or forecast settings, so it can differ from the real time.
   */
  private Calendar now;
  private boolean showMimebex;
  /**
   * Holds the BatteryManager EXTRA_PLUGGED value (AC, USB or none) that getBattChargingColor maps
   * to the battery flower's centre colour.
   */
  private int battStatus;
  /**
   * Day of month of the last sunrise and sunset calculation; calcSunEvents recomputes only when
   * the day of `now` differs or when forced.
   */
  private int lastSuneventUpdateDay;
  private Date sunrise, sunset;
  /**
   * Timestamp of the last location refresh attempt, used to throttle getLocation to one lookup per
   * hour.
   */
  private long lastLocationUpdate;
  private Location location;
  /**
   * Cleared when a location lookup throws SecurityException; while false, draw paints a permission
   * request in place of the debug overlay.
   */
  public static boolean isLocationPermission = true;
  private boolean debug;
  /**
   * Seven drawable ids indexed by the mushroom settings read in getPilzResource, so any stored
   * index must lie between 0 and 6.
   */
  static int[] pilzResId = new int[7];

  static {
    pilzResId[0] = R.drawable.pilz0;
    pilzResId[1] = R.drawable.pilz1;
    pilzResId[2] = R.drawable.pilz2;
    pilzResId[3] = R.drawable.pilz3;
    pilzResId[4] = R.drawable.pilz4;
    pilzResId[5] = R.drawable.pilz5;
    pilzResId[6] = R.drawable.pilz6;
  }

  /**
   * Creates an empty Weather up front so draw and the notification code can read weather.id and
   * weather.temp before any fetch has finished.
   */
  public WPService() {
    weather = new Weather();
    engines = new ArrayList<WPEngine>();
  }

  /**
   * Stores the new plug state and queues a repaint on each engine's own handler, so drawing runs
   * on that engine's thread and not the caller's.
   */
  public void setBattStatus(int state) {
    battStatus = state;
    for (WPEngine engine : engines) {
      engine.handler.post(engine.drawRunner);
    }
  }

  @Override
  public Engine onCreateEngine() {
    // Runs first so `now` is set before the new engine's first draw, which reads it through
    // today().
    updateTime();
    // Commands arrive as a Bundle string "command". "setBattStatus" carries an int, and "setPref"
    // carries a preference name plus a Serializable value whose type depends on the name.
    msgHandler = new Handler() {
      public void handleMessage(Message msg) {
        Bundle data = msg.getData();
        String command = data.getString("command");
        if ("setBattStatus".equals(command)) {
          setBattStatus(data.getInt("battStatus"));
        } else
          if ("setPref".equals(command)) {
            String prefname = data.getString("prefname");
            Serializable prefvalue = data.getSerializable("prefvalue");
            updatePref(prefname, prefvalue);
            for (WPEngine engine : engines) {
              engine.calcMetrics();
              engine.draw(false);
            }
          }
      }
    };
    WPEngine newEngine = new WPEngine();
    // Loads the cached flags after the engine is created; its first draw is still waiting on the
    // handler queue, so it sees these values.
    getPreferences(this);
    return newEngine;
  }

  /**
   * Copies three boolean settings into fields so draw can read them without touching
   * SharedPreferences. The wpService argument is not used; the lookup goes through this service.
   */
  private void getPreferences(WPService wpService) {
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    showMimebex = sharedPrefs.getBoolean("mimebex", false);
    wideScene = sharedPrefs.getBoolean("scroll", false);
    nightDaySwitch = sharedPrefs.getBoolean("night", true);
  }

  /**
   * Returns a usable position in every case. Outside the one-hour throttle it keeps the cached
   * value. When no provider gives a fix, it builds a Location from the last stored coordinates or
   * built-in defaults, and a successful fix is saved to "lat"/"lon" for next time.
   */
  private Location getLocation() {
    // refresh the location at most once per hour
    if (System.currentTimeMillis() - lastLocationUpdate > 3600000L) {
      LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
      try {
        // Tries the passive provider first, then network, then GPS, and stops at the first
        // last-known fix that is not null.
        location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        if (location == null) {
          location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (location == null) {
          location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        if (location == null) {
          // With no cached fix anywhere, it asks the network provider for updates;
          // onLocationChanged stores the first result and unsubscribes, so this acts as a single
          // request.
          locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3600000L, 0.0F, this);
        }
        // The timestamp is set even when no fix was found, so the next real attempt waits an hour.
        // It is not set when SecurityException is thrown, so a missing permission is checked again
        // on every call.
        lastLocationUpdate = System.currentTimeMillis();
        if (location != null) {
          isLocationPermission = true;
          Log.d("TWP", "location updated " + location);
        }
      } catch (SecurityException x) {
        // Recorded so draw can show a message asking for location permission.
        isLocationPermission = false;
      }
    }
    if (location == null) {
      Log.e("TWP", "location update impossible: using stored or dummy position.");
      // The dummy Location is assigned to the field, so callers such as WeatherTask and
      // prepareLatLon also use these fallback coordinates.
      location = new Location("dummy");
      location.setLatitude( getSharedPrefFloat("lat",48.136757F));
      location.setLongitude( getSharedPrefFloat("lon",-1.622015F));
    } else {
      // Saves the real coordinates so a later failed lookup falls back to the last known place and
      // not to the defaults.
      setSharedPrefFloat("lat", (float) location.getLatitude());
      setSharedPrefFloat("lon", (float) location.getLongitude());
    }
    return location;
  }

  /**
   * Returns the shared possibly-simulated clock; it is not a fresh Calendar and reflects the last
   * updateTime call.
   */
  private Calendar today() {
    return now;
  }

  /**
   * Accepts a fetched Weather only when it is not null and its id is not -1. Anything else leaves
   * the previous weather in place, so a failed fetch does not blank the scene.
   */
  public void setWeather(Weather weather) {
    Log.d("TWP", "weather updated");
    if (weather != null) {
      Log.d("TWP", "city: " + weather.city);
      Log.d("TWP", "id: " + weather.id);
      Log.d("TWP", "descr: " + weather.descr);
      Log.d("TWP", "tempe: " + weather.temp);
    }
    boolean hasWeather = weather != null && weather.id != -1;
    if (hasWeather) {
      this.weather = weather;
      try {
        // Exceptions from posting the notification are swallowed, so a notification problem cannot
        // stop the repaint below.
        notif(weather.city, (int) weather.temp, weather.descr, weatherProvider.getName());
      } catch (Exception e) {
      }
      // Only visible engines repaint now; hidden ones pick up the new weather on their next draw
      // after becoming visible.
      for (WPEngine engine : engines) {
        if (engine.isVisible()) {
          engine.calcMetrics();
          engine.handler.post(engine.drawRunner);
        }
      }
    }
  }

  @Override
  public void onLocationChanged(Location location) {
    this.location = location;
    ((LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
  }

  /**
   * Unsubscribes location updates that may still be pending from getLocation before the service
   * goes away.
   */
  @Override
  public void onDestroy() {
    ((LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
    super.onDestroy();
  }

  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {
  }

  @Override
  public void onProviderEnabled(String provider) {

  }

  @Override
  public void onProviderDisabled(String provider) {

  }

  /**
   * Applies a changed setting. Value types depend on the key: Boolean for scroll, night, debug and
   * mimebex; Integer for temperature; a numeric String for weatherConditions. Afterwards every
   * engine drops its cached drawables so they are rebuilt with the new state.
   */
  public void updatePref(String prefname, Serializable value) {
    // Each branch casts value to the type its key expects; a mismatched type throws
    // ClassCastException out of this method before the engines drop their cached drawables.
    if ("scroll".equals(prefname)) {
      wideScene = (Boolean) value;
    } else
      if ("night".equals(prefname)) {
        nightDaySwitch = (Boolean) value;
      } else
        if ("debug".equals(prefname)) {
          debug = (Boolean) value;
        } else
          if ("weatherProvider2".equals(prefname)) {
            // Switching provider replaces the cached instance at once and starts a fetch with the
            // current location through the new provider.
            setWeatherProvider(createWeatherProvider(value.toString()));
            WeatherTask weatherTask = new WeatherTask(this);
            weatherTask.execute(location);
          } else
            if ("notif_unit".equals(prefname)) {
              // Re-posts the notification with the stored weather so the new unit (C, F or N)
              // shows immediately; exceptions, for example no weather yet, are ignored.
              try {
                notif(weather.city, (int) weather.temp, weather.descr, weatherProvider.getName());
              } catch (Exception e) {
              }
            } else
              if ("temperature".equals(prefname)) {
                try {
                  // A positive value v simulates a temperature of v - 51, so 61 gives 10 and 41
                  // gives -10. A value of zero or below drops the simulation and starts a real
                  // weather fetch.
                  int temp = (Integer) value;
                  if (temp > 0) {
                    weather.temp = temp - 51;
                  } else {
                    updateWeather();
                  }
                } catch (NumberFormatException ignored) {
                }
              } else
                if ("dayTime".equals(prefname) || "month".equals(prefname)) {
                  // Rebuilds the simulated clock, then forces sunrise and sunset to be
                  // recalculated for the new date, since the day-of-month check alone may not
                  // detect a month change.
                  updateTime();
                  calcSunEvents(true);
                } else
                  if ("forceWeatherUpdate".equals(prefname)) {
                    // Starts a fetch only once a location has been stored; the timestamp is set
                    // first so onVisibilityChanged does not start a second fetch within the hour.
                    if (location != null) {
                      lastWeatherUpdate = System.currentTimeMillis();
                      WeatherTask weatherTask = new WeatherTask(this);
                      weatherTask.execute(location);
                    }
                  } else
                    if ("mimebex".equals(prefname)) {
                      showMimebex = (Boolean) value;
                    } else
                      if ("weatherConditions".equals(prefname)) {
                        try {
                          // The old id's rain state is saved to "wasRain" before the simulated id
                          // replaces it, which lets draw show a rainbow after simulated rain. An
                          // id of -1 fetches real weather, and text that is not a number also
                          // leaves the id at -1.
                          setSharedPrefBool("wasRain", getWeatherProvider(false).isRain(weather.id));
                          weather.id = Integer.parseInt((String) value);
                          if (weather.id == -1) {
                            WeatherTask weatherTask = new WeatherTask(this);
                            weatherTask.execute(location);
                          }
                          weather.descr = "simulated";
                        } catch (NumberFormatException simulate) {
                          weather.id = -1;
                        }
                      }
    // Every engine drops its cached drawables so the next draw rebuilds them for the new state,
    // such as a winter house or a different tree.
    for (WPEngine engine : engines) {
      engine.destroyObjects();
    }
  }

  /**
   * Records whether the current weather is rain before asking for new data, so draw can tell that
   * it just stopped raining. lastWeatherUpdate is stamped before the task starts.
   */
  private void updateWeather() {
    WeatherTask weatherTask = new WeatherTask();
    lastWeatherUpdate = System.currentTimeMillis();
    weatherTask.auftraggeber = this;
    setSharedPrefBool("wasRain", getWeatherProvider(false).isRain(weather.id));
    weatherTask.execute(location);
  }

  /**
   * Builds `now` from the real clock and then applies up to three simulation settings. Zero-valued
   * prefs mean off because one is subtracted from each before the > -1 checks.
   */
  private void updateTime() {
    // Stored as minutes + 1, so a pref of 601 becomes 600 minutes, which is 10:00.
    int dayTimeInMinutes = getSharedPrefInt("dayTime", 0) - 1;
    int monthAsIndex = getSharedPrefInt("month", 0) - 1;
    int forecast = getSharedPrefIntFromString("forecast", -1);
    now = Calendar.getInstance();
    if (dayTimeInMinutes > -1) {
      now.set(Calendar.HOUR_OF_DAY, dayTimeInMinutes / 60);
      now.set(Calendar.MINUTE, dayTimeInMinutes - (dayTimeInMinutes / 60) * 60);
    }
    if (monthAsIndex > -1) {
      now.set(Calendar.MONTH, monthAsIndex);
      // A simulated month is pinned to day 15, giving a stable date inside that month.
      now.set(Calendar.DAY_OF_MONTH, 15);
    }
    if (forecast > -1 && forecast < 40) {
      // Forecast index f moves the clock 3*(f+1) hours ahead, so f = 2 shows the scene 9 hours
      // later. Indices of 40 and above are ignored.
      now.add(Calendar.HOUR, 3 * (forecast + 1));
    }

  }

  private int getSharedPrefInt(String pref, int defaultValue) {
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    return sharedPrefs.getInt(pref, defaultValue);
  }

  private boolean getSharedPrefBool(String pref) {
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    return sharedPrefs.getBoolean(pref, false);
  }

  private String getSharedPrefString(String pref, String defaultValue) {
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    return sharedPrefs.getString(pref, defaultValue);
  }

  /**
   * The setting is stored as a String, so it is parsed here. A missing key yields the default, but
   * text that does not parse yields 0 and not the default; "abc" returns 0.
   */
  protected int getSharedPrefIntFromString(String pref, int defaultValue) {
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    String sharedPref = sharedPrefs.getString(pref, String.valueOf(defaultValue));
    int result = 0;
    try {
      result = Integer.parseInt(sharedPref);
    } catch (Exception e) {
    }
    return result;
  }

  private float getSharedPrefFloat(String pref, float defaultValue) {
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    return sharedPrefs.getFloat(pref, defaultValue);
  }

  /**
   * commit writes synchronously, so a value is readable by the next getSharedPref call on any
   * thread.
   */
  public void setSharedPrefFloat(String name, float value) {
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
    prefsEditor.putFloat(name, value);
    prefsEditor.commit();
  }

  public void setSharedPrefInt(String name, int value) {
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
    prefsEditor.putInt(name, value);
    prefsEditor.commit();
  }

  public void setSharedPrefBool(String name, boolean value) {
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
    prefsEditor.putBoolean(name, value);
    prefsEditor.commit();
  }

  public void setSharedPrefString(String name, String value) {
    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
    prefsEditor.putString(name, value);
    prefsEditor.commit();
  }

  private void setWeatherProvider(WeatherProvider newWeatherProvider) {
    weatherProvider = newWeatherProvider;
  }

  /**
   * Recomputes sunrise and sunset for the date in `now` (which may be simulated) at the current
   * location, at most once per day unless forced. The result feeds the light factor and the sun's
   * path in draw.
   */
  private void calcSunEvents(boolean force) {
    int today = now.get(Calendar.DAY_OF_MONTH);
    Location location = getLocation();
    if (location==null){
      Log.e("TWP","unable to obtain location");
      Toast.makeText(this, "Toggelis Wallpaper: Please enable locations (GPS or Network)",Toast.LENGTH_LONG).show();
    } else
      if (force || today != lastSuneventUpdateDay) {
        com.luckycatlabs.sunrisesunset.dto.Location loc = new com.luckycatlabs.sunrisesunset.dto.Location(location.getLatitude(), location.getLongitude());
        // Times are taken in the device's default time zone, so they compare directly with `now`.
        SunriseSunsetCalculator cal = new SunriseSunsetCalculator(loc, TimeZone.getDefault());
        sunset = cal.getOfficialSunsetCalendarForDate(now).getTime();
        sunrise = cal.getOfficialSunriseCalendarForDate(now).getTime();
        lastSuneventUpdateDay = today;
        Log.d("TWP", "sun events updated ");
      }
  }

  /**
   * Creates the provider lazily from the "weatherProvider2" setting, falling back to the app's
   * default resource string, and reuses it afterwards unless a new instance is forced.
   */
  public WeatherProvider getWeatherProvider(boolean forceReinstanciation) {
    if (forceReinstanciation || weatherProvider == null) {
      SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
      String defaultWeatherProvider = sharedPrefs.getString("weatherProvider2", getResources().getString(R.string.default_weather_provider));
      weatherProvider = createWeatherProvider(defaultWeatherProvider);
    }
    return weatherProvider;
  }

  /**
   * Any name other than "yahoo", "NONE" or "wbit", including unknown or legacy values, selects
   * OpenWeatherProvider.
   */
  private WeatherProvider createWeatherProvider(String defaultWeatherProvider) {
    WeatherProvider wp;
    switch (defaultWeatherProvider) {
      case "yahoo":
        wp = new YahooWeatherProvider();
        break;
      case "NONE":
        wp = new NoWeatherProvider();
        break;
      case "wbit":
        wp = new WeatherBitProvider();
        break;
      default:
        wp = new OpenWeatherProvider();
        break;
    }
    return wp;
  }

  /**
   * Picks the forecast URL when a forecast index is set and the provider implements Forecaster,
   * and the current-conditions URL otherwise. The first ${lat} and ${lon} placeholders are then
   * filled from getLocation.
   */
  public String getWeatherUrl(WeatherProvider wp) {
    Location location = getLocation();
    int forecast = getSharedPrefIntFromString("forecast", -1);
    String url;
    if (forecast > -1) {
      try {
        // A provider without forecast support throws ClassCastException here and falls back to
        // current conditions, with a warning in the log.
        Forecaster fc = (Forecaster) wp;
        url = fc.getForecastUrl();
      } catch (ClassCastException e) {
        url = wp.getCurrentRequestURL();
        Log.w("TWP", "tried to get forecast from non-forecast-provider " + wp.getName());
      }
    } else {
      url = wp.getCurrentRequestURL();
    }
    if (url != null) {
      // Only the first occurrence of each placeholder is replaced; a null URL from the provider is
      // returned unchanged.
      url = url.replaceFirst("\\$\\{lat\\}", location.getLatitude() + "").replaceFirst("\\$\\{lon\\}", location.getLongitude() + "");
    }
    return url;
  }

  /**
   * Fills the first ${lat} and ${lon} in a template from the stored location; a null template or
   * location yields an empty string.
   */
  public String prepareLatLon(String urlTemplate) {
    String url="";
    try {
     url = urlTemplate.replaceFirst("\\$\\{lat\\}", location.getLatitude() + "").replaceFirst("\\$\\{lon\\}", location.getLongitude() + "");
    } catch (NullPointerException nope){}
    return url;
  }

  /**
   * Rotates the saved provider to the next entry in the weatherProviders array and logs the
   * switch; dev builds also post a notification. It changes only the setting; the cached
   * weatherProvider keeps its instance until it is recreated.
   */
  public void weatherServiceFailure() {
    SimpleDateFormat localSdf = new SimpleDateFormat("HH:mm");
    String weatherPref = getSharedPrefString("weatherProvider2", "open weather map");
    String[] providers = getResources().getStringArray(R.array.weatherProviders);
    for (int i = 0; i < providers.length; i++) {
      if (weatherPref.equals(providers[i])) {
        int fallbackIndex = i + 1;
        if (fallbackIndex >= providers.length) {
          // Wrapping restarts at index 1, not 0. With four entries, a failure at index 3 switches
          // to index 1.
          fallbackIndex = 1;
        }
        String nextProvider = providers[fallbackIndex];
        setSharedPrefString("weatherProvider2", nextProvider);
        String errmsg = weatherPref + " unavailable, switch to " + nextProvider;
        Log.e("TWP", errmsg);
        String target = getResources().getString(R.string.target_type);
        if (("dev".equals(target))) {
          notif2(localSdf.format(new Date()) + ": " + weatherPref + " failed", "switch " + nextProvider);
        }
      }
    }
  }

  /**
   * Posts or cancels the single temperature notification (id 1, so each call replaces the last).
   * The small icon is the temperature drawn as a bitmap, and forecasts add the forecast time to
   * the title.
   */
  private void notif(String ort, int temp, String condition, String providerName) {
    final int TEMP_NOTIF_ID = 1;
    SimpleDateFormat sdf = new SimpleDateFormat("EEE HH:mm");
    boolean isForecast = getSharedPrefIntFromString("forecast", -1) > -1;
    String unit = getSharedPrefString("notif_unit", "C");
    // Unit "N" means the user wants no notification, so an existing one is removed.
    if ("N".equals(unit)) {
      NotificationManager notifMan = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      notifMan.cancel(TEMP_NOTIF_ID);
    } else {
      Notification.Builder nBuilder = new Notification.Builder(this);
      if ("F".equals(unit)) {
        // Celsius to Fahrenheit with the result truncated: 20 gives 68, and -5 gives 23.
        temp = (int) (temp * 1.8) + 32;
      }
      nBuilder.setSmallIcon(makeNotifIcon(temp, isForecast));
      // The forecast title uses weather.date, so a forecast fetch must have set it or formatting
      // fails; the caller's try/catch absorbs that.
      if (isForecast) {
        nBuilder.setContentTitle(ort + ", " + sdf.format(weather.date) + ", " + temp + "°");
      } else {
        nBuilder.setContentTitle(ort + " " + temp + "°");
      }
      nBuilder.setAutoCancel(true);
      // Dev builds add the provider name to the text so the source of the data is visible.
      nBuilder.setContentText(condition + ("dev".equals(getResources().getString(R.string.target_type)) ? " (" + providerName + ")" : ""));

      NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      Notification notif = nBuilder.build();
      mNotificationManager.notify(TEMP_NOTIF_ID, notif);
    }
  }

  /**
   * Posts a general message under notification id 2, so it never replaces the temperature
   * notification.
   */
  private void notif2(String headline, String msg) {
    final int MSG_NOTIF_ID = 2;
    Notification.Builder nBuilder = new Notification.Builder(this);
    nBuilder.setSmallIcon(R.drawable.ic_launcher);
    nBuilder.setContentTitle(headline);
    nBuilder.setAutoCancel(true);
    nBuilder.setContentText(msg);

    NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    Notification notif = nBuilder.build();
    mNotificationManager.notify(MSG_NOTIF_ID, notif);
  }

  /**
   * Draws the temperature and a degree sign into a 48 by 48 alpha-only bitmap, so only the shape
   * matters and the system tints it. Forecast values get a square frame.
   */
  private Icon makeNotifIcon(int temp, boolean isForecast) {
    String temperatur = String.valueOf(temp);
    int textHeightPx = 52;

    Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ALPHA_8);
    Canvas canvas = new Canvas(bitmap);
    Paint paint = new Paint();
    paint.setAntiAlias(true);
    paint.setColor(Color.GREEN);
    paint.setStrokeJoin(Paint.Join.ROUND);
    paint.setTextSize(textHeightPx);
    // Wider numbers are squeezed horizontally to fit: two characters, such as "-5" or "21", scale
    // to 0.62, and three, such as "-12", to 0.47. A single digit keeps full width.
    switch (temperatur.length()) {
      case 2:
        paint.setTextScaleX(0.62f);
        break;
      case 3:
        paint.setTextScaleX(0.47f);
        break;
    }
    paint.setLetterSpacing(0f);
    paint.setStrokeWidth(2);
    paint.setFakeBoldText(true);
    paint.setStyle(Paint.Style.FILL);
    canvas.drawText(String.valueOf(temp) + "°", 0, 44, paint);
    // The stroke outline around the whole icon distinguishes forecast temperatures from current
    // ones.
    if (isForecast) {
      paint.setStyle(Paint.Style.STROKE);
      canvas.drawRect(0, 0, 48, 48, paint);
    }
    return Icon.createWithBitmap(bitmap);
  }

  /**
   * Returns false on devices without a Bluetooth adapter; draw uses the result to light the
   * windows cyan.
   */
  private boolean bluetoothOn() {
    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    return mBluetoothAdapter == null ? false : mBluetoothAdapter.isEnabled();
  }

  /**
   * One wallpaper instance. It works in millimetre units: calcMetrics converts the pixel size into
   * mm and draw scales the canvas by mm. Most scene elements are cached in fields, built lazily by
   * get* methods with bounds tied to the screen size, and nulled by destroyObjects when size or
   * settings change.
   */
  private class WPEngine extends WallpaperService.Engine {
    /**
     * Connection speed classes from the connectivity receiver. CONN_NOT_CONNECTED is 0, the
     * default int value, so a new engine starts out as not connected.
     */
    private static final int CONN_UNKNOWN = 1;
    private static final int CONN_NOT_CONNECTED = 0;
    private static final int CONN_VERY_SLOW = 2;
    private static final int CONN_SLOW = 3;
    private static final int CONN_MEDIUM = 4;
    private static final int CONN_MEDIUM_FAST = 5;
    private static final int CONN_FAST = 6;
    private static final int CONN_VERY_FAST = 7;
    /**
     * Holds the surface width in pixels after onSurfaceChanged, then in millimetres once
     * calcMetrics has divided it by mm.
     */
    private float SCREEN_W;
    float SCREEN_H;
    private final Handler handler = new Handler();
    private boolean visible;
    /**
     * Drawable width in mm for rain and snow: the screen width, or twice that in wide-scene mode
     * so the effects cover the scrolled area.
     */
    private float SCENE_W;
    private Paint paint = new Paint();
    /**
     * Raw daylight level from 0 to 1 around sunrise and sunset; below 0.5 stars appear, and above
     * 0.5 birds may appear.
     */
    private float sunFactor;
    /**
     * sunFactor clamped to at least 0.2 and lowered further by heavy clouds; fade multiplies
     * colours by it so the night scene never goes fully black.
     */
    private float lightFactor;
    /**
     * A brighter companion of lightFactor used by halfFade for small foreground items so they stay
     * visible in the dark.
     */
    private float halfLight;
    /**
     * Load time of the cached figure; getMimebex reloads only after 30 minutes.
     */
    private long mimebexBirth;
    private Blitz blitz;
    android.graphics.drawable.Drawable haus;
    android.graphics.drawable.Drawable mimebex;
    android.graphics.drawable.Drawable baum1;
    android.graphics.drawable.Drawable baum2;
    android.graphics.drawable.Drawable pilz;
    android.graphics.drawable.Drawable rauch;
    android.graphics.drawable.Drawable regenbogen;
    android.graphics.drawable.Drawable voegel[];
    android.graphics.drawable.Drawable sterne[];
    DisplayMetrics metrics;
    /**
     * Pixels per millimetre, starting at 0 until calcMetrics runs on the first surface change.
     */
    float mm = 0;
    private Cloud cloud1;
    private Cloud cloud2;
    private Cloud cloud3;
    private Cloud bigCloud1;
    private Cloud bigCloud2;
    /**
     * Y of the horizon in mm, ten above the vertical middle of the screen.
     */
    int HORIZON;
    /**
     * One minute and one hour in milliseconds, used for the repaint delay and for the light
     * factor's hour scale.
     */
    long min = 60 * 1000;
    long h = 60 * min;
    /**
     * Guards calcMetrics so the pixel-to-mm division runs only once per onSurfaceChanged.
     */
    private boolean metricsCalculated;
    MoonCalc mooncalc = new MoonCalc();
    private int connectionState;
    private String connectionName;
    private BroadcastReceiver networkEventReceiver;
    private BroadcastReceiver batteryBroadcastReceiver;
    private IntentFilter batteryChangedIntentFilter;
    /**
     * Lets register and unregister be called repeatedly from onCreate, visibility changes and
     * teardown without registering twice or unregistering twice.
     */
    private boolean isBattEventReceiverRegistered;
    Calendar today;
    /**
     * Fully transparent red; the outer colour of the dawn and dusk glow so it fades to nothing.
     */
    private final int COLOR_RED_TRANSPARENT = Color.argb(0, 255, 0, 0);
    /**
     * The cloud-covered sun's gradient stays solid yellow up to 70% of its radius and then fades
     * to transparent yellow at the edge.
     */
    private final float SUN_BLUR_STEPS[] = new float[]{0, 0.7f, 1};
    private final int SUN_BLUR_COLORS[] = {Color.YELLOW,
            Color.YELLOW,
            Color.argb(0, 255, 255, 0)};
    /**
     * Horizontal scroll offset in mm. The landscape is shifted by the full offset and the clouds
     * by half, which gives a parallax effect.
     */
    private float offsetX;
    private float offsetY;
    private int hagelFarbe = Color.rgb(0x72, 0xde, 0xfc);
    private Paint snowPaint = new Paint();
    /**
     * Cached moon phase; -1 means unknown, and it is recalculated the next time the moon is shown.
     */
    private int mondPhase = -1;
    LinearGradient nebelGradient, skyGradient, erdGradient, cloudCoverGradient;
    RadialGradient dizzySunGradient,auroreGradient;
    int nebelFarbe1, nebelFarbe2, skyColor1, skyColor2, cloudCoverColor1, cloudCoverColor2;
    private int auroreColor;
    private int tempFlowerColor1;
    private int tempFlowerColor2;
    /**
     * Alpha multiplier for the dawn glow: 2*(1 - lightFactor) capped at 1, set before auroreFade
     * reads it.
     */
    float aFactor;
    private int battColor;
    private int battChargingColor;
    private Fenster helleFenster;
    int fadedWhite;

    /**
     * Sets up the shared stroke paint and queues the first draw on this engine's handler; that
     * draw runs once the queue is processed, after onCreate.
     */
    public WPEngine() {
      paint.setAntiAlias(true);
      paint.setColor(Color.GREEN);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeJoin(Paint.Join.ROUND);
      paint.setStrokeWidth(2);
      // mm is still 0 here; snow() sets the stroke width again with the real value before each
      // use.
      snowPaint.setStrokeWidth(2 / mm);
      snowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
      snowPaint.setStrokeJoin(Paint.Join.ROUND);
      handler.post(drawRunner);
    }

    @Override
    public void onCreate(SurfaceHolder surfaceHolder) {
      super.onCreate(surfaceHolder);
      engines.add(this);
      Log.d("TWP", "engin added, nb " + engines.size());

      batteryChangedIntentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
      batteryBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          // The sticky battery intent delivers the plug state, which picks the battery flower's
          // centre colour, and a full repaint follows.
          battStatus = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED,-1);
          draw(false);
        }
      };
      // Classifies the active network into a speed class that selects the mushroom drawable.
      // Moving from not-connected to connected retries the weather fetch when no valid weather is
      // held.
      networkEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
          NetworkInfo netInfo = cm.getActiveNetworkInfo();
          if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
            // Because a new engine starts as CONN_NOT_CONNECTED, the first connected broadcast
            // after creation also counts as a reconnection.
            if (connectionState == CONN_NOT_CONNECTED) {
              Log.d("TWP", "reconnection");
              if (weather == null || weather.id == -1) {
                Log.d("TWP", "retry weather after reconnection");
                WeatherTask weatherTask = new WeatherTask(WPService.this);
                weatherTask.execute(WPService.this.location);
              }
            }
            // Wi-Fi and WiMAX are treated as very fast. Mobile links are graded by their telephony
            // subtype, and unlisted subtypes become CONN_UNKNOWN.
            switch (netInfo.getType()) {
              case ConnectivityManager.TYPE_WIFI:
              case ConnectivityManager.TYPE_WIMAX:
                connectionName = netInfo.getTypeName();
                connectionState = CONN_VERY_FAST;
                break;
              default:
                connectionName = netInfo.getSubtypeName();
                switch (netInfo.getSubtype()) {
                  case TelephonyManager.NETWORK_TYPE_GPRS:
                  case TelephonyManager.NETWORK_TYPE_1xRTT:
                    connectionState = CONN_VERY_SLOW;
                    break;
                  case TelephonyManager.NETWORK_TYPE_EDGE:
                  case TelephonyManager.NETWORK_TYPE_CDMA:
                  case TelephonyManager.NETWORK_TYPE_IDEN:
                    connectionState = CONN_SLOW;
                    break;
                  case TelephonyManager.NETWORK_TYPE_UMTS:
                  case TelephonyManager.NETWORK_TYPE_EVDO_0:
                  case TelephonyManager.NETWORK_TYPE_EVDO_A:
                  case TelephonyManager.NETWORK_TYPE_HSDPA:
                  case TelephonyManager.NETWORK_TYPE_HSUPA:
                  case TelephonyManager.NETWORK_TYPE_HSPA:
                  case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    connectionState = CONN_MEDIUM;
                    break;
                  case TelephonyManager.NETWORK_TYPE_LTE:
                    connectionState = CONN_VERY_FAST;
                    break;
                  case TelephonyManager.NETWORK_TYPE_EHRPD:
                    connectionState = CONN_MEDIUM_FAST;
                    break;
                  case TelephonyManager.NETWORK_TYPE_HSPAP:
                    connectionState = CONN_FAST;
                    break;
                  default:
                    connectionState = CONN_UNKNOWN;
                    break;
                }
                break;
            }
          } else {
            connectionState = CONN_NOT_CONNECTED;
          }
          // Clearing the cached drawable makes getPilz load the image for the new connection class
          // on the draw that follows.
          pilz = null;
          draw(false);
        }
      };
      registerEventReceivers();
    }

    /**
     * Synchronized together with the flag so that concurrent calls register each receiver once.
     */
    private synchronized void registerEventReceivers() {
      if (!isBattEventReceiverRegistered) {
        WPService.this.registerReceiver(batteryBroadcastReceiver, batteryChangedIntentFilter);
        WPService.this.registerReceiver(networkEventReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        isBattEventReceiverRegistered=true;
      }
    }

    /**
     * Only unregisters when registered, since unregistering a receiver that is not registered
     * throws.
     */
    private synchronized void unregisterEventReceivers() {
      if (isBattEventReceiverRegistered) {
        WPService.this.unregisterReceiver(batteryBroadcastReceiver);
        WPService.this.unregisterReceiver(networkEventReceiver);
        isBattEventReceiverRegistered=false;
      }
    }

    /**
     * Leaves the shared list, so service updates stop reaching this engine, then stops broadcasts
     * and pending repaints.
     */
    @Override
    public void onDestroy() {
      engines.remove(this);
      Log.d("TWP", "engin removed, nb " + engines.size());
      unregisterEventReceivers();
      handler.removeCallbacks(drawRunner);
      super.onDestroy();
    }

    /**
     * Paints one frame back to front: sky, stars, sun, moon, glow, cloud cover, clouds, birds,
     * rainbow, ground, hills, trees, house, smoke, windows, figures, flowers, mushroom,
     * precipitation, lightning, fog and text. With forceFastAndDirty true it keeps the clock,
     * colours, gradients and filters from the last full draw, for quick repaints on scroll and
     * resize. It always reschedules itself ten minutes later while visible.
     */
    private void draw(boolean forceFastAndDirty) {
      int sonneX = -1, sonneY = -1;

      int forecast = getSharedPrefIntFromString("forecast", -1);
      // Cheap after the first call, since the guard skips everything except SCENE_W.
      calcMetrics();

      WeatherProvider wProvider = getWeatherProvider(false);
      SurfaceHolder holder = getSurfaceHolder();
      Canvas canvas = null;
      if (!forceFastAndDirty) {
        // Only a full draw advances the clock; fast draws reuse the previous `now` so scrolling
        // does not shift the sun.
        updateTime();
      }
      today = today();
      int ereignis = Helpers.getEreignis(today);
      // wProvider is fetched above with getWeatherProvider(false), which creates the provider on
      // first use; later lines read the weatherProvider field directly.
      boolean hasCloudCover = wProvider.isCloudCover(weather.id);
      boolean isSchnee = wProvider.isSnow(weather.id);
      boolean isHagel = weatherProvider.isHagel(weather.id);
      if (sunrise == null) {
        calcSunEvents(true);
      }
      // Snow on the ground is remembered across draws in "snowLayer". It is set when snowing at or
      // below 0 degrees and cleared above 0, so it persists while cold weather without snow
      // continues.
      if (weather.id != -1) {
        if (weather.temp <= 0) {
          if (isSchnee) {
            setSharedPrefInt("snowLayer",1);
          }
        } else {
          setSharedPrefInt("snowLayer",0);
        }
      }
      try {
        canvas = holder.lockCanvas();
        if (canvas != null) {
          // From here on all coordinates are millimetres; one unit is mm pixels.
          canvas.scale(mm, mm);
          paint.setStyle(Paint.Style.FILL_AND_STROKE);
          if (!forceFastAndDirty) {
            fadedWhite = fade(255, 255, 255);
          }
          if (!forceFastAndDirty){
            // During the event the sky runs from faded black at the top to faded red at the
            // horizon, and otherwise from blue to pale blue.
            if (ereignis == EREIGNIS_SAMHAIN) {
              skyColor2 = fade(0xff, 0, 0);
              skyColor1 = fade(0, 0, 0);
            } else {
              skyColor1 = fade(0x0a, 0xc5, 0xff);
              skyColor2 = fade(0xd1, 0xf4, 0xff);
            }
            skyGradient = new LinearGradient(0, 0, 0, HORIZON, skyColor1, skyColor2, Shader.TileMode.MIRROR);
          }
          paint.setColor(skyColor1);
          paint.setShader(skyGradient);
          paint.setStyle(Paint.Style.FILL_AND_STROKE);
          canvas.drawRect(0, 0, SCREEN_W, HORIZON, paint);
          paint.setShader(null);

          Date now = today.getTime();
          // Light is first taken relative to sunrise; only when that reports full day does sunset
          // decide. Thirty minutes after sunrise gives 0.75, and thirty minutes before sunset also
          // gives 0.75.
          sunFactor = lightFactorFromSunEvent(now, sunrise);
          if (sunFactor == 1) {
            sunFactor = lightFactorFromSunEvent(sunset, now);
          }
          lightFactor = sunFactor;
          // The floor of 0.2 keeps faded colours at a fifth of their brightness at night.
          if (lightFactor < .2) {
            lightFactor = .2f;
          }

          if (sunFactor < .5) {
            if (sterne == null || !forceFastAndDirty) {
              // Each full draw picks a fresh random count of 0 to 4 stars at new positions; fast
              // draws keep the previous set.
              sterne = new Drawable[(int) (Math.random() * 5)];
              for (int i = 0; i < sterne.length; i++) {
                sterne[i] = getStern(i);
              }
            }
            if (sterne != null) {
              for (int i = 0; i < sterne.length; i++) {
                sterne[i] = getStern(i);
                sterne[i].draw(canvas);
              }
            }
          }
          if (sunrise != null) {
            // sonneX is the fraction of daylight elapsed times the screen width. sonneY is
            // 2*min(elapsed, remaining)*HORIZON/day length, so at solar noon it equals HORIZON and
            // the sun sits at the top. Before sunrise or after sunset both values are negative and
            // the sun is below the horizon.
            sonneX = (int) (SCREEN_W * (now.getTime() - sunrise.getTime()) / (sunset.getTime() - sunrise.getTime()));
            double delta = Math.min(now.getTime() - sunrise.getTime(), sunset.getTime() - now.getTime());
            sonneY = (int) (2 * delta * HORIZON / (sunset.getTime() - sunrise.getTime()));

            paint.setColor(Color.YELLOW);
            if (hasCloudCover) {
              if (!forceFastAndDirty) {
                // Under cloud cover the sun is drawn with a blurred yellow gradient instead of a
                // solid disc.
                dizzySunGradient = new RadialGradient(sonneX, HORIZON - sonneY, 8, SUN_BLUR_COLORS, SUN_BLUR_STEPS, Shader.TileMode.CLAMP);
              }
              paint.setShader(dizzySunGradient);
            }
            canvas.drawCircle(sonneX, HORIZON - sonneY, 7, paint);
            paint.setShader(null);


            // The moon is shown in the top right when light is below half; leaving that range
            // clears the cached phase so it is recalculated for the next night.
            if (lightFactor < 0.5) {
              getMond();
              int moonColor = hasCloudCover ? Color.WHITE : halfFade(Color.WHITE);
              drawMoon(SCREEN_W - 10, 15, 5, canvas, moonColor);
            } else {
              mondPhase = -1;
            }

            if (lightFactor < 1) {
              // Glow opacity rises as light falls: lightFactor 0.75 gives 0.5, and 0.5 or less
              // gives the full 1.
              aFactor = 2 * (-lightFactor + 1);
              if (aFactor > 1) {
                aFactor = 1;
              }
              if (!forceFastAndDirty){
                auroreColor = auroreFade(0x7f, 0xff, 0, 0);
                auroreGradient = new RadialGradient(sonneX, HORIZON - sonneY, 50, auroreColor, COLOR_RED_TRANSPARENT, Shader.TileMode.CLAMP);
              }
              paint.setShader(auroreGradient);
              canvas.drawCircle(sonneX, HORIZON - sonneY, 50, paint);
            }
          }
          paint.setShader(null);

          // Cloud cover is a translucent grey-blue wash over the sky, not drawn during the Samhain
          // event.
          if (hasCloudCover && ereignis != EREIGNIS_SAMHAIN) {
            if (!forceFastAndDirty) {
              cloudCoverColor1 = fade(0xdc,0xc3,0xcb,0xe3);
              cloudCoverColor2 = fade(0xdc,0xd5,0xd6,0xde);
              cloudCoverGradient = new LinearGradient(0, 0, 0, HORIZON, cloudCoverColor1, cloudCoverColor2, Shader.TileMode.MIRROR);
            }
            paint.setShader(cloudCoverGradient);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            canvas.drawRect(0, 0, SCREEN_W, HORIZON, paint);
          }
          paint.setShader(null);

          // Size 1 draws three small white clouds. Sizes 2 and up draw two larger grey clouds and
          // darken the later scene by 0.1 for size 2 and 0.2 for size 3, never below 0.2.
          double cloudSize = weatherProvider.getCloudSize(weather.id);
          if (cloudSize > 0) {
            canvas.save();
            // Clouds move at half the landscape's scroll speed.
            canvas.translate(offsetX / 2, 0);
            if (cloudSize == 1) {
              cloud1 = getCloud1();
              cloud2 = getCloud2();
              cloud3 = getCloud3();
              if (!forceFastAndDirty) {
                cloud1.fade(lightFactor);
                cloud2.fade(lightFactor);
                cloud3.fade(lightFactor);
              }
              cloud1.draw(canvas);
              cloud2.draw(canvas);
              cloud3.draw(canvas);
            } else if (cloudSize >= 2) {
              bigCloud1 = getBigCloud1();
              bigCloud2 = getBigCloud2();
              if (!forceFastAndDirty) {
                bigCloud1.fade(lightFactor);
                bigCloud2.fade(lightFactor);
              }
              bigCloud1.draw(canvas);
              bigCloud2.draw(canvas);
              if (cloudSize == 2) {
                // This reduction happens after the sky, sun and clouds have been coloured, so only
                // items faded later, such as ground, hills and flowers, become darker.
                lightFactor -= 0.1f;
              } else if (cloudSize == 3) {
                lightFactor -= 0.2f;
              }
              if (lightFactor < .2) {
                lightFactor = .2f;
              }
            }
            canvas.restore();
          }
          // halfLight equals lightFactor at 0.8 and above, is 0.8 between 0.6 and 0.8, and
          // otherwise lightFactor + 0.2; the night floor of 0.2 gives 0.4.
          if (lightFactor < 0.8f) {
            if (lightFactor > 0.6f) {
              halfLight = 0.8f;
            } else {
              halfLight = lightFactor + .2f;
              if (halfLight > 1f) {
                halfLight = 1;
              }
            }
          } else {
            halfLight = lightFactor;
          }
          boolean isRain = weatherProvider.isRain(weather.id);
          // Birds appear only in clear daylight without rain or snow; a full draw picks 0 to 3 at
          // random positions and tints them with the faded white.
          if (sunFactor > .5 && !isSchnee && !isRain) {
            if (voegel == null || !forceFastAndDirty) {
              voegel = new Drawable[(int) (Math.random() * 4)];
              for (int i = 0; i < voegel.length; i++) {
                voegel[i] = getVogel(i);
                voegel[i].setColorFilter(fadedWhite, PorterDuff.Mode.MULTIPLY);
              }
            }
            if (voegel != null) {
              for (int i = 0; i < voegel.length; i++) {
                voegel[i] = getVogel(i);
                voegel[i].draw(canvas);
              }
            }
          }
          // A rainbow needs the sun above the horizon but in the lower half of its arc, no cloud
          // cover, and rain recorded just before the current weather.
          if (sonneY < HORIZON / 2 && sonneY > 0 && !hasCloudCover && getSharedPrefBool("wasRain")) {
            regenbogen = getRegenbogen(sonneX);
            regenbogen.draw(canvas);
          }
          if (!forceFastAndDirty) {
            // Ground colours come from getErdfarbe1/2, which return white when a snow layer is
            // stored.
            erdGradient = new LinearGradient(0, HORIZON, 0, SCREEN_H, fade(getErdfarbe1()), fade(getErdfarbe2()), Shader.TileMode.MIRROR);
          }
          paint.setShader(erdGradient);
          paint.setColor(Color.GREEN);
          canvas.drawRect(0, HORIZON, SCREEN_W, SCREEN_H, paint);
          paint.setShader(null);

          canvas.save();
          // The landscape moves with the full scroll offset; this save is matched by the final
          // restore.
          canvas.translate(offsetX, 0);

          // The first hill spans x -10 to 40 and rises up to 15 mm above the horizon.
          hill(-10, HORIZON, 5, HORIZON - 15, 10, HORIZON - 15, 40, HORIZON + 0, canvas);

          baum1 = getBaum1(ereignis);
          // Christmas trees keep their own colours; other trees are darkened with the faded white.
          if (!forceFastAndDirty && ereignis != EREIGNIS_XMAS) {
            baum1.setColorFilter(fadedWhite, PorterDuff.Mode.MULTIPLY);
          }
          baum1.draw(canvas);

          hill(40, HORIZON + 10, 70, HORIZON - 5, 75, HORIZON - 5, 90, HORIZON + 10, canvas);

          baum2 = getBaum2(ereignis);
          if (!forceFastAndDirty && ereignis != EREIGNIS_XMAS) {
            baum2.setColorFilter(fadedWhite, PorterDuff.Mode.MULTIPLY);
          }
          baum2.draw(canvas);

          // The house image is chosen when the drawable is created, so a change in the snow layer
          // shows only after destroyObjects.
          haus = getHaus(getSharedPrefInt("snowLayer",0) ==1);
          if (!forceFastAndDirty) {
            haus.setColorFilter(fadedWhite, PorterDuff.Mode.MULTIPLY);
          }
          haus.draw(canvas);

          if (weather.id != -1) {
            // Chimney smoke appears below 10 degrees, and only with valid weather.
            if (weather.temp < 10) {
              rauch = getRauch();
              if (!forceFastAndDirty) {
                rauch.setColorFilter(fadedWhite, PorterDuff.Mode.MULTIPLY);
              }
              rauch.draw(canvas);
            }
          }
          // Windows light up when Bluetooth is on, or in dim light from 7:00 onwards, or during
          // Samhain. Colour priority is red for Samhain, then cyan for Bluetooth, then white in
          // forecast mode, then yellow.
          if(bluetoothOn() ||
                  ((lightFactor < .8) && (today.get(Calendar.HOUR_OF_DAY) >= 7 || ereignis == EREIGNIS_SAMHAIN))){
            if (ereignis == EREIGNIS_SAMHAIN){
              getHelleFenster(Color.RED);
            } else
            if (bluetoothOn()){
              getHelleFenster(Color.CYAN);
            }else
            if (forecast > -1) {
              getHelleFenster(Color.WHITE);
            } else {
              getHelleFenster(Color.YELLOW);
            }
            helleFenster.setColor(halfFade(helleFenster.color));
            helleFenster.draw(canvas);
          }

          if (showMimebex) {
            // The figure depends on the hour and rain. A hour that matches but fails its rain
            // check keeps whichever figure is cached, and any other hour clears it.
            switch (today.get(Calendar.HOUR_OF_DAY)) {
              case 7:
              case 8:
                if (!isRain) {
                  mimebex = getMimebex(R.drawable.mimebex_morning);
                }
                break;
              case 9:
              case 10:
                if (isRain) {
                  mimebex = getMimebex(R.drawable.mimebex_rain);
                }
                break;
              case 21:
              case 22:
                if (!isRain) {
                  mimebex = getMimebex(R.drawable.mimebex_pyjama);
                }
                break;
              default:
                mimebex = null;
            }
            if (mimebex != null) {
              if (!forceFastAndDirty) {
                mimebex.setColorFilter(halfFade(Color.WHITE), PorterDuff.Mode.MULTIPLY);
              }
              mimebex.draw(canvas);
            }
          }
          // During Samhain the skeleton drawable goes through the same 30-minute cache as the
          // other figure images.
          if (ereignis == EREIGNIS_SAMHAIN) {
            mimebex = getMimebex(R.drawable.skelett);
            if (!forceFastAndDirty) {
              mimebex.setColorFilter(halfFade(Color.WHITE), PorterDuff.Mode.MULTIPLY);
            }
            mimebex.draw(canvas);
          }

          // This save is matched by the first of the two final restores.
          canvas.save();
          battFlower(forceFastAndDirty, canvas, ereignis == EREIGNIS_SAMHAIN);
          temperatureFlower(forceFastAndDirty, canvas, ereignis == EREIGNIS_SAMHAIN);

          // The mushroom image reflects the connection speed class, or the Samhain variant during
          // the event.
          pilz = getPilz(ereignis == EREIGNIS_SAMHAIN);
          if (!forceFastAndDirty) {
            pilz.setColorFilter(halfFade(Color.WHITE), PorterDuff.Mode.MULTIPLY);
          }
          pilz.draw(canvas);

          if (isRain) {
            rain(1, canvas);
          }
          if (isSchnee) {
            snow(forceFastAndDirty, canvas, fadedWhite);
          }
          if (isHagel) {
            snow(forceFastAndDirty, canvas, fade(hagelFarbe));
          }
          // Lightning is re-formed on each draw through getBlitz before it is painted.
          if (weatherProvider.isBlitz(weather.id)) {
            getBlitz();
            blitz.draw(canvas);
          }
          // Fog is a white gradient from one third of the screen height to fully transparent at
          // the bottom.
          if (wProvider.isNebel(weather.id)){
            if (!forceFastAndDirty) {
              nebelFarbe1 = fade(255, 255, 255, 255);
              nebelFarbe2 = fade(0, 255, 255, 255);
              nebelGradient = new LinearGradient(0, SCREEN_H / 3, 0, SCREEN_H, nebelFarbe1, nebelFarbe2, Shader.TileMode.CLAMP);
            }
            paint.setColor(nebelFarbe1);
            paint.setShader(nebelGradient);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            canvas.drawRect(0, 0, SCREEN_W, SCREEN_H, paint);
            paint.setShader(null);
          }
          // The permission message replaces the debug overlay whenever location access was
          // refused.
          if (!isLocationPermission) {
            userMsg(canvas,"Please give location permissions.");
          }else {
          if (debug) {
            debugInfo(canvas);
          }
          }
          canvas.restore();

          canvas.restore();
        }
      } catch (Exception e) {
        // Any failure while painting is logged and the frame is still posted through the finally
        // block, so the surface is always unlocked.
        Log.e("TWP", e.getMessage());
      } finally {
        if (canvas != null) {
          holder.unlockCanvasAndPost(canvas);
        }
      }
      // Clears any queued repaint before scheduling the next one, so at most one is pending; while
      // hidden none is scheduled.
      handler.removeCallbacks(drawRunner);
      if (visible) {
        handler.postDelayed(drawRunner, min*10);
      }
    }

    /**
     * Returns the brightness in the hour around a sun event. Within one hour it moves linearly
     * from 0 to 1 (half an hour after gives 0.75, half an hour before gives 0.25). More than an
     * hour before the event it is 0, and more than an hour after it is 1.
     */
    private float lightFactorFromSunEvent(Date now, Date sunEvent) {
      float factor = 1;
      if (nightDaySwitch) {
        float hoursSinceEvent = (float) (now.getTime() - sunEvent.getTime()) / h;
        if (Math.abs(hoursSinceEvent) < 1) {
          factor = 0.5f + (hoursSinceEvent / 2);
        } else
          if (hoursSinceEvent < 0) {
            factor = 0;
          }
      }
      return factor;
    }

    /**
     * Scales each RGB channel by lightFactor and drops alpha. White at a light factor of 0.5
     * becomes (127,127,127).
     */
    private int fade(int color) {
      return Color.rgb(
              (int) (lightFactor * Color.red(color)),
              (int) (lightFactor * Color.green(color)),
              (int) (lightFactor * Color.blue(color)));
    }

    private int fade(int red, int green, int blue) {
      return Color.rgb(
              (int) (red * lightFactor),
              (int) (green * lightFactor),
              (int) (blue* lightFactor) );
    }

    /**
     * Like fade but scaled by halfLight, so small foreground items stay brighter than the
     * landscape at night.
     */
    private int halfFade(int color) {
      return Color.rgb(
              (int) (halfLight * Color.red(color)),
              (int) (halfLight * Color.green(color)),
              (int) (halfLight * Color.blue(color)));
    }

    /**
     * Snow on the ground turns the ground gradient white; these two colours are the gradient's
     * ends.
     */
    private int getErdfarbe1() {
      return getSharedPrefInt("snowLayer", 0) > 0 ? Color.rgb(255, 255, 255) : Color.rgb(0xc2, 0xed, 0xb4);
    }

    private int getErdfarbe2() {
      return getSharedPrefInt("snowLayer", 0) > 0 ? Color.rgb(242, 242, 242) : Color.rgb(0x71, 0xa3, 0x60);
    }

    private int getHuegelFarbe() {
      return getSharedPrefInt("snowLayer", 0)>0 ? Color.rgb(242, 242, 242) : Color.rgb(0x9e, 0xcc, 0x8f);
    }

    /**
     * Blends two colours channel by channel; a proportion of 0 gives lowColor and 1 gives hiColor.
     * Red to yellow at 0.5 gives (255,127,0). The result is always opaque.
     */
    private int colorFade(int lowColor, int hiColor, float proportion) {
      float othProp = 1 - proportion;
      int r = (int) (Color.red(lowColor) * othProp + Color.red(hiColor) * proportion);
      int g = (int) (Color.green(lowColor) * othProp + Color.green(hiColor) * proportion);
      int b = (int) (Color.blue(lowColor) * othProp + Color.blue(hiColor) * proportion);
      return Color.rgb(r, g, b);
    }

    /**
     * Keeps the given alpha and darkens only RGB, for translucent layers such as cloud cover and
     * fog.
     */
    private int fade(int alpha, int red, int green, int blue) {
      return Color.argb(alpha, (int) (red * lightFactor), (int) (green * lightFactor), (int) (blue * lightFactor));
    }

    /**
     * At night the glow keeps its full alpha; in daylight its alpha is scaled by aFactor so the
     * glow fades as light grows.
     */
    private int auroreFade(int alpha, int red, int green, int blue) {
      if (sunFactor < .5) {
        return Color.argb(alpha, red, green, blue);
      } else {
        return Color.argb((int)(aFactor * alpha), red, green, blue);
      }
    }

    /**
     * Draws two layers of short slanted streaks, dark grey and then lighter grey, over the whole
     * scene width. The intensity argument is not used.
     */
    private void rain(float intensity, Canvas canvas) {
      float katetenRatio = -0.1f;
      float strength = 2;
      boolean right = true;
      float oldStrokeWidth = paint.getStrokeWidth();
      // Dividing by mm makes the stroke about 2 pixels wide on the mm-scaled canvas; the old width
      // is restored at the end.
      paint.setStrokeWidth(strength / mm);
      paint.setColor(Color.DKGRAY);
      for (float y = 0; y < SCREEN_H; y += 10) {
        for (float x = 0; x < SCENE_W; x += 5) {
          if (right) {
            // The modulo wraps streaks that slope off the screen back to the top, so the whole
            // height stays covered.
            float rainY1 = (y + x * katetenRatio) % SCREEN_H;
            canvas.drawLine(x, rainY1, x + 2, rainY1 + 2 * strength, paint);
          } else {
            float rainY2 = (y + strength * 0.3f + x * katetenRatio) % SCREEN_H;
            canvas.drawLine(x + 0.3f, rainY2, x + 1.7f, rainY2 + 1.4f * strength, paint);
          }
          // Alternating styles column by column gives the rain an uneven texture.
          if (!right) {
            right = true;
          } else {
            right = false;
          }
        }
      }
      // The second layer slopes the other way on a denser 4 by 8 grid.
      paint.setColor(Color.GRAY);
      strength = 3;
      katetenRatio = 0.2f;
      for (float y = 0; y < SCREEN_H; y += 8) {
        for (float x = 0; x < SCENE_W; x += 4) {
          if (right) {
            float rainY1 = (y + x * katetenRatio) % SCREEN_H;
            canvas.drawLine(x, rainY1, x + 1, rainY1 + strength, paint);
          } else {
            float rainY2 = (y + strength * 0.3f + x * katetenRatio) % SCREEN_H;
            canvas.drawLine(x + 0.3f, rainY2, x + 1.7f, rainY2 + 1.4f * strength, paint);
          }
          if (!right) {
            right = true;
          } else {
            right = false;
          }
        }
      }
      paint.setStrokeWidth(oldStrokeWidth);
    }

    /**
     * Dots two offset grids of flakes across the scene: a 10 by 20 grid sloping up and an 8.6 by
     * 14.2 grid sloping down. The colour is set only on full draws, so hail and snow share
     * whichever colour was last applied.
     */
    private void snow(boolean forceFastAndDirty, Canvas canvas, int farbe) {
      float katetenRatio = -0.1f;
      float strength = 1;
      // A width of 2/mm keeps flake outlines about 2 pixels wide on the scaled canvas.
      snowPaint.setStrokeWidth(2 / mm);
      if (!forceFastAndDirty) {
        snowPaint.setColor(farbe);
      }
      for (float x = 0; x < SCENE_W; x += 10) {
        for (float y = 0; y < SCREEN_H; y += 20) {
          canvas.drawCircle(x, y + x * katetenRatio, strength, snowPaint);
        }
      }
      katetenRatio = 0.2f;
      strength = 0.7f;
      for (float x = 0; x < SCENE_W; x += 8.6) {
        for (float y = 0; y < SCREEN_H; y += 14.2) {
          canvas.drawCircle(x, y + x * katetenRatio, strength, snowPaint);
        }
      }
    }

    /**
     * Builds a closed hill shape from a cubic curve over the top (A to D through B and C) and a
     * quadratic curve back to A, filled with the faded hill colour.
     */
    private void hill(float xA, float yA, float xB, float yB, float xC, float yC, float xD, float yD, Canvas canvas) {
      Path huegelPath = new Path();
      paint.setColor(Color.RED);
      huegelPath.moveTo(xA, yA);
      huegelPath.cubicTo(xB, yB, xC, yC, xD, yD);
      // The return control point has x (xD-xA)/2 and sits 5 below the midpoint of yA and yD. For
      // the first hill, A at -10 and D at 40 put it at x 25.
      huegelPath.quadTo((xD - xA) / 2, (yD + yA) / 2 + 5, xA, yA);
      huegelPath.close();
      paint.setColor(fade(getHuegelFarbe()));
      canvas.drawPath(huegelPath, paint);
    }

    /**
     * Computes the phase once from today's date and caches it in mondPhase until drawMoon's caller
     * or destroyObjects resets it.
     */
    private void getMond() {
      if (mondPhase == -1) {
        mondPhase = mooncalc.moonPhase(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH));
      }
    }

    /**
     * Draws a disc clipped by an offset circle or half-plane to show the phase. Phase 0 draws
     * nothing, and phase 4 or any value without a case draws the full disc.
     */
    private void drawMoon(float x, float y, float r, Canvas canvas, int mondFarbe) {
      paint.setColor(mondFarbe);
      Path clip = new Path();
      canvas.save();
      switch (mondPhase) {
        case 1:
          clip.addCircle(x - r, y, r * 1.5f, Path.Direction.CW);
          canvas.clipPath(clip, Region.Op.DIFFERENCE);
          break;
        case 2:
          clip.addRect(x, y - r * 1.5f, x + r * 1.5f, y + r * 1.5f, Path.Direction.CW);
          canvas.clipPath(clip, Region.Op.REPLACE);
          break;
        case 3:
          clip.addCircle(x + r, y, r * 1.5f, Path.Direction.CW);
          canvas.clipPath(clip, Region.Op.REPLACE);
          break;
        case 5:
          clip.addCircle(x - r, y, r * 1.5f, Path.Direction.CW);
          canvas.clipPath(clip, Region.Op.REPLACE);
          break;
        case 6:
          clip.addRect(x - r * 1.5f, y - r * 1.5f, x, y + r * 1.5f, Path.Direction.CW);
          canvas.clipPath(clip, Region.Op.REPLACE);
          break;
        case 7:
          clip.addCircle(x + r, y, r * 1.5f, Path.Direction.CW);
          canvas.clipPath(clip, Region.Op.DIFFERENCE);
          break;
      }
      if (mondPhase > 0) {
        canvas.drawCircle(x, y, r, paint);
      }
      canvas.restore();
    }

    /**
     * The three small clouds are built once, at fixed positions with the third placed relative to
     * the scene width, and kept until destroyObjects.
     */
    private Cloud getCloud1() {
      if (cloud1 == null) {
        cloud1 = new Cloud();
        cloud1.setColor(Color.WHITE);
        cloud1.form(15, 20, 5);
      }
      return cloud1;
    }

    private Cloud getCloud2() {
      if (cloud2 == null) {
        cloud2 = new Cloud();
        cloud2.setColor(Color.WHITE);
        cloud2.form(40, 25, 7);
      }
      return cloud2;
    }

    private Cloud getCloud3() {
      if (cloud3 == null) {
        cloud3 = new Cloud();
        cloud3.setColor(Color.WHITE);
        cloud3.form(SCENE_W * 0.75f - 30, 20, 6);
      }
      return cloud3;
    }

    /**
     * The big clouds are sized from the cloud size when first built, so a later change in size
     * shows only after destroyObjects.
     */
    private Cloud getBigCloud1() {
      if (bigCloud1 == null) {
        bigCloud1 = new Cloud();
        bigCloud1.setColor(Color.rgb(0xaa, 0xaa, 0xaa));
        bigCloud1.form(0, 30, weatherProvider.getCloudSize(weather.id) * 6f);
      }
      return bigCloud1;
    }

    private Cloud getBigCloud2() {
      if (bigCloud2 == null) {
        bigCloud2 = new Cloud();
        bigCloud2.setColor(Color.rgb(0xb4, 0xb4, 0xb4));
        bigCloud2.form(40, 30, weatherProvider.getCloudSize(weather.id) * 4.5f);
      }
      return bigCloud2;
    }

    /**
     * Prints state lines in red from the top left, one every 3 mm. It calls getLocation and
     * getBatteryLevel, which refresh those values as a side effect.
     */
    private void debugInfo(Canvas canvas) {
      String version = "?";
      try {
        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        version = pInfo.versionName;
      } catch (PackageManager.NameNotFoundException e) {
        Log.e("TWP", "packageName not found" + getPackageName());
      }
      // Text size and stroke are given in mm units so they come out at about 30 and 2 pixels on
      // screen.
      paint.setTextSize((int) (30 / mm) + 1);
      paint.setStrokeWidth((int) (2 / mm));
      paint.setColor(Color.RED);
      canvas.drawText("connection= " + connectionName, 10, 10, paint);
      canvas.drawText("connection state= " + connectionState, 10, 13, paint);
      canvas.drawText("now= " + sdf.format(now.getTime()), 10, 16, paint);
      canvas.drawText("forecast= " + ((getSharedPrefIntFromString("forecast", -1) + 1) * 3), 10, 19, paint);
      canvas.drawText("provider$= " + getSharedPrefString("weatherProvider2", getResources().getString(R.string.default_weather_provider)), 10, 22, paint);
      canvas.drawText("provider= " + weatherProvider.getName(), 10, 25, paint);
      canvas.drawText("wasRain= " + getSharedPrefBool("wasRain"), 10, 28, paint);
      canvas.drawText("location= " + getLocation().getLatitude() + ", " + getLocation().getLongitude(), 10, 31, paint);
      canvas.drawText("sunrise= " + String.valueOf(sunrise), 10, 34, paint);
      canvas.drawText("sunset= " + String.valueOf(sunset), 10, 37, paint);
      canvas.drawText("light factor= " + lightFactor, 10, 40, paint);
      canvas.drawText("battery= " + getBatteryLevel(), 10, 43, paint);
      canvas.drawText("date= " + sdf.format(today.getTime()), 10, 46, paint);
      canvas.drawText("weather.id= " + weather.id, 10, 52, paint);
      canvas.drawText("weather.desc= " + weather.descr, 10, 55, paint);
      canvas.drawText("weather.temp= " + weather.temp, 10, 58, paint);
      canvas.drawText("weather.city= " + weather.city, 10, 61, paint);
      canvas.drawText("battery.status= " + battStatus, 10, 64, paint);
      canvas.drawText("app.version= " + version, 10, 67, paint);
    }
    /**
     * Prints a single red line at the top left in the same style as the debug overlay.
     */
    public void userMsg(Canvas canvas, String msg) {
      paint.setTextSize((int) (30 / mm) + 1);
      paint.setStrokeWidth((int) (2 / mm));
      paint.setColor(Color.RED);
      canvas.drawText(msg, 10, 10, paint);
    }

    /**
     * Reads the sticky battery broadcast without a receiver and returns level/scale as a fraction:
     * 45 of 100 gives 0.45. It also updates battStatus from the same intent.
     */
    private float getBatteryLevel() {
      IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
      Intent batteryStatus = registerReceiver(null, iFilter);
      battStatus = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
      int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
      int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
      return ((float) level) / scale;
    }

    /**
     * On the first call after a surface change it turns the pixel size into millimetres: 254 dpi
     * gives mm = 10, so a 1080 px wide screen becomes 108 mm. It then sets the horizon; SCENE_W is
     * refreshed on every call.
     */
    private void calcMetrics() {
      if (!metricsCalculated) {
        metrics = new DisplayMetrics();
        WindowManager wmanager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wmanager.getDefaultDisplay();
        display.getMetrics(metrics);
        mm = (float) (metrics.xdpi / 25.4);
        // SCREEN_W and SCREEN_H must hold pixel values here, which onSurfaceChanged ensures by
        // setting them right after clearing the guard.
        SCREEN_H = SCREEN_H / mm;
        SCREEN_W = SCREEN_W / mm;
        HORIZON = (int) (SCREEN_H / 2 - 10);
      }
      // A wide scene doubles the width that rain and snow cover, to match the scrolled landscape.
      if (wideScene) {
        SCENE_W = 2 * SCREEN_W;
      } else {
        SCENE_W = SCREEN_W;
      }
      metricsCalculated = true;
    }

    /**
     * Lays the lightning out from near the top right down to just below the horizon on every call.
     */
    private void getBlitz() {
      if (blitz == null) {
        blitz = new Blitz();
      }
      blitz.form(SCREEN_W - 20, 5, SCREEN_W - 22, HORIZON + 5);
    }

    /**
     * Loads the mushroom once and places it in the bottom right corner; it is nulled on network
     * changes and by destroyObjects to pick up a new image.
     */
    private Drawable getPilz(boolean isSamhain) {
      if (pilz == null) {
        if (isSamhain) {
          pilz = getResources().getDrawable(R.drawable.pilz_samhain);
        } else {
          pilz = getResources().getDrawable(getPilzResource());
        }
        pilz.setBounds((int) SCREEN_W - 15, (int) (SCREEN_H - 27), (int) SCREEN_W - 3, (int) (SCREEN_H - 18));
      }
      return pilz;
    }

    /**
     * Maps the connection class to an index stored in the settings, with a different default image
     * per class; unknown and disconnected share one setting.
     */
    private int getPilzResource() {
      switch (connectionState) {
        case CONN_UNKNOWN:
        case CONN_NOT_CONNECTED:
          return pilzResId[getSharedPrefIntFromString("netUnknownMushroom", 0)];
        case CONN_VERY_SLOW:
          return pilzResId[getSharedPrefIntFromString("netVySlowMushroom", 6)];
        case CONN_SLOW:
          return pilzResId[getSharedPrefIntFromString("netSlowMushroom", 1)];
        case CONN_MEDIUM:
          return pilzResId[getSharedPrefIntFromString("netMediumMushroom", 2)];
        case CONN_MEDIUM_FAST:
          return pilzResId[getSharedPrefIntFromString("netMediumFastMushroom", 3)];
        case CONN_FAST:
          return pilzResId[getSharedPrefIntFromString("netFastMushroom", 4)];
        case CONN_VERY_FAST:
          return pilzResId[getSharedPrefIntFromString("netVyFastMushroom", 5)];
        default:
          return pilzResId[getSharedPrefIntFromString("netVySlowMushroom", 6)];
      }
    }

    /**
     * A new resId is loaded only when nothing is cached or the cache is at least 30 minutes old,
     * so a change of figure can take up to half an hour to show.
     */
    private Drawable getMimebex(int resId) {
      if (mimebex == null || System.currentTimeMillis() - mimebexBirth >= 30 * min) {
        mimebexBirth = System.currentTimeMillis();
        mimebex = getResources().getDrawable(resId);
        mimebex.setBounds(20, HORIZON + 15, 37, HORIZON + 33);
      }
      return mimebex;
    }

    /**
     * The winter flag is read only when the drawable is built; the house sits left of centre,
     * straddling the horizon.
     */
    private Drawable getHaus(boolean isWinter) {
      if (haus == null) {
        int res = R.drawable.house;
        if (isWinter){
          res = R.drawable.house_winter;
        }
        haus = getResources().getDrawable(res);
        haus.setBounds(5, HORIZON - 5, 25, HORIZON + 10);
      }
      return haus;
    }

    /**
     * Puts the 100 mm wide rainbow on the half of the screen away from the sun: a sun left of
     * centre starts it at the middle, and otherwise it ends at the middle.
     */
    private Drawable getRegenbogen(int sonneX) {
      if (regenbogen == null) {
        int screenMitte = (int) (SCREEN_W / 2);
        int startX;
        if (sonneX < screenMitte) {
          startX = screenMitte;
        } else {
          startX = screenMitte - 100;
        }
        regenbogen = getResources().getDrawable(R.drawable.regenbogen);
        regenbogen.setBounds(startX, HORIZON - 50, startX + 100, HORIZON);
      }
      return regenbogen;
    }

    /**
     * Placed above the house so the smoke appears to rise from it.
     */
    private Drawable getRauch() {
      if (rauch == null) {
        rauch = getResources().getDrawable(R.drawable.rauch);
        rauch.setBounds(10, HORIZON - 19, 20, HORIZON - 4);
      }
      return rauch;
    }

    /**
     * Loads the first tree for the current event, or by season, and centres it horizontally on the
     * screen at the horizon.
     */
    private Drawable getBaum1(int ereignis) {
      if (baum1 == null) {
        switch (ereignis) {
          case EREIGNIS_XMAS:
            baum1 = getResources().getDrawable(R.drawable.xbaum);
            break;
          case EREIGNIS_SAMHAIN:
            baum1 = getResources().getDrawable(R.drawable.baum11);
            break;
          case EREIGNIS_NICHTS:
          default:
            baum1 = getResources().getDrawable(getBaumResource());
        }
      baum1.setBounds((int) (SCREEN_W / 2), HORIZON - 18, (int) (SCREEN_W / 2 + 20), HORIZON + 7);
      }
      return baum1;
    }

    /**
     * Builds a bird at a random spot in the upper half of the sky; about 30% are the smaller size.
     */
    private Drawable getVogel(int i) {
      if (voegel[i] == null) {
        int randX = (int) (Math.random() * SCREEN_W);
        int randY = (int) (Math.random() * HORIZON / 2);
        voegel[i] = getResources().getDrawable(R.drawable.vogel);
        if (Math.random() < 0.3) {
          voegel[i].setBounds(randX, randY, randX + 7, randY + 2);
        } else {
          voegel[i].setBounds(randX, randY, randX + 10, randY + 3);
        }
      }
      return voegel[i];
    }

    /**
     * Builds a star at a random spot in the upper half of the sky; about 30% are 3 mm and the rest
     * 5 mm.
     */
    private Drawable getStern(int i) {
      if (sterne[i] == null) {
        int randX = (int) (Math.random() * SCREEN_W);
        int randY = (int) (Math.random() * HORIZON / 2);
        sterne[i] = getResources().getDrawable(R.drawable.stern);
        if (Math.random() < 0.3) {
          sterne[i].setBounds(randX, randY, randX + 3, randY + 3);
        } else {
          sterne[i].setBounds(randX, randY, randX + 5, randY + 5);
        }
      }
      return sterne[i];
    }

    /**
     * Builds the second tree as a horizontal mirror of the same image, placed at the right edge so
     * it extends partly beyond the screen.
     */
    private Drawable getBaum2(int ereignis) {
      if (baum2 == null) {
        Bitmap spiegelbild;
        switch (ereignis) {
          case EREIGNIS_XMAS:
            spiegelbild = BitmapFactory.decodeResource(getResources(), R.drawable.xbaum);
            break;
          case EREIGNIS_SAMHAIN:
            spiegelbild = BitmapFactory.decodeResource(getResources(), R.drawable.baum11);
            break;
          case EREIGNIS_NICHTS:
          default:
            spiegelbild = BitmapFactory.decodeResource(getResources(), getBaumResource());
        }
        Matrix m = new Matrix();
        m.preScale(-1, 1);
        Bitmap sb = Bitmap.createBitmap(spiegelbild, 0, 0, spiegelbild.getWidth(), spiegelbild.getHeight(), m, false);
        // Marking the bitmap as default density keeps BitmapDrawable from rescaling it; setBounds
        // decides the drawn size.
        sb.setDensity(DisplayMetrics.DENSITY_DEFAULT);
        baum2 = new BitmapDrawable(sb);
        baum2.setBounds((int) (SCREEN_W - 15), HORIZON - 3, (int) (SCREEN_W + 5), HORIZON + 22);
      }
      return baum2;
    }

    /**
     * Picks a tree image by 30-day bands of the year; in the southern hemisphere the day is
     * shifted by half a year first.
     */
    private int getBaumResource() {
      int res = R.drawable.baum11;
      int date = today.get(Calendar.DAY_OF_YEAR);
      Location loc = WPService.this.getLocation();
      boolean isSueden = loc.getLatitude() < 0;
      if (isSueden) {
        // Day 200 in the south becomes (200+180)%360 = 20, which falls in band 0.
        date = (date + 180) % 360;
      }
      // Bands 0 to 3 and 11 to 12 use the winter image. Day 200 in the north is band 6, and days
      // 360 to 366 form band 12.
      switch (date / 30) {
        case 0:
        case 1:
        case 2:
        case 3:
          res = R.drawable.baum11; // wie januar
          break;
        case 4:
          res = R.drawable.baum4;
          break;
        case 5:
          res = R.drawable.baum5;
          break;
        case 6:
          res = R.drawable.baum6;
          break;
        case 7:
          res = R.drawable.baum7;
          break;
        case 8:
          res = R.drawable.baum8;
          break;
        case 9:
          res = R.drawable.baum9;
          break;
        case 10:
          res = R.drawable.baum10;
          break;
        default:
          res = R.drawable.baum5;
          break;
        case 11:
        case 12:
          res = R.drawable.baum11;
          break;

      }
      return res;
    }

    /**
     * Draws the temperature flower at the bottom left with seven petals coloured by temperature;
     * colours are refreshed only on full draws.
     */
    private void temperatureFlower(boolean forceFastAndDirty, Canvas canvas, boolean isSamhain) {
      float x1 = 5;
      float y1 = SCREEN_H - 15;
      float x2 = x1 + 5;
      float y2 = y1 - 10;
      float x3 = x1;
      float y3 = y1 - 2;
      if (!forceFastAndDirty) {
        tempFlowerColor1 = halfFade(getTemperatureColor(isSamhain));
        tempFlowerColor2 = halfFade(isSamhain ? Color.BLACK : Color.WHITE);
      }
      // The centre colour already went through halfFade and is faded again here by lightFactor.
      flower(x1, y1, x2, y2, x3, y3, 7, tempFlowerColor1, fade(tempFlowerColor2), canvas);
    }

    /**
     * Draws the battery flower with five petals. Petals blend by charge level and the centre shows
     * the plug state; both are recomputed on every draw, even fast ones.
     */
    private void battFlower(boolean forceFastAndDirty, Canvas canvas, boolean isSamhain) {
      float x1 = 15;
      float y1 = SCREEN_H - 17;
      float x2 = x1 + 5;
      float y2 = y1 - 10;
      float x3 = x1;
      float y3 = y1 - 2;
      battColor = halfFade(getBattColor(isSamhain));
      battChargingColor = isSamhain ? Color.BLACK : halfFade(getBattChargingColor());
      flower(x1, y1, x2, y2, x3, y3, 5, battColor, battChargingColor, canvas);
    }

    /**
     * AC charging gives red, USB charging gives orange, and any other plug state gives white.
     */
    private int getBattChargingColor() {
      return battStatus == BatteryManager.BATTERY_PLUGGED_AC ? Color.RED : battStatus == BatteryManager.BATTERY_PLUGGED_USB ? Color.rgb(0xff, 0x96, 0x26) : Color.WHITE;
    }

    /**
     * Blends from the 0% to the 50% colour below half charge and from 50% to 100% above; 0.75 sits
     * midway between the 50% and 100% colours. Samhain always gives red.
     */
    private int getBattColor(boolean isSamhain) {
      int color = Color.RED;
      if (!isSamhain){
      float bLevel=getBatteryLevel();
      if (bLevel <= 0.5) {
        color = colorFade(getSharedPrefInt("batt0Color", Color.RED), getSharedPrefInt("batt50Color", Color.YELLOW), bLevel * 2);
      } else {
        color = colorFade(getSharedPrefInt("batt50Color", Color.YELLOW), getSharedPrefInt("batt100Color", Color.GREEN), (bLevel - 0.5f) * 2);
      }
      }
      return color;
    }

    /**
     * Draws a curved stem from the head down to the base, a ring of oval petals around the head
     * with a radial gradient from centre to petal colour, and a small leaf at (x3, y3).
     */
    private void flower(float x1, float y1, float x2, float y2, float x3, float y3, int nbPetals, int petalsColor, int centerColor, Canvas canvas) {
      Path path = new Path();
      // 360 / nbPetals is integer division: five petals are 72 degrees apart and seven are 51
      // apart.
      float angle = 360 / nbPetals;
      paint.setStrokeWidth(0.7f);
      paint.setColor(fade(0x3e, 0xad, 0x2f));
      paint.setStyle(Paint.Style.STROKE);
      path.moveTo(x2, y2);
      path.quadTo(x1, y1 - 3, x1, y1);
      canvas.drawPath(path, paint);
      paint.setStyle(Paint.Style.FILL_AND_STROKE);
      paint.setShader(new RadialGradient(x2, y2, 3, centerColor, petalsColor, Shader.TileMode.CLAMP));
      canvas.save();
      for (int i = 0; i < nbPetals; i++) {
        // Each petal is the same oval pointing right from the head, with the canvas rotated one
        // more step before each draw.
        canvas.rotate(angle, x2, y2);
        RectF f = new RectF(x2, (y2 - 1), x2 + 5, (y2 + 1));
        canvas.drawOval(f, paint);
      }
      canvas.restore();
      paint.setShader(null);
      paint.setStyle(Paint.Style.FILL_AND_STROKE);
      paint.setStrokeWidth(2);
      paint.setStyle(Paint.Style.FILL_AND_STROKE);
      // The leaf is a closed two-curve shape in the last paint colour, with the shader already
      // cleared.
      Path path2 = new Path();
      path2.moveTo(x3, y3);
      path2.quadTo(x3 - 3, y3, x3 - 3, y3 - 4);
      path2.quadTo(x3 + 1, y3 - 4, x3, y3);
      path2.close();
      canvas.drawPath(path2, paint);
    }

    /**
     * Maps temperature to a colour through ten-degree bands from -20 to 40, blending the two user
     * colours at each band's ends; 15 lies between the temp10 and temp20 colours. Values above 40
     * or below -20 use the end colours, and missing weather gives black.
     */
    private int getTemperatureColor(boolean isSamhain) {
      int color = Color.RED;
      if (!isSamhain){
      if (weather.id == -1) {
        color = Color.BLACK;
      } else
        if (weather.temp >= 10 && weather.temp < 20) {
          color = colorFade(getSharedPrefInt("temp10", Color.GREEN), getSharedPrefInt("temp20", Color.YELLOW), (weather.temp - 10) / 10);
        } else
          if (weather.temp >= 20 && weather.temp < 30) {
            color = colorFade(getSharedPrefInt("temp20", Color.YELLOW), getSharedPrefInt("temp30", Color.RED), (weather.temp - 20) / 10);
          } else
            if (weather.temp >= 0 && weather.temp < 10) {
            color = colorFade(getSharedPrefInt("temp00", Color.WHITE), getSharedPrefInt("temp10", Color.GREEN), weather.temp / 10);
          }else
            if (weather.temp >= -10 && weather.temp < 0) {
            color = colorFade(getSharedPrefInt("temp_10", Color.BLUE), getSharedPrefInt("temp00", Color.WHITE), (weather.temp + 10) / 10);
          } else
            if (weather.temp >= 30 && weather.temp < 40) {
            color = colorFade(getSharedPrefInt("temp30", Color.RED), getSharedPrefInt("temp40", Color.MAGENTA), (weather.temp - 30) / 10);
          } else
            if (weather.temp >= -20 && weather.temp < -10) {
            color = colorFade(getSharedPrefInt("temp_20", Color.MAGENTA), getSharedPrefInt("temp_10", Color.BLUE), (weather.temp + 20) / 10);
          } else
            if (weather.temp>=40){
            color=getSharedPrefInt("temp40", Color.MAGENTA);
          }else
            if (weather.temp<=-20){
            color=getSharedPrefInt("temp_20", Color.MAGENTA);
          } else {
            color = 0;
          }
          }
      return color;
    }

    /**
     * Creates a new window shape in the given colour on every call, anchored at x 5 on the
     * horizon.
     */
    private void getHelleFenster(int color) {
      helleFenster=new Fenster(color);
      helleFenster.setOrigin(5, HORIZON);
      helleFenster.form();
    }

    /**
     * Starts drawing and broadcasts when shown, and stops both when hidden. In either case it
     * fetches weather if a location is known and the last request is over an hour old.
     */
    @Override
    public void onVisibilityChanged(boolean visible) {
      this.visible = visible;
      if (visible) {
        handler.post(drawRunner);
        registerEventReceivers();
      } else {
        unregisterEventReceivers();
        handler.removeCallbacks(drawRunner);
      }
      // Locks on the Calendar in today, which is set by the first draw.
      synchronized (today) {
        if (WPService.this.location != null &&  System.currentTimeMillis()- lastWeatherUpdate > h) {
          updateWeather();
        }
      }
    }

    /**
     * Stops drawing and broadcasts when the surface goes away; onVisibilityChanged registers the
     * receivers again when it returns.
     */
    @Override
    public void onSurfaceDestroyed(SurfaceHolder holder) {
      super.onSurfaceDestroyed(holder);
      handler.removeCallbacks(drawRunner);
      unregisterEventReceivers();
    }

    /**
     * Resets metrics and cached shapes for the new size, then repaints in fast mode with the
     * existing colours.
     */
    @Override
    public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
      metricsCalculated = false;
      destroyObjects();
      // The new size is stored in pixels after the guard is cleared, so calcMetrics converts it
      // exactly once.
      SCREEN_W = width;
      SCREEN_H = height;
      calcMetrics();
      draw(true);
    }

    /**
     * Drops every cached shape and drawable, and the moon phase, so the next draw rebuilds them
     * with current bounds, settings and season. Stars and birds are not cleared.
     */
    private void destroyObjects() {
      Log.d("TWP", "destroy graphic objects");
      blitz = null;
      haus = null;
      mimebex = null;
      cloud1 = null;
      cloud2 = null;
      cloud3 = null;
      bigCloud1 = null;
      bigCloud2 = null;
      helleFenster = null;
      mondPhase = -1;
      baum1 = null;
      baum2 = null;
      pilz = null;
      rauch = null;
      regenbogen = null;
    }

    /**
     * Turns the launcher's pixel offset into mm and repaints quickly so scrolling stays smooth.
     */
    @Override
    public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
      super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
      // offsetY is stored but not used by draw.
      offsetY = yPixelOffset / mm;
      if (wideScene){
        offsetX = xPixelOffset / mm;
      }else {
        offsetX = 0;
      }
      draw(true);
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
    }

    /**
     * Each scheduled frame first checks whether sunrise and sunset need recalculating for the day,
     * then does a full draw that schedules the next frame.
     */
    final Runnable drawRunner = new Runnable() {
      @Override
      public void run() {
        calcSunEvents(false);
        draw(false);
      }
    };
  }

}
