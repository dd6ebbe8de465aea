package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GradientPainter {
	/**
	 * Fills vertical stripes across width, shading from startColor to endColor.
	 */
	public static final void fillGradient(Graphics graphics, int startColor, int endColor, int x, int y, int width, int height, int orientation) {
		int stepWidth = 0;
		int steps = 0;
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
		int segmentCount = segments;
		int endRgb = endColor;
		int startRgb = startColor;
		int[] colorsOrNull;
		int[] colors = new int[segmentCount];
		// The null is never read, because the fill loop runs zero times.
		if(segmentCount == 0) {
			colorsOrNull = null;
		} else if(segmentCount == 1) {
			colors[0] = startRgb;
			colorsOrNull = colors;
		} else {
			// Per-channel interpolation in 8.8 fixed point
			int startA = startRgb >>> 24;
			int startR = startRgb >>> 16 & 255;
			int startG = startRgb >>> 8 & 255;
			int startB = startRgb & 255;
			int endA = endRgb >>> 24;
			int endR = endRgb >>> 16 & 255;
			int endG = endRgb >>> 8 & 255;
			int endB = endRgb & 255;
			// Each channel is stepped in 8.8 fixed point over segmentCount - 1 intervals. Each
			// channel's upward rise is capped at 65280, which is 255 << 8.
			int stepA = (endA - startA << 8) / (segmentCount - 1);
			int stepR = (endR - startR << 8) / (segmentCount - 1);
			int stepG = (endG - startG << 8) / (segmentCount - 1);
			int stepB = (endB - startB << 8) / (segmentCount - 1);
			int accA = startA << 8;
			int accR = startR << 8;
			int accG = startG << 8;
			int accB = startB << 8;

			int nextA;
			int nextR;
			int nextG;
			int nextB;
			colors[0] = startRgb;

			for(int k = 1; k < segmentCount; ++k) {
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
				colors[k] = accA << 16 & -16777216 | accR << 8 & 16711680 | accG & '\uff00' | accB >>> 8;
			}

			// The last stripe is forced to the exact end colour so rounding cannot drift from it.
			colors[colors.length - 1] = endRgb;
			colorsOrNull = colors;
		}

		int[] colorsRef = colorsOrNull;
		for (int index = 0; index < segments; ++index) {
			graphics.setColor(colorsRef[index]);
			graphics.fillRect(x + (stepWidth * index), y, stepWidth, height);
		}
	}
}
