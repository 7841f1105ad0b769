/*
 * Shows the about text through the shared text screen.
 */
package quarovia.bioleaf;

public class ActivityAbout extends ActivityText {

	public ActivityAbout() {
		super(R.string.text_about);
	}
}
