/*
 * Builds the screen in code: one padded TextView holding the app name, a blank line and the about
 * text, set as the whole content view.
 */
package nl.quabeno.lowcost;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the app's name and what it does.
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TextView about = new TextView(this);
		about.setPadding(24, 24, 24, 24);
		about.setText(getString(R.string.app_name) + "\n\n" + getString(R.string.about_text));
		setContentView(about);
	}
}
