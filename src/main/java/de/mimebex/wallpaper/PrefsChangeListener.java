/*
 * Change listener bound to one preference; by default it shows the new value as that preference's
 * summary and accepts the change.
 */
package de.mimebex.wallpaper;

import android.preference.Preference;

public class PrefsChangeListener<T extends Preference> 
implements Preference.OnPreferenceChangeListener {

    protected final T pref;

    public PrefsChangeListener(T pref) { this.pref = pref; }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        updateSummary(newValue);
        return true;
    }
    
    /**
     * A null value clears the summary to an empty string instead of showing "null".
     */
    protected void updateSummary(Object newValue) {
		pref.setSummary(newValue == null ? "" : String.valueOf(newValue));
	}
}
