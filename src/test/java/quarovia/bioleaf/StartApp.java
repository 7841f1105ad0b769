/*
 * launch resolves and builds the launcher activity, opened turns the next queued activity start
 * into a built screen, and save draws a whole window to a file. The other tests reach every screen
 * through these, so a change to the manifest's launcher entry affects all of them.
 */
package quarovia.bioleaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app as a launcher would: the activity that the manifest's MAIN/LAUNCHER intent names.
 * Run by name (mvn test -Dtest=StartApp), it saves the start screen to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** Resolves the launcher intent through the package manager and starts what it names. */
    public static Activity launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(intent, 0);
        // An assertion, so a manifest without a launcher entry fails with this message instead of
        // an index error.
        assertTrue("no launcher activity in the manifest", !found.isEmpty());
        Class<? extends Activity> launcher =
                Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        // The launcher intent is passed on, so the screen gets it from getIntent as after a real
        // launch.
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    /** Opens the activity that the screen started next and checks that it is the expected one. */
    public static <T extends Activity> T opened(Activity from, Class<T> expected) {
        // getNextStartedActivity removes the intent it returns, so each started screen can be
        // opened only once, in start order.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** Draws the whole window, action bar included, to a PNG. */
    public static void save(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size, so the window must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates the target folder when it is missing.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void start() throws Exception {
        save(launch(), new File("target/start-screen.png"));
    }
}
