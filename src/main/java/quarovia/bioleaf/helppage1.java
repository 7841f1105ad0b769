/*
 * Shows the help text through the shared text screen.
 */
package quarovia.bioleaf;

public class helppage1 extends ActivityText {

	public helppage1() {
		super(R.string.text_help);
	}
}
