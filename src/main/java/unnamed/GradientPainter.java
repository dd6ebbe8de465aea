package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GradientPainter {
	/**
	 * Fills vertical stripes across width, shading from startColor to endColor.
	 */
	public static final void fillGradient(Graphics graphics, int startColor, int endColor, int x, int y, int width, int height, int orientation) {
		int stepWidth = 0;
		// The stripe width comes from the raw integer difference of the two colours. A negative
		// result is flipped and zero becomes 1. Example: width 100 with colours 50 apart gives 2
		// px stripes. Equal colours give one stripe of the whole width.
		if((stepWidth = width / (endColor == startColor ? 1 : endColor - startColor)) < 0) {
			stepWidth *= -1;
		} else if(stepWidth == 0) {
			stepWidth = 1;
		}

		// Leftover pixels stay unfilled. With width 100 and stripes 3 px wide, 33 stripes cover 99
		// px.
		int segments = width / stepWidth;
		int[] colorsOrNull;
		int[] colors = new int[segments];
		// The null is never read, because the fill loop runs zero times.
		if(segments == 0) {
			colorsOrNull = null;
		} else if(segments == 1) {
			colors[0] = startColor;
			colorsOrNull = colors;
		} else {
			// Per-channel interpolation in 8.8 fixed point
			int startA = startColor >>> 24;
			int startR = startColor >>> 16 & 255;
			int startG = startColor >>> 8 & 255;
			int startB = startColor & 255;
			int endA = endColor >>> 24;
			int endR = endColor >>> 16 & 255;
			int endG = endColor >>> 8 & 255;
			int endB = endColor & 255;
			// Each channel is stepped in 8.8 fixed point over segments - 1 intervals. Each
			// channel's upward rise is capped at 65280, which is 255 << 8.
			int stepA = (endA - startA << 8) / (segments - 1);
			int stepR = (endR - startR << 8) / (segments - 1);
			int stepG = (endG - startG << 8) / (segments - 1);
			int stepB = (endB - startB << 8) / (segments - 1);
			int accA = startA << 8;
			int accR = startR << 8;
			int accG = startG << 8;
			int accB = startB << 8;

			int nextA;
			int nextR;
			int nextG;
			int nextB;
			colors[0] = startColor;

			for(int k = 1; k < segments; ++k) {
				if((nextA = accA + stepA) > 65280) {
					nextA = 65280;
				}

				accA = nextA;
				if((nextR = accR + stepR) > 65280) {
					nextR = 65280;
				}

				accR = nextR;
				if((nextG = accG + stepG) > 65280) {
					nextG = 65280;
				}

				accG = nextG;
				if((nextB = accB + stepB) > 65280) {
					nextB = 65280;
				}

				accB = nextB;
				colors[k] = accA << 16 & 0xff000000 | accR << 8 & 0xff0000 | accG & 0xff00 | accB >>> 8;
			}

			// The last stripe is forced to the exact end colour so rounding cannot drift from it.
			colors[colors.length - 1] = endColor;
			colorsOrNull = colors;
		}

		for (int index = 0; index < segments; ++index) {
			graphics.setColor(colorsOrNull[index]);
			graphics.fillRect(x + (stepWidth * index), y, stepWidth, height);
		}
	}
}
