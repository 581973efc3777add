/*
 * Settings screen built from the prefs XML: each change is forwarded to the running wallpaper
 * service as a Handler message, so the wallpaper can react while the screen is open. Three seek
 * bars simulate time of day, month and temperature, each with 0 meaning AUTO and a title
 * recomputed from its progress after every change. Choosing a weather provider swaps the list of
 * conditions offered for simulation. An ad view is attached below the list in onCreate, silenced
 * by every callback that hides or leaves the screen and resumed on onResume or regained focus.
 */
package de.mimebex.wallpaper;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.Serializable;

public class PrefsActivity extends PreferenceActivity {
	
	

	/**
	 * Both hand off to static methods of SingletonAd, which holds the ad state outside this
	 * activity.
	 */
	private void silenceAd() { SingletonAd.silenceAd(); }
	private void resumeAd() { SingletonAd.resumeAd(); }
	
    /**
     * Prevent Fragment injection
     */
    @Override
    public boolean isValidFragment(String fragmentName) { return false; }
    
    @Override
    protected void onDestroy() {
    	// Pause, stop and destroy usually arrive one after another on exit, so silenceAd can run
    	// several times in a row for a single exit.
    	silenceAd();
    	super.onDestroy();
    }
    
    @Override
    protected void onPause() {
    	silenceAd();
    	super.onPause();
    }
    
    @Override
    public void onDetachedFromWindow() {
    	silenceAd();
    	super.onDetachedFromWindow();
    }
    
    @Override
    public void onLowMemory() {
    	silenceAd();
    	super.onLowMemory();
    }
    
    @Override
    public void onStop() {
    	silenceAd();
    	super.onStop();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	silenceAd();
    	super.onSaveInstanceState(outState);
    }
    
    @Override
    public void onBackPressed() {
    	silenceAd();
    	super.onBackPressed();
    }
	
	@Override
	protected void onResume() {
		resumeAd();
		super.onResume();
	}

	/**
	 * Keys are provider names as the providers' getName returns them; an unknown name falls
	 * through default into the NO WEATHER entries, so any non-null name gets a list.
	 */
	private void updateSimulWeather(String prov) {
    	SimpleSpinnerPreference simulWeather = (SimpleSpinnerPreference) getPreferenceScreen().findPreference("weatherConditions");
    	switch(prov) {
        case "yahoo":
        	simulWeather.setEntries(R.array.yahoo_weathercondition);
    		simulWeather.setEntryValues(R.array.yahoo_weathercondition_values);
        	break;
        case "wbit":
        	simulWeather.setEntries(R.array.wbit_weathercondition);
    		simulWeather.setEntryValues(R.array.wbit_weathercondition_values);
        	break;
        case "open weather map":
        	simulWeather.setEntries(R.array.open_weathercondition);
    		simulWeather.setEntryValues(R.array.open_weathercondition_values);
        	break;
        default:
        case "NO WEATHER":
        	simulWeather.setEntries(R.array.no_weathercondition);
    		simulWeather.setEntryValues(R.array.no_weathercondition_values);
        	break;
        }
		
	}
 
	@SuppressWarnings("deprecation")
	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Losing focus, for instance under a dialog, silences the ad even though the activity
        // stays resumed.
        if (hasFocus) {
    		resumeAd();
        } else {
    		silenceAd();
        }
    	super.onWindowFocusChanged(hasFocus);
    }
    
	/**
	 * Sends the new Preference (name/value) to Wallpaper Service
	 * @param preference
	 * @param newValue
	 */
	public void notifyWallpaper(Preference preference, Object newValue) {
		// msgHandler is a static field of WPService; when it is null, obtainMessage throws
		// NullPointerException and the change is not sent, though the preference is still saved
		// when the listener returns true.
		Handler h = WPService.msgHandler;
		Message msg;
		try {
			msg = h.obtainMessage();
		}
		catch(NullPointerException ex) {
			return;
		}
		
		// The bundle carries the command name, the preference key and the new value; the cast
		// requires newValue to be Serializable, which String, Boolean and Integer values are.
		Bundle data = new Bundle();
		data.putString("command", "setPref");
		data.putString("prefname", preference.getKey());
		data.putSerializable("prefvalue", (Serializable) newValue);
		msg.setData(data);
		h.sendMessage(msg);
	}
    
	
	/**
	 * The 3 SeekbarPreferences we will use
	 */
	private SeekBarPreference dayTime		= null,
							  month 		= null,
							  temperature	= null;
	
	/**
	 * Shared by the keys registered in onCreate. It forwards the change first, so the service
	 * hears even forceWeatherUpdate, whose false return stops the framework from storing the value
	 * and leaves that preference as a one-shot trigger.
	 */
	Preference.OnPreferenceChangeListener prefListener = new Preference.OnPreferenceChangeListener()
	{public boolean onPreferenceChange(Preference preference, Object newValue) {
			String prefName = preference.getKey();
			
			notifyWallpaper(preference, newValue);
			
			//special cases
			if (prefName.equals("weatherProvider2")) {
				//switch possible weather conditions
				updateSimulWeather((String) newValue);
			}
			else if (prefName.equals("forceWeatherUpdate")) {
				return false;
			}
			return true;
	}};
    
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// Must run before the findPreference calls, which find nothing until the XML is loaded.
		addPreferencesFromResource(R.xml.prefs);
		
		dayTime		= (SeekBarPreference) getPreferenceScreen().findPreference("dayTime");
		month		= (SeekBarPreference) getPreferenceScreen().findPreference("month");
		temperature = (SeekBarPreference) getPreferenceScreen().findPreference("temperature");

		// Progress 0 is AUTO and 1..1440 map to the minutes 0..1439 of a day, so progress 601
		// shows 10:00.
		dayTime.setPersistent(true);
		dayTime.setDefaultValue(0);
		dayTime.setMax(1440);
		setDayTimeTitle();		
		// Overriding onPreferenceChange replaces PrefsChangeListener's summary update; setProgress
		// must come before the title update because the title is read back from getProgress and
		// would otherwise show the old value.
		dayTime.setOnPreferenceChangeListener(new PrefsChangeListener <SeekBarPreference> (dayTime) {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				dayTime.setProgress((int)newValue);
				notifyWallpaper(preference, newValue);	
				setDayTimeTitle();
				return true;
			}
		});

		month.setPersistent(true); 
		month.setDefaultValue(0);
		// 0 is AUTO and 1..12 select a month.
		month.setMax(12);
		setMonthTitle();
		month.setOnPreferenceChangeListener(new PrefsChangeListener <SeekBarPreference> (month) {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				month.setProgress((int)newValue);
				notifyWallpaper(preference, newValue);	
				setMonthTitle();
				return true;
			}
		});
		
		temperature.setPersistent(true);
		temperature.setDefaultValue(0);
		setTemperatureTitle();
		temperature.setOnPreferenceChangeListener(new PrefsChangeListener <SeekBarPreference> (temperature) {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				temperature.setProgress((int)newValue);
				notifyWallpaper(preference, newValue);	
				setTemperatureTitle();
				return true;
			}
		});
		
		//register a prefListener for all other Preferences
		//TODO: get Keys from R.xml.prefs??
		registerPrefListener("scroll"				, prefListener);
		registerPrefListener("night" 				, prefListener);
		registerPrefListener("weatherProvider2" 	, prefListener);
		registerPrefListener("notif_unit"			, prefListener);
		registerPrefListener("debug" 				, prefListener);
		registerPrefListener("forceWeatherUpdate" 	, prefListener);
		registerPrefListener("mimebex" 				, prefListener);
		registerPrefListener("weatherConditions" 	, prefListener);
		
		//set simulated weather according to the current Preference
		updateSimulWeather(getSharedPrefString("weatherProvider2",getResources().getString(R.string.default_weather_provider)));
		
		/*
		 * AdMob
		 */
		AdView ad = SingletonAd.getAdView(this);
        // The ad view may still sit in a parent from an earlier layout, and a view that has a
        // parent cannot be added again; on first use getParent is null and the resulting exception
        // is ignored.
        try {
            ((ViewGroup)ad.getParent()).removeView(ad);
        }catch(Exception ex){}
		
        // NoClassDefFoundError is caught so that, if the ads classes are missing at runtime, the
        // screen simply shows no ad; the ad is added to the list view's parent, which must be a
        // LinearLayout.
        AdRequest adRequest = new AdRequest.Builder().build();
        try {
	        ad.loadAd(adRequest);
	        ((LinearLayout) getListView().getParent()).addView(ad);
        }catch(java.lang.NoClassDefFoundError ex) {}
		
		
	}

	/**
	 * Reads the default shared preferences, the store this screen persists to, so the provider
	 * saved in an earlier session is returned.
	 */
	private String getSharedPrefString(String what, String defaultval) {
	   SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	   return prefs.getString(what,defaultval);
	}
	
	private void setTemperatureTitle() {
		/* 0:     AUTO
		 * other: progress minus 51 is the temperature in °C
		 * */
		int newVal= temperature.getProgress();
		if (newVal == 0) {
			temperature.setTitle("temperature: AUTO");
		}
		else {
			// Progress 71 gives 20°C and (20*18+320)/10f = 68.0°F; progress 1 gives -50°C and
			// -58.0°F.
			int degC = newVal - 51;
			temperature.setTitle("temp: " + degC +"°C / " + ((degC * 18 + 320) / 10f) +"°F");
		}
	}
	
	/**
	 * this will find the Preference for PrefName and attach PrefListener to it
	 * afterwards, this PrefListener will be called when ever the preference changes.
	 * In our Case, this is the PrefListener which notifies the weatherService about the new value
	 * @param PrefName The Key of Preference we wants to register PrefListener for
	 * @param PrefListener Callback PrefListener
	 */
	private void registerPrefListener(String PrefName, Preference.OnPreferenceChangeListener PrefListener)
	{
		// findPreference returns null for a key missing from the XML, so the setter throws
		// NullPointerException, which is logged; later keys are still registered by their own
		// calls.
		try 
		{
			@SuppressWarnings("deprecation")
			Preference pref = getPreferenceScreen().findPreference(PrefName);
			pref.setOnPreferenceChangeListener(prefListener);
		}catch(NullPointerException ex) {Log.e("TWP", "preference "+PrefName+" not found.");}
	}
	
	
	private void setDayTimeTitle() {
		// Progress 0 becomes -1 for AUTO; progress 75 becomes minute 74, split into 74/60 = 1 hour
		// and 14 minutes and shown zero-padded as 01:14.
		int newVal= dayTime.getProgress()-1; //subtract one position for AUTO MODE
		if (newVal == -1) 
			dayTime.setTitle("time of day: AUTO" );
		else {
			int hours = newVal/60; 
			int minutes = newVal -(hours*60);
			dayTime.setTitle("time of day: " + (hours<10?"0":"")+hours + ":" + (minutes<10?"0":"")+minutes); 
		}
	}
	
	private void setMonthTitle() {
		int newVal= month.getProgress();
		if (newVal == 0) 
			month.setTitle("month: AUTO");
		else 
			month.setTitle("month: " + newVal );
	}
	
}
