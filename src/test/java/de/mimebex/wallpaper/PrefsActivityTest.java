/*
 * Drives the settings screen. open() builds PrefsActivity before any wallpaper runs. Helpers find
 * a preference's list row by identity, tap it, or take the ad as the last child of the list's
 * parent. The time-of-day test then starts a wallpaper and checks that a bar change reaches it.
 */
package de.mimebex.wallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrefsActivityTest {

	private ActivityController<PrefsActivity> controller;
	private PrefsActivity activity;

	@Before
	public void open() {
		// Cleared so the screen starts as if no wallpaper were running, whatever an earlier test
		// left in the static.
		WPService.msgHandler = null; // no wallpaper running yet
		controller = Robolectric.buildActivity(PrefsActivity.class).setup();
		activity = controller.get();
	}

	private Preference pref(String key) {
		return activity.getPreferenceScreen().findPreference(key);
	}

	/** The preference's row in the list. */
	private int row(String key) {
		ListAdapter adapter = activity.getListView().getAdapter();
		int i = 0;
		// Compares by identity and has no end check, so the key must have a row in the adapter.
		while (adapter.getItem(i) != pref(key)) {
			i++;
		}
		return i;
	}

	/** A tap on the preference's row. */
	private void click(String key) {
		ListView list = activity.getListView();
		list.performItemClick(null, row(key), list.getAdapter().getItemId(row(key)));
	}

	private AdView ad() {
		ViewGroup parent = (ViewGroup) activity.getListView().getParent();
		// Relies on the ad being added as the last child of the list's parent.
		return (AdView) parent.getChildAt(parent.getChildCount() - 1);
	}

	@Test
	public void opensWithTheAdPlaceholder() {
		assertEquals("ad placeholder", ad().getText().toString());
		assertEquals("time of day: AUTO", pref("dayTime").getTitle().toString());
		assertEquals("temperature: AUTO", pref("temperature").getTitle().toString());
	}

	@Test
	public void timeOfDayBarReachesTheWallpaper() throws Exception {
		Host.device(40.42, -3.70, 60);
		PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putInt("dayTime", 1).putInt("month", 6).commit();
		Bitmap frame = Host.show(Host.service());
		assertFalse(SceneTest.sunShown(frame)); // midnight

		ListView list = activity.getListView();
		// getView builds a fresh row, so this bar goes through onBindView and carries the
		// preference's max, progress and listener.
		SeekBar bar = list.getAdapter().getView(row("dayTime"), null, list).findViewById(android.R.id.progress);
		assertEquals(1440, bar.getMax());
		// Calls the listener as a user drag would, with fromUser true; SeekBarPreference ignores
		// any other change.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 811, true);
		assertEquals("time of day: 13:30", pref("dayTime").getTitle().toString());
		assertEquals(811, PreferenceManager.getDefaultSharedPreferences(Host.app()).getInt("dayTime", 0));

		// The change reaches the running wallpaper through the main looper, so the frame shows the
		// new time only after idling.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(SceneTest.sunShown(frame)); // the wallpaper shows the day
	}

	@Test
	public void yahooSwitchesTheSimulatedWeather() {
		Preference provider = pref("weatherProvider2");
		// The listener must return true for the change to be kept. It also refills the conditions
		// list with yahoo's entry values.
		assertTrue(provider.getOnPreferenceChangeListener().onPreferenceChange(provider, "yahoo"));
		SimpleSpinnerPreference conditions = (SimpleSpinnerPreference) pref("weatherConditions");
		assertArrayEquals(activity.getResources().getStringArray(R.array.yahoo_weathercondition_values), conditions.getEntryValues());
	}

	@Test
	public void forceWeatherUpdateIsNeverStored() {
		click("forceWeatherUpdate");
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).contains("forceWeatherUpdate"));
		click("mimebex");
		// A boolean row does store its value on the same click path, so the absence above comes
		// from forceWeatherUpdate itself.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("mimebex", false));
	}

	@Test
	public void helpOpensTheHelpPage() {
		click("help");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://wallpaper-help.example/twp/help/help.html", intent.getDataString());
	}

	@Test
	public void pausingSilencesTheAd() {
		controller.pause();
		// Pausing the activity must pause the shared ad, and resuming must undo it; the ad's text
		// shows which state it is in.
		assertEquals("ad placeholder (paused)", ad().getText().toString());
		controller.resume();
		assertEquals("ad placeholder", ad().getText().toString());
	}
}
