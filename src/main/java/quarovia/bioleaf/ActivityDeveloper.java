/*
 * Shows the developer text through the shared text screen.
 */
package quarovia.bioleaf;

public class ActivityDeveloper extends ActivityText {

	public ActivityDeveloper() {
		super(R.string.text_developer);
	}
}
