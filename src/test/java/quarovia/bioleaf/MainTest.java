/*
 * Drives the measuring screen under Robolectric. Each case puts a mask in the static bmpSalvo and
 * builds the activity, then sends touch events to its image view to pan and to place curve points.
 * It presses complete and reads the details screen's static results. The masks are drawn without
 * anti-aliasing, so expected pixel counts are exact.
 */
package quarovia.bioleaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /** A black rectangle on white, 200x160, with a round hole of radius 10 or a bite at its right edge. */
    private static Bitmap mask(boolean hole, boolean bite) {
        // RGB_565 with no alpha. The rectangle covers x 40 to 159 and y 30 to 129, 12000 pixels,
        // and the bite disc is centred on its right edge, which opens that edge to the background.
        Bitmap mask = Bitmap.createBitmap(200, 160, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(mask);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setAntiAlias(false);
        paint.setColor(Color.BLACK);
        canvas.drawRect(40, 30, 160, 130, paint);
        paint.setColor(Color.WHITE);
        if (hole) canvas.drawCircle(80, 80, 10, paint);
        if (bite) canvas.drawCircle(160, 80, 20, paint);
        return mask;
    }

    private static ActivityMain open(Bitmap mask) {
        ActivityMain.bmpSalvo = mask;
        return Robolectric.buildActivity(ActivityMain.class).setup().get();
    }

    private static void touch(ActivityMain main, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        main.chosenImageView.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Curve tool, then a tap at a picture point; the image shows at twice its size. */
    private static void curvePoint(ActivityMain main, int x, int y) {
        main.findViewById(R.id.btn_curva).performClick();
        // Screen coordinates are doubled because the image is drawn at scale 2 and, after the drag
        // back, with no offset.
        touch(main, MotionEvent.ACTION_DOWN, 2 * x, 2 * y);
    }

    private static double complete(ActivityMain main) {
        main.findViewById(R.id.btn_complete).performClick();
        return ActivityDetails.resultado;
    }

    private static int shown(ActivityMain main, int x, int y) {
        return Leaves.shown(main.chosenImageView).getPixel(x, y);
    }

    @Test
    public void measuresAHoleAfterPanCurveAndReset() {
        Bitmap mask = mask(true, false);
        // Counts black and white pixels inside the rectangle. The white ones are the hole, so the
        // expected damage is 100 * hole / 12000.
        int leaf = 0, hole = 0;
        for (int y = 30; y < 130; y++) {
            for (int x = 40; x < 160; x++) {
                if (Leaves.isBlack(mask, x, y)) leaf++; else hole++;
            }
        }
        ActivityMain main = open(mask);

        float[] values = new float[9];
        main.chosenImageView.getImageMatrix().getValues(values);
        assertEquals(2f, values[Matrix.MSCALE_X], 0f);
        assertTrue(main.findViewById(R.id.btn_break).isSelected());
        // A drag from (10,10) to (30,40) must move the picture by (20,30) screen pixels.
        touch(main, MotionEvent.ACTION_DOWN, 10, 10);
        touch(main, MotionEvent.ACTION_MOVE, 30, 40);
        touch(main, MotionEvent.ACTION_UP, 30, 40);
        main.chosenImageView.getImageMatrix().getValues(values);
        assertEquals(20f, values[Matrix.MTRANS_X], 0f);
        assertEquals(30f, values[Matrix.MTRANS_Y], 0f);
        // Dragged back, so that taps map as below.
        touch(main, MotionEvent.ACTION_DOWN, 30, 40);
        touch(main, MotionEvent.ACTION_MOVE, 10, 10);
        touch(main, MotionEvent.ACTION_UP, 10, 10);

        // Taps place curve points at picture (100,20), (100,140) and (180,80), two of them outside
        // the rectangle; the first point shows green and the last blue.
        curvePoint(main, 100, 20);
        assertEquals(Color.GREEN, shown(main, 100, 20));
        curvePoint(main, 100, 140);
        curvePoint(main, 180, 80);
        assertEquals(Color.BLUE, shown(main, 180, 80));
        // The OR forces full alpha, so only the RGB value at (100,79) is compared with black.
        assertEquals(Color.BLACK, shown(main, 100, 80 - 1) | 0xFF000000);
        main.findViewById(R.id.btn_segmentar).performClick();
        // Segmenting clears the green marker: (100,20) lies outside the rectangle and reads white
        // again.
        assertEquals(Color.WHITE, shown(main, 100, 20));

        assertEquals(100.0 * hole / (leaf + hole), complete(main), 1e-9);
        // The hole's pixels are painted red in the shown image.
        assertEquals(Color.RED, shown(main, 80, 80));
        ActivityDetails screen = StartApp.opened(main, ActivityDetails.class);
        assertEquals(String.format("%.2f", ActivityDetails.resultado),
                ((TextView) screen.findViewById(R.id.tv_resultado)).getText().toString());
        assertEquals(String.format("%.4f", ActivityDetails.LAIe),
                ((TextView) screen.findViewById(R.id.tv_laie)).getText().toString());

        // A mask with no hole measures 0 damage and 0 LAIe, and an all-white mask with no leaf
        // gives 0 for both as well.
        main = open(mask(false, false));
        assertEquals(0.0, complete(main), 0.0);
        assertEquals(0.0, ActivityDetails.LAIe, 0.0);
        Bitmap blank = Bitmap.createBitmap(200, 160, Bitmap.Config.RGB_565);
        blank.eraseColor(Color.WHITE);
        assertEquals(0.0, complete(open(blank)), 0.0);
        assertEquals(0.0, ActivityDetails.LAIe, 0.0);
    }

    @Test
    public void curveClosesABittenEdge() {
        // Left open, the bite is background, so the measured damage is 0.
        assertEquals(0.0, complete(open(mask(false, true))), 0.0);

        ActivityMain main = open(mask(false, true));
        // At x 159 the bite spans about y 60 to 100, so points above, below and in the middle of
        // it close it. After the third tap the curve tool is no longer selected, and the bite now
        // counts as damage.
        curvePoint(main, 159, 56);
        curvePoint(main, 159, 104);
        curvePoint(main, 159, 80);
        assertFalse(main.findViewById(R.id.btn_curva).isSelected());
        assertTrue(complete(main) > 0);

        // Markers and the curve at the picture's corners are cut at its edge.
        main = open(mask(false, false));
        // Green must still show at (5,0) and (199,154), and blue at (0,159), a few pixels in from
        // the corner taps.
        curvePoint(main, 0, 0);
        curvePoint(main, 199, 159);
        curvePoint(main, 0, 159);
        assertEquals(Color.GREEN, shown(main, 5, 0));
        assertEquals(Color.GREEN, shown(main, 199, 154));
        assertEquals(Color.BLUE, shown(main, 0, 159));
    }
}
