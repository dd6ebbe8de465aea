/*
 * Abstract base for game panels built on Scene: subclasses supply loading, key handling, saving
 * and teardown, while this class routes key events and draws framed boxes. handleEvent feeds the
 * text scroller until the first key outside the navigation set, then passes every event to the
 * subclass's handleKey. drawFrame paints a six-pixel two-colour border, tiles an edge image around
 * the inside and fills the rest with a repeated background, all on a grid of cellSize pixels.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Panel
    extends Scene {


    public int honorLevel;
    public int bestScore;
    public short gameMode;
    public byte runState;
    public byte outcome;
    public boolean started;
    /**
     * Spacing in pixels between the repeated frame and background images in drawFrame.
     */
    public int cellSize = 8;

    public unnamed.ScrollableText handler;
    public unnamed.ProgressCounter progress;

    public static void vibrate (final int millis) {
        GameCanvas.getInstance ().vibrate (millis);
    }

    public abstract void applyData (final unnamed.SpriteSet spriteSet, final short mode, final byte[] saveData, final int honorLevel, final int bestScore);

    public abstract void apply (final unnamed.SpriteSet spriteSet, final unnamed.PlayRecord playRecord, final short mode, final int honorLevel, final int bestScore);

    /**
     * Until started, keys 3, 4, 5, 6, 12, 14, 16 and 18 go to the text scroller. Any other key
     * sets started and is consumed, and from then on every event goes to handleKey instead.
     */
    public void handleEvent (final unnamed.KeyEvent event) {
        if (!started) {
            byte keyCode = event.getKeyCode ();
            switch (keyCode) {
            case 3:
            case 4:
            case 5:
            case 6:
            case 12:
            case 14:
            case 16:
            case 18:
                // With no scroller set, navigation keys pressed before the start are dropped.
                if (handler != null)
                    handler.handleKey (event);
                break;
            default:
                started = true;
                break;
            }
        } else {
            handleKey (event);
        }
    }

    public abstract void handleKey (final unnamed.KeyEvent event);

    public abstract void destroy ();


    public abstract void attach (final unnamed.PlayRecord source, final int honorLevel);

    /**
     * Returns null unless a subclass overrides it.
     */
    public byte[] getBytes () {
        return null;
    }

    public abstract byte[] save ();

    public final void drawFrame (final Graphics g, final int x, final int y, final int width, final int height, final Image frame, final Image bg) {
        g.setClip (x, y, width, height);

        g.setColor (GameConstants.colorPalette[3]);
        // The border is six nested one-pixel rectangles, each inset one pixel further: three in
        // palette colour 3 outside, then three in colour 2.
        for (int ww = 0; ww < 3; ww++) {
            g.drawRect (x+ww, y+ww, width - ww*2 - 1, height - ww*2 - 1);
        }
        g.setColor (GameConstants.colorPalette[2]);
        for (int ww = 3; ww < 6; ww++) {
            g.drawRect (x+ww, y+ww, width - ww*2 - 1, height - ww*2 - 1);
        }

        g.setClip (x+6, y+6, width - 12, height-12);

        // One extra image per edge covers any remainder: width 100 leaves 88 pixels, which is 11
        // full cells, so 12 images are drawn and the clip trims the last one.
        int lengthGridEdges = (width - 12) / cellSize;
        int heightGridEdges = (height - 12) / cellSize;

        for (int a = 0; a < lengthGridEdges+1; a++)
            g.drawImage (frame, x+6+a*cellSize, y+6, Graphics.TOP + Graphics.LEFT);

        // The bottom and right edges anchor the image on the inner border from the far side, so
        // they line up even when the size is not a multiple of cellSize.
        for (int a = 0; a < lengthGridEdges+1; a++)
            g.drawImage (frame, x+6+a*cellSize, y+height-6, Graphics.BOTTOM + Graphics.LEFT);

        for (int a = 0; a < heightGridEdges+1; a++)
            g.drawImage (frame, x+6, y+6+a*cellSize, Graphics.TOP + Graphics.LEFT);

        for (int a = 0; a < heightGridEdges+1; a++)
            g.drawImage (frame, x+width-6, y+6+a*cellSize, Graphics.RIGHT + Graphics.TOP);		

        // Now the repeating background

        int bgX = x+6+cellSize; // offsets for our background image
        int bgY = y+6+cellSize;
        // The background sits one cell further in: width 100 gives bgWidth 72 and 10 columns,
        // whose 80 pixels the clip trims to 72.
        int bgWidth = width-12-2*cellSize;
        int bgHeight = height-12-2*cellSize;

        int lengthCells = bgWidth / cellSize + 1; // amount of cells including spillover
        int heightCells = bgHeight / cellSize + 1;
        g.setClip (bgX, bgY, bgWidth, bgHeight);
        for (int r = 0; r < heightCells; r++) {
            for (int c = 0; c < lengthCells; c++) {
                g.drawImage (bg, bgX + c*cellSize, bgY + r*cellSize, Graphics.TOP + Graphics.LEFT);
            }
        }
    }
}
