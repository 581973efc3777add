/*
 * Preference row that adds a large "help" label under the standard preference content and, when
 * tapped, opens the help page in a browser through a VIEW intent.
 */
package de.mimebex.wallpaper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.provider.Browser;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class HelpPref extends Preference {

	/**
	 * The three constructors forward to Preference so the row can be inflated from preference XML.
	 */
	public HelpPref(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public HelpPref(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HelpPref(Context context) {
		super(context);
	}
	
	@Override
	protected View onCreateView(ViewGroup parent) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
                );
		
		TextView linkText = new TextView(this.getContext());
		linkText.setTextAppearance(getContext(), android.R.style.TextAppearance_Large);
		linkText.setText("help");
		
		// The root view is cast to LinearLayout, so the preference layout must have a LinearLayout
		// root or a ClassCastException follows; the label is appended after the default views and
		// fills the width.
		View view = super.onCreateView(parent);
		((LinearLayout)view).addView(linkText,params);
		
		return view;
	}

	@Override
	public void onClick() {
		Uri uri = Uri.parse("http://wallpaper-help.example/twp/help/help.html");
		Intent i = new Intent(Intent.ACTION_VIEW, uri);
		// Passing the package name as the browser application id lets the browser reuse one window
		// for this app instead of opening a new one on each tap.
		i.putExtra(Browser.EXTRA_APPLICATION_ID, getContext().getPackageName());
		getContext().startActivity(i);
	}

}
