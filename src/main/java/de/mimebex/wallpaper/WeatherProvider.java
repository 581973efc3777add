/*
 * The contract each weather service implements: a name, a request URL, a parser that turns the raw
 * answer into a Weather, and tests that classify the service's own condition ids, whose numbering
 * differs between services.
 */
package de.mimebex.wallpaper;

/**
 * A weather service: where to ask, how to read its answer, and how its condition ids look.
 */
public abstract class WeatherProvider {

	public abstract String getName();

	public abstract String getCurrentRequestURL();

	public abstract Weather parseWeather(String resp);

	public abstract boolean isCloudCover(int id);

	public abstract int getCloudSize(int id);

	public abstract boolean isRain(int id);

	public abstract boolean isBlitz(int id);

	public abstract boolean isSnow(int id);

	public abstract boolean isHagel(int id);

	public abstract boolean isNebel(int id);
}
