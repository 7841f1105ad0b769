/*
 * Checks the segmenting screen on a JPEG of the test leaf, the Lab conversion on reference
 * colours, and the largest-region filter on a hand-drawn mask. The segmenting case reads the mask
 * from the image view after each control, so every step compares against masks captured earlier.
 */
package quarovia.bioleaf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SegmentTest {

    private static Bitmap shown(ActivitySegment segment) {
        return Leaves.shown(segment.chosenImageView);
    }

    /**
     * The leaf point must be black, the hole centre white, and a background point near the lower
     * right white.
     */
    private static void assertLeafMask(Bitmap mask) {
        assertTrue(Leaves.isBlack(mask, Leaves.LEAF_X, Leaves.LEAF_Y));
        assertFalse(Leaves.isBlack(mask, Leaves.HOLE_X, Leaves.HOLE_Y));
        assertFalse(Leaves.isBlack(mask, 300, 220));
    }

    @Test
    public void segmentsByLightnessAndLabThenCompletes() throws Exception {
        // The static file is set before the activity is built; the picture is saved as JPEG, so
        // its colours carry compression noise.
        ActivitySegment.imageFile = new File(RuntimeEnvironment.getApplication().getFilesDir(), "leaf.jpg");
        Leaves.picture(new FileOutputStream(ActivitySegment.imageFile), Bitmap.CompressFormat.JPEG);
        ActivitySegment segment = Robolectric.buildActivity(ActivitySegment.class).setup().get();

        // The default lightness mask keeps the picture's full width and also marks the dark speck
        // black.
        Bitmap lightness = shown(segment);
        assertEquals(320, lightness.getWidth());
        assertLeafMask(lightness);
        assertTrue(Leaves.isBlack(lightness, Leaves.SPECK_X, Leaves.SPECK_Y));

        // Switching to Lab enables the slider, which lightness mode leaves disabled.
        segment.findViewById(R.id.radioButton).performClick();
        assertTrue(segment.seekBar.isEnabled());
        Bitmap lab = shown(segment);
        assertLeafMask(lab);

        // Released at 0, the threshold drops by 20 and the green leaf turns white.
        SeekBar.OnSeekBarChangeListener slider = shadowOf(segment.seekBar).getOnSeekBarChangeListener();
        segment.seekBar.setProgress(0);
        slider.onStopTrackingTouch(segment.seekBar);
        // A change in the black count shows that the new threshold was applied.
        assertNotEquals(Leaves.countBlack(lab), Leaves.countBlack(shown(segment)));

        // Refresh puts the slider back at 20 and restores the first Lab mask.
        segment.findViewById(R.id.btn_refresh).performClick();
        assertEquals(20, segment.seekBar.getProgress());
        assertEquals(Leaves.countBlack(lab), Leaves.countBlack(shown(segment)));

        segment.findViewById(R.id.radioButton2).performClick();
        assertFalse(segment.seekBar.isEnabled());
        // In lightness mode, refresh restores the first lightness mask.
        segment.findViewById(R.id.btn_refresh).performClick();
        assertEquals(Leaves.countBlack(lightness), Leaves.countBlack(shown(segment)));

        // Completing passes the mask on through ActivityMain.bmpSalvo, where the leaf and hole
        // survive and the separate speck does not.
        segment.findViewById(R.id.btn_complete).performClick();
        StartApp.opened(segment, ActivityMain.class);
        assertLeafMask(ActivityMain.bmpSalvo);
        assertFalse("the speck is gone", Leaves.isBlack(ActivityMain.bmpSalvo, Leaves.SPECK_X, Leaves.SPECK_Y));
    }

    @Test
    public void convertsKnownColoursToLab() {
        ColorSpaceConverter converter = new ColorSpaceConverter();
        // White and black are the end points of L; the green and red values are reference results,
        // matched within 0.05.
        assertArrayEquals(new double[] {100, 0, 0}, converter.RGBtoLAB(255, 255, 255), 0.05);
        assertArrayEquals(new double[] {0, 0, 0}, converter.RGBtoLAB(0, 0, 0), 0.05);
        assertArrayEquals(new double[] {87.735, -86.183, 83.179}, converter.RGBtoLAB(0, 255, 0), 0.05);
        assertArrayEquals(new double[] {53.241, 80.092, 67.203}, converter.RGBtoLAB(255, 0, 0), 0.05);
    }

    @Test
    public void blobKeepsTheLargestBlackRegionAndItsHoles() {
        // Draws a 20x20 black square at x and y 5 to 24 with a 4x4 white hole at 12 to 15. A
        // separate 4x4 black square sits at x 30 to 33, y 2 to 5.
        Bitmap mask = Bitmap.createBitmap(40, 30, Bitmap.Config.RGB_565);
        mask.eraseColor(0xFFFFFFFF);
        for (int y = 5; y < 25; y++) {
            for (int x = 5; x < 25; x++) {
                mask.setPixel(x, y, x >= 12 && x < 16 && y >= 12 && y < 16 ? 0xFFFFFFFF : 0xFF000000);
            }
        }
        for (int y = 2; y < 6; y++) {
            for (int x = 30; x < 34; x++) {
                mask.setPixel(x, y, 0xFF000000);
            }
        }
        Bitmap blob = new BlobDetection(mask).getBlob(mask);
        // Only the big square survives: 400 - 16 = 384 black pixels, with the hole still white and
        // the small square cleared.
        assertEquals(20 * 20 - 4 * 4, Leaves.countBlack(blob));
        assertTrue(Leaves.isBlack(blob, 5, 5));
        assertFalse(Leaves.isBlack(blob, 13, 13));
        assertFalse(Leaves.isBlack(blob, 31, 3));
    }
}
