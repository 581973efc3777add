/*
 * Keeps ListPreference's behaviour unchanged and only gives it a type of its own, which the
 * settings screen and its test cast to.
 */
package de.mimebex.wallpaper;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A list to choose one entry from, whose entries the settings screen sets; it stores the chosen
 * value as a String.
 */
public class SimpleSpinnerPreference extends ListPreference {

	public SimpleSpinnerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
