/*
 * A plain holder that a provider's parser fills and returns. Its fields are public and unchecked.
 */
package de.mimebex.wallpaper;

import java.util.Date;

/**
 * The weather as a provider reports it. Id -1 means no valid weather yet.
 */
public class Weather {
	public int id = -1;
	public String descr;
	public String city;
	/** degrees Celsius */
	public float temp;
	/** the time of a forecast entry */
	public Date date;
}
