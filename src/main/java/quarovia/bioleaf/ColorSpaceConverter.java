/*
 * Each channel is linearised, mixed into CIE XYZ with the sRGB matrix, divided by the white point
 * and passed through the cube-root curve of L*a*b*.
 */
package quarovia.bioleaf;

/**
 * Converts sRGB colours (0-255 channels) to CIE L*a*b* under the D65 white point.
 */
public class ColorSpaceConverter {

	/** D65 reference white, Y normalised to 1. */
	private static final double XN = 0.95047, YN = 1.0, ZN = 1.08883;

	/** Returns {L, a, b}; for sRGB colours a stays within about -87..99. */
	public double[] RGBtoLAB(int R, int G, int B) {
		double r = linear(R), g = linear(G), b = linear(B);

		double x = 0.4124564 * r + 0.3575761 * g + 0.1804375 * b;
		double y = 0.2126729 * r + 0.7151522 * g + 0.0721750 * b;
		double z = 0.0193339 * r + 0.1191920 * g + 0.9503041 * b;

		double fx = f(x / XN), fy = f(y / YN), fz = f(z / ZN);
		return new double[] {116 * fy - 16, 500 * (fx - fy), 200 * (fy - fz)};
	}

	/** Undoes the sRGB gamma of one channel, giving 0..1. */
	private static double linear(int channel) {
		double c = channel / 255.0;
		return c <= 0.04045 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
	}

	private static double f(double t) {
		// Below 216/24389 the cube root gives way to the linear segment of the CIE formula. White
		// gives t = 1 and f = 1, so L = 116 - 16 = 100 and a = b = 0.
		return t > 216.0 / 24389 ? Math.cbrt(t) : (24389.0 / 27 * t + 16) / 116;
	}
}
