/*
 * Shows the terms text through the shared text screen.
 */
package quarovia.bioleaf;

public class ActivityTermos extends ActivityText {

	public ActivityTermos() {
		super(R.string.text_terms);
	}
}
