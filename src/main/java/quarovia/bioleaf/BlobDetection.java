/*
 * Labels the black regions of a mask with an iterative flood fill, sizes each one, and keeps only
 * the biggest one black. The constructor stores just the width and height, so getBlob must be
 * given a mask of the same dimensions.
 */
package quarovia.bioleaf;

import android.graphics.Bitmap;

/**
 * Keeps the leaf in a black-on-white mask: the largest 4-connected black region stays, every
 * other black pixel turns white. White pixels, inside the leaf or not, are left as they are.
 */
public class BlobDetection {

	private static final int BLACK = 0xFF000000, WHITE = 0xFFFFFFFF;

	private final int width, height;

	public BlobDetection(Bitmap mask) {
		width = mask.getWidth();
		height = mask.getHeight();
	}

	public Bitmap getBlob(Bitmap mask) {
		int[] pix = new int[width * height];
		mask.getPixels(pix, 0, width, 0, 0, width, height);

		// Labels each black region with a flood fill, remembering the largest one.
		int[] label = new int[pix.length];
		// Each pixel is labelled when it is pushed, so it enters the stack at most once and
		// pix.length slots always suffice.
		int[] stack = new int[pix.length];
		int regions = 0, largest = 0, largestSize = 0;
		for (int start = 0; start < pix.length; start++) {
			// Only the RGB bits are tested, so a black pixel counts whatever its alpha.
			if (label[start] != 0 || (pix[start] & 0xFFFFFF) != 0) {
				continue;
			}
			regions++;
			int size = 0, top = 0;
			stack[top++] = start;
			label[start] = regions;
			while (top > 0) {
				int i = stack[--top];
				size++;
				// x is the column; checking it keeps left and right steps from wrapping onto the
				// next or previous row.
				int x = i % width;
				if (x > 0) top = push(pix, label, stack, top, i - 1, regions);
				if (x < width - 1) top = push(pix, label, stack, top, i + 1, regions);
				if (i >= width) top = push(pix, label, stack, top, i - width, regions);
				if (i < pix.length - width) top = push(pix, label, stack, top, i + width, regions);
			}
			// The strict comparison lets the first region in scan order win a tie.
			if (size > largestSize) {
				largestSize = size;
				largest = regions;
			}
		}

		for (int i = 0; i < pix.length; i++) {
			if (label[i] != 0) {
				pix[i] = label[i] == largest ? BLACK : WHITE;
			}
		}
		Bitmap blob = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		blob.setPixels(pix, 0, width, 0, 0, width, height);
		return blob;
	}

	/** Puts pixel i on the stack when it is black and not yet labelled. */
	private static int push(int[] pix, int[] label, int[] stack, int top, int i, int region) {
		if (label[i] == 0 && (pix[i] & 0xFFFFFF) == 0) {
			label[i] = region;
			stack[top++] = i;
		}
		return top;
	}
}
