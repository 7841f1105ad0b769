/*
 * Displays two results that another screen leaves in static fields: the percentage with two
 * decimals and LAIe with four, both formatted in the default locale. The fields are read only
 * once, in onCreate, so they must be set before this screen is started.
 */
package quarovia.bioleaf;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

/** Shows the result that ActivityMain computed. */
public class ActivityDetails extends Activity {

	/** Damaged share of the leaf, in percent. */
	public static double resultado;
	public static double LAIe;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_details);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		((TextView) findViewById(R.id.tv_resultado)).setText(String.format("%.2f", resultado));
		((TextView) findViewById(R.id.tv_laie)).setText(String.format("%.4f", LAIe));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return true;
	}
}
