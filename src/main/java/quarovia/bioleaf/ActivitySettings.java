/*
 * Builds its screen from the settings XML resource; the preference framework saves each choice as
 * soon as it is picked.
 */
package quarovia.bioleaf;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/** The language setting, prefLanguage in the default preferences, that ActivityUpload reads. */
public class ActivitySettings extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}
