/*
 * Runs the wallpaper against the weather server at fixed places and checks the notifications it
 * posts: id 1 for the weather and id 2 for a failed provider. It also tests each provider's id
 * classification and parsers on their own. Setting changes for a running wallpaper are both
 * committed and sent through SceneTest.setPref, so the stored setting and the service agree.
 */
package de.mimebex.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(Host.app());
	}

	private static ShadowNotificationManager notifications() {
		return shadowOf(Host.app().getSystemService(NotificationManager.class));
	}

	private static String title(int id) {
		Notification n = notifications().getNotification(id);
		// title gives null for a missing notification, while text assumes the notification exists
		// and throws otherwise.
		return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
	}

	private static String text(int id) {
		return notifications().getNotification(id).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	/** The wallpaper shown at lat/lon, with its first weather fetch done. */
	private static void wallpaperAt(double lat, double lon) throws Exception {
		Host.device(lat, lon, 80);
		// show() already settles, so the first fetch's notification is present on return.
		Host.show(Host.service());
	}

	@Test
	public void openWeatherMapNotifiesTemperature() throws Exception {
		wallpaperAt(53.55, 9.99);
		assertEquals("Hamburg 12°", title(1));
		assertEquals("light rain (open weather map)", text(1));

		prefs().edit().putString("notif_unit", "F").commit();
		SceneTest.setPref("notif_unit", "F");
		assertEquals("Hamburg 53°", title(1));

		prefs().edit().putString("notif_unit", "N").commit();
		SceneTest.setPref("notif_unit", "N");
		// Unit N removes the weather notification.
		assertNull(title(1));
	}

	@Test
	public void forecastSlotGivesItsEntry() throws Exception {
		// Stored as a string, because WeatherTask reads it with getSharedPrefIntFromString.
		prefs().edit().putString("forecast", "5").commit();
		SimpleDateFormat sdf = new SimpleDateFormat("EEE HH:mm");
		// The expected slot time is formatted before and after the fetch, so a minute that rolls
		// over in between still matches one of them.
		String before = sdf.format(new Date(System.currentTimeMillis() + 18 * 3600000L));
		wallpaperAt(53.55, 9.99);
		String after = sdf.format(new Date(System.currentTimeMillis() + 18 * 3600000L));
		String title = title(1);
		assertTrue(title, title.equals("Hamburg, " + before + ", 12°") || title.equals("Hamburg, " + after + ", 12°"));
	}

	@Test
	public void yahooGoesThroughTheWoeidLookup() throws Exception {
		prefs().edit().putString("weatherProvider2", "yahoo").commit();
		wallpaperAt(38.72, -9.14);
		assertEquals("Lisbon 17°", title(1));
		assertEquals("partly cloudy (yahoo)", text(1));
	}

	@Test
	public void weatherbitAnswerIsParsed() throws Exception {
		prefs().edit().putString("weatherProvider2", "wbit").commit();
		wallpaperAt(59.91, 10.75);
		assertEquals("Oslo 4°", title(1));
		assertEquals("thunderstorm with rain (wbit)", text(1));
	}

	@Test
	public void failingFetchSwitchesToTheNextProvider() throws Exception {
		wallpaperAt(48.11, -1.68); // no place of the weather service's there
		// The failed fetch moved the provider setting on by one, from open weather map to yahoo.
		assertEquals("yahoo", prefs().getString("weatherProvider2", null));
		assertTrue(title(2), title(2).endsWith("open weather map failed"));
		assertNull(title(1));

		prefs().edit().putString("weatherProvider2", "wbit").commit();
		// Called directly on a fresh service to check the end of the provider order.
		Host.service().weatherServiceFailure();
		assertEquals("open weather map", prefs().getString("weatherProvider2", null)); // wraps past NONE
	}

	@Test
	public void openWeatherMapRules() {
		OpenWeatherProvider p = new OpenWeatherProvider();
		assertFalse(p.isCloudCover(803));
		assertTrue(p.isCloudCover(804));
		// 781 counts as cloud cover while 741 does not, so the 7xx group is split.
		assertTrue(p.isCloudCover(781));
		assertFalse(p.isCloudCover(741));
		assertEquals(0, p.getCloudSize(800));
		assertEquals(1, p.getCloudSize(802));
		assertEquals(2, p.getCloudSize(803));
		assertEquals(3, p.getCloudSize(501));
		assertTrue(p.isRain(202));
		assertFalse(p.isRain(211));
		assertTrue(p.isRain(616));
		assertFalse(p.isRain(611));
		assertTrue(p.isBlitz(299));
		assertFalse(p.isBlitz(300));
		assertTrue(p.isSnow(616));
		assertFalse(p.isSnow(700));
		assertTrue(p.isHagel(612));
		assertFalse(p.isHagel(613));
		assertTrue(p.isNebel(741));
		assertFalse(p.isNebel(711));

		String forecast = "{\"city\":{\"name\":\"X\"},\"list\":[{\"dt\":1000,\"main\":{\"temp\":273.15},\"weather\":[{\"id\":800,\"description\":\"a\"}]},"
				+ "{\"dt\":2000,\"main\":{\"temp\":283.15},\"weather\":[{\"id\":500,\"description\":\"b\"}]}]}";
		// Slot 50 lies past the two list entries and yields the last one. dt in seconds becomes
		// 2000000 ms, and 283.15 becomes 10 degrees, so temperatures are read as Kelvin.
		Weather last = p.parseForecast(forecast, 50);
		assertEquals(500, last.id);
		assertEquals(2000000L, last.date.getTime());
		assertEquals(10f, last.temp, 0.01f);
		// A negative slot, and an answer without the weather fields, both give null.
		assertNull(p.parseForecast(forecast, -1));
		assertNull(p.parseWeather("{\"name\":\"X\"}"));
	}

	@Test
	public void yahooRules() {
		YahooWeatherProvider p = new YahooWeatherProvider();
		assertTrue(p.isRain(5));
		assertTrue(p.isSnow(5));
		assertFalse(p.isRain(7));
		assertTrue(p.isHagel(35));
		assertTrue(p.isBlitz(4));
		assertFalse(p.isBlitz(39));
		assertTrue(p.isNebel(22));
		assertFalse(p.isNebel(23));
		assertTrue(p.isCloudCover(22));
		assertFalse(p.isCloudCover(23));
		assertEquals(3, p.getCloudSize(18));
		assertEquals(0, p.getCloudSize(19));
		assertEquals(2, p.getCloudSize(44));
		assertEquals(1, p.getCloudSize(34));
		Weather w = p.parseWeather("{\"query\":{\"results\":{\"channel\":{\"location\":{\"city\":\"X\"},"
				+ "\"item\":{\"condition\":{\"code\":\"32\",\"temp\":\"50\",\"text\":\"sunny\"}}}}}}");
		// A temperature of 50 comes out as 10, so the yahoo parser reads it as Fahrenheit.
		assertEquals(10f, w.temp, 0.001f);
		assertEquals(32, w.id);
		assertNull(p.parseWeather("{\"query\":{}}"));
		// With no lookup URL set, getWoeid gives null.
		assertNull(new WoeidHttpClient().getWoeid());
	}

	@Test
	public void weatherbitRules() {
		WeatherBitProvider p = new WeatherBitProvider();
		// 233 counts as blitz and hail but not rain, because isRain's thunder ranges skip it.
		assertTrue(p.isBlitz(233));
		assertTrue(p.isHagel(233));
		assertFalse(p.isRain(233));
		assertTrue(p.isRain(232));
		assertTrue(p.isRain(302));
		assertTrue(p.isRain(610));
		assertTrue(p.isSnow(610));
		assertFalse(p.isRain(611));
		assertTrue(p.isHagel(612));
		assertFalse(p.isHagel(621));
		assertTrue(p.isNebel(700));
		assertTrue(p.isNebel(751));
		assertFalse(p.isNebel(800));
		assertFalse(p.isCloudCover(803));
		assertTrue(p.isCloudCover(804));
		assertTrue(p.isCloudCover(900));
		assertTrue(p.isRain(900));
		assertEquals(0, p.getCloudSize(800));
		assertEquals(1, p.getCloudSize(802));
		assertEquals(2, p.getCloudSize(803));
		assertEquals(3, p.getCloudSize(601));
		assertEquals(0, p.getCloudSize(741));
		// An empty data array throws on getJSONObject(0), and the parser's catch turns that into
		// null.
		assertNull(p.parseWeather("{\"data\":[]}"));
	}
}
