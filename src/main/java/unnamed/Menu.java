/*
 * Shows a scrolling list of item ids as a column of framed lines, each line showing one glyph from
 * a font sheet. scroll is the index of the first visible item and cursor is the highlighted line
 * within the visible window, so the selection is items[scroll + cursor]. handleKey moves both with
 * wraparound, and draw paints the visible window. release drops the images and items, after which
 * draw and getSelected can no longer run.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Menu {

    private Logger tag;
    private int x, y;
    private int width;
    private int height;
    private int cursor;
    private int scroll;
    private int fontHeight;
    private int lineHeight;
    private int fontWidth;
    private byte[] items;
    /**
     * Caps the visible lines; longer lists scroll, so with 9 items lineQty is 6 and scroll ranges
     * from 0 to 3.
     */
    private int maxLines = 6;
    private int itemWidth;
    private Image box;
    private int itemQty;
    private int textX;
    private int textY;
    private Image fontImage;
    private int lineQty;



    public Menu (final int x, final int y, final byte[] itemIds) {
        tag = Logger.forTag("MENU");

        this.x = x;
        this.y = y;
        items = itemIds;
        try {
            if (box == null) {
                box = Image.createImage ("/mainMenu.png");
            }
            if (fontImage == null) {
                fontImage = Image.createImage ("/menuFonts.png");
            }
        } catch (final IOException e) {
        }
        itemQty = items.length;
        lineQty = itemQty > maxLines ? maxLines : itemQty;
        cursor = 0;
        scroll = 0; // scroll amount
        // The font sheet is two glyph columns by 16 rows, so ids 0 to 15 map to the left column
        // and ids 16 to 31 to the right.
        fontWidth = fontImage.getWidth () / 2;
        fontHeight = fontImage.getHeight () / 16;
        itemWidth = box.getWidth ();
        // The box image stacks two line frames, the unselected one on top and the selected one
        // below it.
        lineHeight = box.getHeight () / 2; // height of one line
        height = lineHeight * lineQty;
        width = itemWidth;
        this.y -= lineHeight * lineQty; // the menu extends upward from the given y
        textX = (itemWidth - fontWidth) / 2;
        textY = (lineHeight - fontHeight) / 2;
    }

    public final void handleKey (final KeyEvent event) {

        final byte keyCode = event.getKeyCode ();
        switch (keyCode) {
        case 3:
        case 12:
            // Moving up from the first visible line scrolls up one line, or, at scroll 0, wraps to
            // the last item: with 9 items and 6 lines that sets scroll 3 and cursor 5, selecting
            // items[8].
            if (0 == cursor) { // top
                if (0 == scroll) {
                    scroll = itemQty - lineQty;
                    cursor = lineQty - 1;
                } else {
                    scroll--;
                    cursor = 0;
                }
            } else {
                cursor--;
            }
            break;
        case 4:
        case 18:
            if (cursor == lineQty - 1) { // bottom
                if (lineQty >= itemQty) {
                    cursor = 0;
                } else {
                    if (scroll + lineQty < itemQty) {
                        scroll++;
                    } else if (scroll + lineQty >= itemQty) {
                        scroll = 0;
                        cursor = 0;
                    }
                }
            } else {
                cursor++;
            }
            break;
        case 5:
        case 14:
            cursor = 0;
            scroll = 0; // scroll back to top
            break;
        case 6:
        case 16:
            cursor = lineQty - 1;
            scroll = itemQty - lineQty; // bottom scroll
            break;
        }
    }

    public final void draw (final Graphics g) { // render menu image

        g.setClip (x, y, width, height); // our drawable area

        for (int line = 0; line < lineQty; line++) {
            boolean sel = line == cursor;
            int glyphX;
            byte itemId = items[scroll + line];
            // Ids from 16 up take the right glyph column and row id - 16, so id 18 draws row 2 of
            // that column.
            if (itemId >= 16) {
                glyphX = fontWidth;
            } else {
                glyphX = 0;
            }
            int lineY = y + (lineHeight *line);
            int glyphY;
            if (itemId >= 16) {
                glyphY = itemId - 16;
            } else {
                glyphY = itemId;
            }
            glyphY *= fontHeight;
            // The selected line draws the box one lineHeight higher, so the lower half, the
            // selected frame, falls inside the line's clip.
            if (sel) { // selected, frame image is 2nd piece
                g.setClip (x, y + (lineHeight *line), itemWidth, lineHeight);
                g.drawImage (box, // image, top lines are unselected
                               x, lineY-lineHeight, Graphics.TOP | Graphics.LEFT );

            } else {
                g.setClip (x, y + (lineHeight *line), itemWidth, lineHeight);
                g.drawImage (box, // image, top lines are unselected
                               x, lineY, Graphics.TOP | Graphics.LEFT );
            }
            // Clips to one glyph cell and shifts the sheet by glyphX and glyphY, so only that
            // glyph shows.
            g.setClip (x + textX, lineY + textY, fontWidth, fontHeight);
            g.drawImage (fontImage,
                           x + textX - glyphX, lineY + textY - glyphY, Graphics.TOP | Graphics.LEFT );
        }
    }

    public final byte getSelected () {
        return items[scroll + cursor];
    }

    public final void release () {
        box = null;
        fontImage = null;
        items = null;
    }
}
