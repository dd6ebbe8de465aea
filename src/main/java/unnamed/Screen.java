/*
 * Base for screens that paint through the Graphics handed to paint. paint sets the shared font
 * and, unless hide was called, stores the Graphics and calls render, which draws through helpers
 * that all use the stored Graphics. Font and screen size are static and shared by all screens.
 * drawTileOn cuts one tile from a grid-shaped sprite sheet by clipping.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Screen {

    private static Font smallFont;
    public static Font activeFont;
    public static int screenWidth;
    public static int screenHeight;
    public static int fontHeight;
    public Graphics graphics;
    /**
     * Starts true, so a new screen renders on its first paint.
     */
    private boolean visible = true;

    static {
        smallFont = Font.getFont (Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        activeFont = smallFont;

        fontHeight = activeFont.getHeight ();
    }

    public static void setScreenWidth (final int width) {
        Screen.screenWidth = width;
    }

    public static void setScreenHeight (final int height) {
        Screen.screenHeight = height;
    }

    public final Graphics getGraphics () {
        return graphics;
    }

    public final void paint (final Graphics g) {

        // The font is set even when the screen is hidden and render is skipped.
        g.setFont (activeFont);

        if (!visible) {
            return;
        }

        // Helpers read graphics, so they work only inside render or after a visible paint has set
        // it.
        graphics = g;
        render ();
    }

    public abstract void render ();

    public final void show () {
        visible = true;
    }

    public final void hide () {
        visible = false;
    }

    public final void setColor (final int color) {
        graphics.setColor (color);
    }

    public final void drawLine (final int x1, final int y1, final int x2, final int y2) {
        graphics.drawLine (x1, y1, x2, y2);
    }

    public final void drawText (final String text, final int x, final int y, final int anchor) {
        graphics.drawString (text, x, y, anchor);
    }

    public final void fillRect (final int color, final int x, final int y, final int width, final int height) {
        graphics.setColor (color);
        graphics.fillRect (x, y, width, height);
    }

    public final void drawImage (final Image image, final int x, final int y, final int anchor) {
        graphics.drawImage (image, x, y, anchor);
    }

    public final void drawTile (final Image image, final int x, final int y, final int anchor, final int tileNo, final int numRows, final int numCols) {
        drawTileOn (image, x, y, anchor, tileNo, numRows, numCols, graphics);
    }

    public static void drawTileOn (final Image image, final int x, final int y, final int anchor, final int tileNo,
                                   final int numRows, final int numCols, final Graphics g) {
        // Tiles are numbered row by row, and any number outside 0 to numRows * numCols - 1 draws
        // nothing.
        if (tileNo >= 0 && tileNo < numRows * numCols) {
            int imgWidth = image.getWidth ();
            int imgHeight = image.getHeight ();
            int tileWidth = imgWidth / numCols;
            int tileHeight = imgHeight / numRows;
            int sx = 0;
            int sy = 0;
            int tx = 0;
            int ty = 0;
            // Only the centred and top-left anchors place the tile; any other anchor leaves all
            // four positions at 0.
            switch (anchor) {
            case Graphics.HCENTER | Graphics.VCENTER:
                tx = x - tileWidth / 2;
                ty = y - tileHeight / 2;
                // Centred: the clip is the tile box around x, y, and because the sheet is drawn by
                // its centre, half the sheet size is added back.
                sx = tx - tileWidth * (tileNo % numCols) + imgWidth / 2;
                sy = ty - tileHeight * (tileNo / numCols) + imgHeight / 2;
                break;
            case Graphics.LEFT | Graphics.TOP:
                tx = x;
                ty = y;
                // A 128 by 64 sheet with 2 rows and 4 columns has 32 by 32 tiles; tile 5 is column
                // 1, row 1, so the sheet is drawn at x - 32, y - 32.
                sx = tx - tileWidth * (tileNo % numCols);
                sy = ty - tileHeight * (tileNo / numCols);
                break;
            }
            g.setClip (tx, ty, tileWidth, tileHeight);
            g.drawImage (image, sx, sy, anchor);
        }
    }
}
