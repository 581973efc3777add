/*
 * Renders one wallpaper frame and the settings screen to PNG files. Location, battery, provider,
 * time of day and month come from system properties or their defaults. After the frame it prints
 * every message logged under TWP, and the title and text of notification 1 if one was posted, so a
 * run shows what the weather fetch did.
 */
package de.mimebex.wallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: runs the wallpaper and its settings as Android's wallpaper picker would, on a phone,
 * with the weather from the weather-service replacement. Not part of the test run; run it by name
 * (README). Writes target/wallpaper.png and target/settings.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xxhdpi")
public class WallpaperRun {

	@Test
	public void run() throws Exception {
		Host.device(Double.parseDouble(System.getProperty("wallpaper.lat", "53.551")),
				Double.parseDouble(System.getProperty("wallpaper.lon", "9.994")), Integer.getInteger("wallpaper.battery", 75));
		PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
				.putString("weatherProvider2", System.getProperty("wallpaper.provider", "open weather map"))
				.putInt("dayTime", Integer.getInteger("wallpaper.dayTime", 0))
				.putInt("month", Integer.getInteger("wallpaper.month", 0))
				.commit();
		Bitmap frame = Host.show(Host.service());
		write(frame, "target/wallpaper.png");
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TWP")) {
			System.out.println("TWP: " + item.msg);
		}
		// Gives null when the wallpaper posted no weather notification, as after a failed fetch.
		Notification n = shadowOf(Host.app().getSystemService(NotificationManager.class)).getNotification(1);
		if (n != null) {
			System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " - "
					+ n.extras.getCharSequence(Notification.EXTRA_TEXT));
		}

		View settings = Robolectric.buildActivity(PrefsActivity.class).setup().get().getWindow().getDecorView();
		// The decor view is measured at exactly the frame's width and twice its height, then laid
		// out and drawn into a bitmap of that size; rows below that height are cut off.
		int width = frame.getWidth(), height = 2 * frame.getHeight(); // tall enough for every preference
		settings.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		settings.layout(0, 0, width, height);
		Bitmap screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		settings.draw(new Canvas(screen));
		write(screen, "target/settings.png");
	}

	private static void write(Bitmap bitmap, String file) throws Exception {
		// FileOutputStream throws if the target directory does not exist. Try-with-resources
		// closes the stream even when compress fails.
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("wrote " + file);
	}
}
