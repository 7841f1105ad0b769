/*
 * Test helpers that draw a known leaf picture to a stream, return the bitmap an ImageView shows,
 * and test or count black pixels, where black means all RGB bits are zero whatever the alpha.
 */
package quarovia.bioleaf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.io.IOException;
import java.io.OutputStream;

/** Pictures and masks that the tests make. */
final class Leaves {

    /** Centre of the leaf's hole, a point on the leaf, and the speck, in picture coordinates. */
    static final int HOLE_X = 130, HOLE_Y = 120, LEAF_X = 200, LEAF_Y = 120, SPECK_X = 20, SPECK_Y = 20;

    /** A green leaf on white, 320x240, with a white hole, and a small dark speck apart from it. */
    static void picture(OutputStream out, Bitmap.CompressFormat format) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(0xFF2E8B2E);
        // The oval spans x 60 to 260 and y 50 to 190, so the hole centre and the leaf point lie
        // inside it and the speck lies well outside.
        canvas.drawOval(60, 50, 260, 190, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(HOLE_X, HOLE_Y, 15, paint);
        paint.setColor(0xFF303030);
        canvas.drawRect(SPECK_X - 4, SPECK_Y - 4, SPECK_X + 4, SPECK_Y + 4, paint);
        // Quality 95 only affects JPEG; PNG output is lossless.
        bitmap.compress(format, 95, out);
        // The stream is closed here, so callers hand over a fresh one and do not close it
        // themselves.
        out.close();
    }

    /** The bitmap that an image view shows. */
    static Bitmap shown(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    static boolean isBlack(Bitmap bitmap, int x, int y) {
        return (bitmap.getPixel(x, y) & 0xFFFFFF) == 0;
    }

    static int countBlack(Bitmap bitmap) {
        int n = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (isBlack(bitmap, x, y)) n++;
            }
        }
        return n;
    }

    private Leaves() {
    }
}
