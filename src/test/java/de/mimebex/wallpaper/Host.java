/*
 * Prepares the device side for tests. device() starts the weather server once, sends AsyncTask
 * work to one background thread, grants location and posts a position and a battery level. show()
 * runs a WPService engine through the picker's lifecycle onto a bitmap. settle() must follow
 * anything that starts a fetch, because results arrive only once that thread drains and the main
 * looper runs.
 */
package de.mimebex.wallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;

import com.android.internal.view.BaseSurfaceHolder;

import java.lang.reflect.Field;
import java.net.BindException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import weatherserver.WeatherServer;

/**
 * The device's and the wallpaper host's part, which Android and its wallpaper picker do: location,
 * battery, a surface to draw on, the engine's calls, and the weather services (their replacement).
 */
class Host {

	private static WeatherServer weatherServer;
	private static ExecutorService background;

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A device at lat/lon whose battery is at level percent, with the location permission granted. */
	static void device(double lat, double lon, int level) throws Exception {
		// Within one sandbox the null check starts the server only once; its port, data and
		// keystore come from system properties.
		synchronized (Host.class) {
			try {
				if (weatherServer == null) {
					weatherServer = new WeatherServer(Integer.getInteger("weather.port"), System.getProperty("weather.data"),
							System.getProperty("weather.keystore"), "weather");
				}
			} catch (BindException e) {
				// started by a test class of another Robolectric sandbox, in this JVM
			}
		}
		// Each call makes a fresh single thread. settle relies on it being single, so that one
		// queued empty task runs only after every earlier AsyncTask.
		background = Executors.newSingleThreadExecutor();
		ShadowPausedAsyncTask.overrideExecutor(background);
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Location location = new Location(LocationManager.PASSIVE_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setTime(System.currentTimeMillis());
		shadowOf(app().getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, location);
		// The broadcast is sticky, so a receiver registered later still gets this level. Scale 100
		// makes the level a percentage, and plugged 0 means running on battery.
		app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
	}

	static WPService service() {
		return Robolectric.setupService(WPService.class);
	}

	/**
	 * Makes an engine of the service and shows it on a screen-sized surface, as the wallpaper picker
	 * does; returns the bitmap behind the surface.
	 */
	static Bitmap show(WPService service) throws Exception {
		DisplayMetrics metrics = app().getResources().getDisplayMetrics();
		Bitmap frame = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
		WallpaperService.Engine engine = service.onCreateEngine();
		// lockCanvas hands out a canvas on frame, so everything the engine draws lands in the
		// returned bitmap. Posting does nothing.
		BaseSurfaceHolder holder = new BaseSurfaceHolder() {
			public void onUpdateSurface() {}
			public void onRelayoutContainer() {}
			public boolean onAllowLockCanvas() { return true; }
			public boolean isCreating() { return false; }
			public void setKeepScreenOn(boolean screenOn) {}
			public Canvas lockCanvas() { return new Canvas(frame); }
			public void unlockCanvasAndPost(Canvas canvas) {}
		};
		set(engine, "mSurfaceHolder", holder);
		// The holder is first put into the engine's private field. Then the calls follow the
		// picker's order: create, surface created, surface size, visible.
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, frame.getWidth(), frame.getHeight());
		set(engine, "mReportedVisible", true);
		engine.onVisibilityChanged(true);
		settle();
		return frame;
	}

	/** Lets background work (the weather fetch) finish, then runs what it posted to the main thread. */
	static void settle() throws Exception {
		// get() blocks until the empty task has run, which on the single thread means the fetch
		// queued before it is done. Idling then runs its onPostExecute.
		background.submit(() -> { }).get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void set(Object engine, String name, Object value) throws Exception {
		Field field = WallpaperService.Engine.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(engine, value);
	}
}
