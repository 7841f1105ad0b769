/*
 * Shows the text on how to cite through the shared text screen.
 */
package quarovia.bioleaf;

public class ActivityCite extends ActivityText {

	public ActivityCite() {
		super(R.string.text_cite);
	}
}
