package unnamed;

import javax.microedition.lcdui.Graphics;

// Discrete objects that occupy one grid cell

public final class Tile {

    /**
     * Board position: draw takes pixelX from col and pixelY from row.
     */
    private int row, col;
    private byte type;
    private byte mode;
    private byte direction;
    private boolean outlined;
    private boolean visible;

    /**
     * With these defaults, mode 3 and direction 5, isActive is true. isStatic and isBlocking are
     * also true unless the type is 8.
     */
    public Tile () {
        Logger.forTag("Tile");
        visible = true;
        mode = 3;
        direction = 5;
    }

    public final int getRow () {
        return row;
    }

    public final int getCol () {
        return col;
    }

    public final byte getType () {
        return type;
    }

    public final void setType (final byte blockType) {
        type = blockType;
    }

    public final byte getMode () {
        return mode;
    }

    public final void setMode (final byte mode) {
        this.mode = mode;
    }

    public final void setPosition (final int row, final int col) {
        this.row = row;
        this.col = col;
    }

    public final boolean isOutlined () {
        return outlined;
    }

    public final void setOutlined (final boolean mark) {
        outlined = mark;
    }

    public final boolean isVisible () {
        return visible;
    }

    public final void hide (final boolean clicked) {
        visible = false;
    }

    public final void setDirection (final byte direction) {
        this.direction = direction;
    }

    public final byte getDirection () {
        return direction;
    }

    /**
     * Static means active, not type 8, and not animating (direction 5).
     */
    public final boolean isStatic () {
        if ((mode == 3) && (type != 8) && (direction == 5))
            return true;
        return false;
    }

    /**
     * Type 8 never blocks, even when active.
     */
    public final boolean isBlocking () {
        if ((mode == 3) && (type != 8))
            return true;
        return false;
    }

    public final boolean isActive () {
        if (mode == 3)
            return true;
        return false;
    }

    /**
     * clipMode picks the clip. offset moves the tile in thirds of a cell, so offset 3 is one full
     * cell; with height 20, offset 1 shifts it 6 pixels. Any direction outside 1 to 5 leaves the
     * position at 0, 0.
     */
    public final void draw (final Graphics g, final int width, final int height, final int offset, final int clipMode) {

        // at most 2 sprites might be used to draw tile
        int pixelX = 0;
        int pixelY = 0;

        switch (direction) {
        case 1: // animate up
            pixelX = GemMatchScreen.boardOffsetX  + col * width;
            pixelY = GemMatchScreen.boardOffsetY  + row * height - ((offset * height) / 3);
            break;
        case 2: // animate down
            pixelX = GemMatchScreen.boardOffsetX  + col * width;
            pixelY = GemMatchScreen.boardOffsetY  + row * height + ((offset * height) / 3);
            break;
        case 3: // animate left
            pixelX = GemMatchScreen.boardOffsetX  + col * width - ((offset * width) / 3);
            pixelY = GemMatchScreen.boardOffsetY  + row * height;
            break;
        case 4: // animate right
            pixelX = GemMatchScreen.boardOffsetX  + col * width + ((offset * width) / 3);
            pixelY = GemMatchScreen.boardOffsetY  + row * height;
            break;
        case 5: // default animation (none)
            pixelX = GemMatchScreen.boardOffsetX  + col * width;
            pixelY = GemMatchScreen.boardOffsetY  + row * height;
            break;
        }
		
        if (clipMode == 0) { // clip at the top edge of the board
            // The clip starts at the board top and shrinks by the part above it. A tile 5 pixels
            // above the board is clipped to height - 5.
            g.setClip (pixelX, GemMatchScreen.boardOffsetY , width, height-(GemMatchScreen.boardOffsetY -pixelY) );
        }
        else{	// clip to the cell only
            g.setClip (pixelX, pixelY, width, height );
        }

        // Sprite sheets hold frames side by side, each width wide. The sheet is shifted left so
        // that type n shows item frame n - 1. Types 8 and 9 use icon frames 1 and 3, and any other
        // type draws nothing.
        switch (type) {
        case 1:
            g.drawImage (GemMatchScreen.itemSheet, pixelX,pixelY, Graphics.TOP |Graphics.LEFT);
            break;
        case 2:
            g.drawImage (GemMatchScreen.itemSheet, pixelX-width, pixelY, Graphics.TOP |Graphics.LEFT);
            break;
        case 3:
            g.drawImage (GemMatchScreen.itemSheet, pixelX-(width*2), pixelY, Graphics.TOP |Graphics.LEFT);
            break;
        case 4:
            g.drawImage (GemMatchScreen.itemSheet, pixelX-(width*3), pixelY, Graphics.TOP |Graphics.LEFT);
            break;
        case 5:
            g.drawImage (GemMatchScreen.itemSheet, pixelX-(width*4), pixelY, Graphics.TOP |Graphics.LEFT);
            break;
        case 6:
            g.drawImage (GemMatchScreen.itemSheet, pixelX-(width*5), pixelY, Graphics.TOP |Graphics.LEFT);
            break;
        case 7:
            g.drawImage (GemMatchScreen.itemSheet, pixelX-(width*6), pixelY, Graphics.TOP |Graphics.LEFT);
            break;
        case 8:
            g.drawImage (GemMatchScreen.iconSheet, pixelX-(width*1), pixelY,  Graphics.TOP |Graphics.LEFT);
            break;
        case 9:
            g.drawImage (GemMatchScreen.iconSheet, pixelX-(width*3), pixelY, Graphics.TOP |Graphics.LEFT);
            break;
        }
		


        // The outline is drawn after the tile so it overlays it, using icon frame 4 with the clip
        // reset to the cell.
        if (outlined) {
            drawOutline (g, pixelX, pixelY, 4, width, height);
        }
		
	
    }

    private static void drawOutline (final Graphics g, final int x, final int y, final int frame, final int width, final int height) {
        g.setClip (x, y, width, height);
        g.drawImage (GemMatchScreen.iconSheet, x-(width*frame), y, Graphics.TOP |Graphics.LEFT );
    }
}
