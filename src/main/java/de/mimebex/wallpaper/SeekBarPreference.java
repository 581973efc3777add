/*
 * A preference row that adds a seek bar to the framework's row when its view is created, and
 * refills the bar from max and progress on every bind. Only user moves that the change listener
 * accepts update progress and the stored int. setMax and setProgress change just the fields and
 * ask for a rebind.
 */
package de.mimebex.wallpaper;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * The framework's preference row plus a SeekBar; the progress is stored as an int.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

	private int max = 100;
	private int progress;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMax(int max) {
		this.max = max;
		notifyChanged();
	}

	public void setProgress(int progress) {
		this.progress = progress;
		notifyChanged();
	}

	public int getProgress() {
		return progress;
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		progress = getPersistedInt(progress);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		View view = super.onCreateView(parent);
		// The cast below needs the framework row to be a LinearLayout. Width 0 with weight 1 gives
		// the bar whatever width is left in the row.
		SeekBar bar = new SeekBar(getContext());
		bar.setId(android.R.id.progress);
		((LinearLayout) view).addView(bar, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		return view;
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		SeekBar bar = view.findViewById(android.R.id.progress);
		// The listener is detached while max and progress are pushed into the bar, so those calls
		// never reach onProgressChanged.
		bar.setOnSeekBarChangeListener(null);
		bar.setMax(max);
		bar.setProgress(progress);
		bar.setOnSeekBarChangeListener(this);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
		if (fromUser && callChangeListener(value)) {
			progress = value;
			persistInt(value);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
