/*
 * Each subclass hands a string resource id to the constructor. onCreate inflates the shared text
 * layout, puts that string into its text view and enables the action bar's up arrow, whose press
 * finishes the screen.
 */
package quarovia.bioleaf;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

/**
 * A screen that shows one text from the resources, with back in the action bar. The help, terms,
 * cite, about and developer screens each name their text.
 */
public abstract class ActivityText extends Activity {

	private final int text;

	protected ActivityText(int text) {
		this.text = text;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_text);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		((TextView) findViewById(R.id.tv_text)).setText(text);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		// Every item is reported as handled, though only the up arrow does anything.
		return true;
	}
}
