/*
 * Checks the drawn wallpaper and its helpers. scene() puts a device at fixed coordinates, stores
 * time of day and month and shows the wallpaper. setPref then feeds setting changes to the running
 * service as the settings screen does. Pixel checks look for the sun and the battery colour, and
 * assertNoError fails on any error logged under TWP. Further tests cover moon phases, dated events
 * and the fallback when location permission is denied.
 */
package de.mimebex.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.Serializable;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SceneTest {

	/** As the settings screen sends a change to the running wallpaper. */
	static void setPref(String name, Serializable value) {
		// Needs a running service, since msgHandler is otherwise null. Idling the main looper lets
		// the handler apply the change before the caller checks the frame.
		Message msg = WPService.msgHandler.obtainMessage();
		Bundle data = new Bundle();
		data.putString("command", "setPref");
		data.putString("prefname", name);
		data.putSerializable("prefvalue", value);
		msg.setData(data);
		WPService.msgHandler.sendMessage(msg);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Bitmap scene(int dayTime, int month) throws Exception {
		Host.device(48.137, 11.575, 60);
		PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putInt("dayTime", dayTime).putInt("month", month).commit();
		return Host.show(Host.service());
	}

	/** Whether the sun stands in the top fifth of the frame. */
	static boolean sunShown(Bitmap frame) {
		// Only exact Color.YELLOW counts, so blended edge pixels never match; the scan stops at
		// the first hit.
		for (int y = 0; y < frame.getHeight() / 5; y++) {
			for (int x = 0; x < frame.getWidth(); x++) {
				if (frame.getPixel(x, y) == Color.YELLOW) {
					return true;
				}
			}
		}
		return false;
	}

	private static void assertNoError() {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TWP")) {
			// Provider parse failures and failed fetches log at error level under TWP, so any of
			// them fails the calling test with its message.
			assertTrue(item.msg, item.type < Log.ERROR);
		}
	}

	@Test
	public void drawsClearDay() throws Exception {
		Bitmap frame = scene(12 * 60 + 1, 6);
		setPref("weatherConditions", "800");
		setPref("temperature", 71);
		assertNoError();
		assertTrue(sunShown(frame));
	}

	@Test
	public void drawsNightWithRainSnowAndThunder() throws Exception {
		Bitmap frame = scene(23 * 60 + 1, 1);
		setPref("temperature", 46);
		// The ids go one after another to the same running scene, and errors are checked after
		// each one.
		for (String id : new String[] {"616", "201", "611"}) {
			setPref("weatherConditions", id);
			assertNoError();
		}
		// snow at -5 degrees leaves a snow layer
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(Host.app()).getInt("snowLayer", 0));
		assertFalse(sunShown(frame));
	}

	@Test
	public void acChargingShowsARedBatteryCentre() throws Exception {
		Host.device(40.42, -3.70, 50);
		PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putString("weatherProvider2", "wbit").putInt("dayTime", 12 * 60 + 1).commit();
		Bitmap frame = Host.show(Host.service());
		// A second sticky broadcast, now plugged into AC and charging, replaces the one device()
		// sent. Idling delivers it to the running wallpaper.
		Host.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 50)
				.putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
		shadowOf(Looper.getMainLooper()).idle();
		// xdpi is pixels per inch and an inch is 25.4 mm, so mm is pixels per millimetre. The
		// sampled point lies 20 mm from the left edge and 27 mm above the bottom.
		float mm = Host.app().getResources().getDisplayMetrics().xdpi / 25.4f;
		int centre = frame.getPixel((int) (20 * mm), (int) (frame.getHeight() - 27 * mm));
		// red, as AC gives; USB's orange has green 0x96 (the gradient to the petals adds a little)
		assertTrue(Integer.toHexString(centre), Color.red(centre) == 0xff && Color.green(centre) < 0x20 && Color.blue(centre) < 0x20);
	}

	@Test
	public void moonPhases() {
		MoonCalc moon = new MoonCalc();
		assertEquals(0, moon.moonPhase(2024, 4, 8)); // new moon, total solar eclipse
		assertEquals(4, moon.moonPhase(2024, 4, 24)); // full moon
		assertEquals(2, moon.moonPhase(2024, 4, 15)); // first quarter
	}

	@Test
	public void eventsAtTheirEdges() {
		// Each neighbouring pair sits one minute apart across the start or end of an event, so the
		// exact boundary minutes are pinned down.
		assertEquals(0, Helpers.getEreignis(new GregorianCalendar(2026, Calendar.OCTOBER, 31, 22, 59)));
		assertEquals(1, Helpers.getEreignis(new GregorianCalendar(2026, Calendar.OCTOBER, 31, 23, 0)));
		assertEquals(1, Helpers.getEreignis(new GregorianCalendar(2026, Calendar.NOVEMBER, 1, 4, 59)));
		assertEquals(0, Helpers.getEreignis(new GregorianCalendar(2026, Calendar.NOVEMBER, 1, 5, 0)));
		assertEquals(2, Helpers.getEreignis(new GregorianCalendar(2026, Calendar.DECEMBER, 25, 0, 0)));
		assertEquals(0, Helpers.getEreignis(new GregorianCalendar(2026, Calendar.DECEMBER, 26, 0, 0)));
	}

	/** A device that enforces the location permission, as Android does. */
	@Implements(LocationManager.class)
	public static class PermissionLocationManager extends ShadowLocationManager {
		@Implementation
		protected Location getLastKnownLocation(String provider) {
			if (Host.app().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != 0) {
				throw new SecurityException("no location permission");
			}
			return super.getLastKnownLocation(provider);
		}
	}

	@Test
	@Config(shadows = PermissionLocationManager.class)
	public void deniedLocationUsesStoredPosition() throws Exception {
		Host.device(48.137, 11.575, 60);
		// Denied after device() granted it, so the service's location lookup throws and the
		// service must fall back.
		shadowOf(Host.app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		WPService service = Host.service();
		String url = service.getWeatherUrl(new OpenWeatherProvider());
		assertFalse(WPService.isLocationPermission);
		// With no lat/lon stored yet, the URL does not carry the device's longitude, since the
		// location could not be read.
		assertTrue(url, url.contains("lat=48.1367") && url.contains("lon=-1.622"));

		// Once lat and lon are stored, a new service uses them instead.
		PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putFloat("lat", 59.914f).putFloat("lon", 10.752f).commit();
		url = Host.service().getWeatherUrl(new OpenWeatherProvider());
		assertTrue(url, url.contains("lat=59.914") && url.contains("lon=10.75"));
		// isLocationPermission is static and the service set it to false. It is restored here, but
		// only if every assertion above passed.
		WPService.isLocationPermission = true;
	}
}
