/*
 * Weather-service replacement (stubs/weather-server). The real weather services can't be reached
 * here, so this small server answers the app's five weather requests in their place: OpenWeatherMap
 * weather and forecast, the Yahoo location lookup and YQL query, and Weatherbit current. It runs as
 * the app's HTTP proxy (Java's http(s).proxyHost/proxyPort): plain http requests arrive with the
 * full URL, https ones through CONNECT and TLS with the key from the given PKCS12 key store, which
 * the app takes as its trust store. Each answer is computed from a data file of places read at
 * start (places.csv beside this file): the place nearest the asked lat/lon (within one degree) or
 * with the asked woeid. An unknown place or path gets status 404.
 *
 * Standalone: java stubs/weather-server/weatherserver/WeatherServer.java PORT DATA KEYSTORE PASSWORD
 */
package weatherserver;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class WeatherServer {

	static class Place {
		String name, woeid, owmText, yahooText, wbitText;
		double lat, lon, celsius;
		int owmId, yahooCode, wbitCode;
	}

	private final List<Place> places = new ArrayList<>();
	private final ServerSocket server;
	private final SSLSocketFactory tls;

	public WeatherServer(int port, String dataFile, String keyStore, String password) throws Exception {
		for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split(",");
			Place p = new Place();
			p.name = f[0];
			p.lat = Double.parseDouble(f[1]);
			p.lon = Double.parseDouble(f[2]);
			p.woeid = f[3];
			p.celsius = Double.parseDouble(f[4]);
			p.owmId = Integer.parseInt(f[5]);
			p.owmText = f[6];
			p.yahooCode = Integer.parseInt(f[7]);
			p.yahooText = f[8];
			p.wbitCode = Integer.parseInt(f[9]);
			p.wbitText = f[10];
			places.add(p);
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			ks.load(in, password.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		tls = context.getSocketFactory();
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(this::accept, "weather-server");
		acceptor.setDaemon(true);
		acceptor.start();
		System.out.println("weather-server: " + places.size() + " places, proxy on 127.0.0.1:" + port);
	}

	public static void main(String[] args) throws Exception {
		new WeatherServer(Integer.parseInt(args[0]), args[1], args[2], args[3]);
		Thread.currentThread().join();
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
				Thread t = new Thread(() -> serve(socket), "weather-request");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			String[] request = readHead(s.getInputStream());
			String url = request[0].split(" ")[1];
			Socket conn = s;
			if (request[0].startsWith("CONNECT ")) {
				s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				SSLSocket ssl = (SSLSocket) tls.createSocket(s, null, s.getPort(), true);
				ssl.setUseClientMode(false);
				conn = ssl;
				request = readHead(ssl.getInputStream());
				url = "https://" + url.split(":")[0] + request[0].split(" ")[1];
			}
			String[] answer = answer(url);
			System.out.println("weather-server: GET " + url + " -> " + answer[0]);
			byte[] body = answer[1].getBytes(StandardCharsets.UTF_8);
			OutputStream out = conn.getOutputStream();
			out.write(("HTTP/1.1 " + answer[0] + "\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: "
					+ body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			out.write(body);
			out.flush();
			conn.close();
		} catch (Exception e) {
			System.out.println("weather-server: " + e);
		}
	}

	/** The request line and header lines, up to the empty line. */
	private static String[] readHead(InputStream in) throws IOException {
		List<String> lines = new ArrayList<>();
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1) {
			if (c == '\n') {
				String l = line.toString(StandardCharsets.US_ASCII.name()).trim();
				if (l.isEmpty()) {
					break;
				}
				lines.add(l);
				line.reset();
			} else {
				line.write(c);
			}
		}
		return lines.toArray(new String[0]);
	}

	/** Status line text and JSON body for a full request URL. */
	String[] answer(String url) {
		Matcher m = Pattern.compile("https?://([^/]+)([^?]*)\\??(.*)").matcher(url);
		if (!m.matches()) {
			return notFound();
		}
		// Parameters such as the API key are never checked here, whereas the real OpenWeatherMap
		// and Weatherbit services reject requests without a valid key.
		String route = m.group(1) + m.group(2);
		Map<String, String> query = new HashMap<>();
		for (String pair : m.group(3).split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		Place p;
		switch (route) {
			case "api.openweathermap.org/data/2.5/weather":
				p = near(query.get("lat"), query.get("lon"));
				// The real current-weather response carries many more fields, such as coord, wind
				// and sys, while this gives only name, weather and main.temp.
				return p == null ? notFound() : ok("{\"name\":" + q(p.name) + ",\"weather\":[" + owmWeather(p)
						+ "],\"main\":{\"temp\":" + kelvin(p) + "}}");
			case "api.openweathermap.org/data/2.5/forecast":
				p = near(query.get("lat"), query.get("lon"));
				if (p == null) {
					return notFound();
				}
				StringBuilder list = new StringBuilder();
				long now = System.currentTimeMillis() / 1000;
				// All 40 three-hour entries repeat the place's one temperature and condition, with
				// dt counted from now, whereas the real forecast varies from entry to entry.
				for (int i = 0; i < 40; i++) {
					list.append(i == 0 ? "" : ",").append("{\"dt\":").append(now + 3 * 3600 * (i + 1))
							.append(",\"main\":{\"temp\":").append(kelvin(p)).append("},\"weather\":[").append(owmWeather(p)).append("]}");
				}
				return ok("{\"city\":{\"name\":" + q(p.name) + "},\"cnt\":40,\"list\":[" + list + "]}");
			case "gws2.maps.yahoo.com/findlocation":
				String[] latLon = query.getOrDefault("q", "").split(",");
				p = latLon.length == 2 ? near(latLon[0], latLon[1]) : null;
				return p == null ? notFound() : ok("{\"ResultSet\":{\"Results\":[{\"woeid\":" + q(p.woeid) + ",\"city\":" + q(p.name) + "}]}}");
			case "query.yahooapis.com/v1/public/yql":
				Matcher woeid = Pattern.compile("woeid\\s*=\\s*\"(\\w+)\"").matcher(query.getOrDefault("q", ""));
				String id = woeid.find() ? woeid.group(1) : null;
				p = null;
				for (Place place : places) {
					if (place.woeid.equals(id)) {
						p = place;
					}
				}
				return p == null ? notFound() : ok("{\"query\":{\"count\":1,\"results\":{\"channel\":{\"location\":{\"city\":" + q(p.name)
						+ "},\"item\":{\"condition\":{\"code\":\"" + p.yahooCode + "\",\"temp\":\"" + Math.round(p.celsius * 1.8 + 32)
						+ "\",\"text\":" + q(p.yahooText) + "}}}}}}");
			case "api.weatherbit.io/v2.0/current":
				p = near(query.get("lat"), query.get("lon"));
				// The real Weatherbit data entry carries many more fields; this one gives only
				// city_name, temp and weather.
				return p == null ? notFound() : ok("{\"count\":1,\"data\":[{\"city_name\":" + q(p.name) + ",\"temp\":" + p.celsius
						+ ",\"weather\":{\"code\":" + p.wbitCode + ",\"description\":" + q(p.wbitText) + "}}]}");
			default:
				return notFound();
		}
	}

	/** The place nearest to lat/lon, if one lies within a degree of it. */
	private Place near(String lat, String lon) {
		Place nearest = null;
		// A place farther than one degree yields null and so a 404, whereas the real services
		// answer for any valid coordinates.
		double best = 1;
		try {
			double la = Double.parseDouble(lat), lo = Double.parseDouble(lon);
			for (Place p : places) {
				double dLon = (p.lon - lo) * Math.cos(Math.toRadians(la));
				double d = Math.sqrt((p.lat - la) * (p.lat - la) + dLon * dLon);
				if (d <= best) {
					best = d;
					nearest = p;
				}
			}
		} catch (RuntimeException e) {
			return null;
		}
		return nearest;
	}

	private static String owmWeather(Place p) {
		return "{\"id\":" + p.owmId + ",\"description\":" + q(p.owmText) + "}";
	}

	private static String kelvin(Place p) {
		return String.format(Locale.ROOT, "%.2f", p.celsius + 273.15);
	}

	private static String q(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static String[] ok(String body) {
		return new String[] {"200 OK", body};
	}

	private static String[] notFound() {
		return new String[] {"404 Not Found", "{\"cod\":404,\"message\":\"unknown place or path\"}"};
	}
}
