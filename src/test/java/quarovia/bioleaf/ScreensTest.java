/*
 * Checks that every button and menu item reaches its screen, and that the language setting changes
 * the start screen's texts and logo. Each click queues an intent, which StartApp.opened takes off
 * in order and builds, so the assertions follow the clicks one by one.
 */
package quarovia.bioleaf;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static quarovia.bioleaf.StartApp.opened;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.Menu;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void assertShows(Activity from, Class<? extends Activity> screen, int text) {
        // Builds the screen that the last click started and compares its text view with the
        // expected string resource.
        assertEquals(from.getString(text), text(opened(from, screen), R.id.tv_text));
    }

    @Test
    public void opensEachScreenFromItsButtonOrMenuItem() throws Exception {
        Activity upload = StartApp.launch();
        upload.findViewById(R.id.btn_upload_ajuda).performClick();
        assertShows(upload, helppage1.class, R.string.text_help);
        upload.findViewById(R.id.btn_termos).performClick();
        assertShows(upload, ActivityTermos.class, R.string.text_terms);
        upload.findViewById(R.id.btn_cite).performClick();
        assertShows(upload, ActivityCite.class, R.string.text_cite);
        shadowOf(upload).clickMenuItem(R.id.action_about);
        assertShows(upload, ActivityAbout.class, R.string.text_about);
        shadowOf(upload).clickMenuItem(R.id.action_developer);
        assertShows(upload, ActivityDeveloper.class, R.string.text_developer);
        shadowOf(upload).clickMenuItem(R.id.action_settings);
        // The settings screen has no text view, so only which activity opened is checked.
        opened(upload, ActivitySettings.class);

        // A blank 40x30 mask is put in place before the measuring screen is built; only its menu
        // is used.
        ActivityMain.bmpSalvo = Bitmap.createBitmap(40, 30, Bitmap.Config.RGB_565);
        Activity main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        Menu menu = shadowOf(main).getOptionsMenu();
        // Its menu holds just two items, about and developer, with no settings entry.
        assertEquals(2, menu.size());
        shadowOf(main).clickMenuItem(R.id.action_about);
        assertShows(main, ActivityAbout.class, R.string.text_about);
        shadowOf(main).clickMenuItem(R.id.action_developer);
        assertShows(main, ActivityDeveloper.class, R.string.text_developer);
    }

    /** Picks a language in the settings screen, opened from the start screen's menu, then starts again. */
    private static Activity chooseLanguage(Activity upload, int choice) throws Exception {
        shadowOf(upload).clickMenuItem(R.id.action_settings);
        ActivitySettings settings = opened(upload, ActivitySettings.class);
        ListView preferences = settings.getListView();
        // Position 0 of the preference list is the language preference; clicking it opens its
        // choice dialog.
        preferences.performItemClick(null, 0, 0);
        // Idling the main looper lets the dialog appear before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ListView languages = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        languages.performItemClick(languages.getChildAt(choice), choice, choice);
        // Idles again so the pick takes effect before the settings screen is finished.
        shadowOf(Looper.getMainLooper()).idle();
        settings.finish();
        // A fresh launch builds a new start screen, which shows the chosen language.
        return StartApp.launch();
    }

    /** The colour of the logo, which tells the Portuguese one from the English one. */
    private static int logo(Activity upload) {
        ImageView logo = upload.findViewById(R.id.iv_logo2);
        // One pixel inside the logo is enough, since the two logos differ in colour there.
        return Leaves.shown(logo).getPixel(32, 32);
    }

    private static void assertStartScreen(Activity upload, String camera, String cite, String about, int logo) {
        assertEquals(camera, text(upload, R.id.tv_capture_image));
        assertEquals(cite, ((Button) upload.findViewById(R.id.btn_cite)).getText().toString());
        Menu menu = shadowOf(upload).getOptionsMenu();
        // onMenuOpened is called by hand, as Android would call it when the menu opens, before the
        // item titles are read.
        upload.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, menu);
        assertEquals(about, menu.findItem(R.id.action_about).getTitle().toString());
        assertEquals(logo, logo(upload));
    }

    @Test
    public void languageRoundTrip() throws Exception {
        Activity upload = StartApp.launch();
        // English comes first, then choice 1 gives Portuguese and choice 0 goes back to English.
        assertStartScreen(upload, "Camera", "How to cite", "About", 0xFF2E7D32);
        upload = chooseLanguage(upload, 1);
        assertStartScreen(upload, "Câmera", "Como citar", "Sobre", 0xFF00838F);
        upload = chooseLanguage(upload, 0);
        assertStartScreen(upload, "Camera", "How to cite", "About", 0xFF2E7D32);
    }
}
