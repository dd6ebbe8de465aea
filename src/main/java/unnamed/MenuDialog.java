package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A menu with a title frame, a scrolling item list and left and right actions.
 */
public final class MenuDialog extends ServerScreen {

    private short screenId;
    private short[] actionIds;
    private String[] items2;
    
    private short leftAction;
    private short rightAction;
    private byte cursorFrame;
    
    private ItemList list;

    private int panelX2;
    private int panelY2;

    private int listHeight;  // height of the title frame
    private int panelWidth2;
    private int listWidth;
    private int listX;   // x where the middle tiles of the title frame start

    private int cursorX;   
    private int cursorY;   
    private int cursorWidth;
    private int cursorHeight;

    private int padding = 6;
    private int margin = 5;

    /**
     * hghlgtdItem is kept in titleRow and is later used as the category index in onAction.
     */
    public MenuDialog(GameMain parent, byte cursor, short mn, short[] ids, String[] items, String smst, byte hghlgtdItem, short lftScreen, short rhtScreen) {
        cursorFrame = cursor;
        game = parent;
        
        screenId = mn;
        actionIds = ids;
        items2 = items;
        leftAction = lftScreen;
        rightAction = rhtScreen;
        
        titleRow = hghlgtdItem;    
    }

    public final void render2() { }
    public final void update(){ }

    public final void paintContent(Graphics graphics) {
        super.drawFrame(graphics, panelX, panelY, panelWidth, panelHeight);

        ServerScreen.drawTitleStrip(graphics, titleRow);

        if (list != null) list.paint(graphics);

        super.drawIcon(graphics, toIconType(leftAction), 0, footerY);
        super.drawIcon(graphics, toIconType(rightAction), closeX, closeY);

        byte gridWidth = cursorFrame;
        
        super.drawTile(ImageCache.loadImage(ImageCache.roundFrame), panelX2, panelY2, 20, 2, 3, 2);

        // Middle tiles repeat every half frame width across listWidth. The clip trims the last
        // tile.
        graphics.setClip(listX, panelY2, listWidth, listHeight);
        for (int i = 0; i < listWidth; i += ImageCache.loadImage(ImageCache.roundFrame).getWidth() / 2) {
           super.drawTile(ImageCache.loadImage(ImageCache.roundFrame), listX + i, panelY2, 20, 5, 3, 2);
        }

        graphics.setClip(panelX2, panelY2, panelWidth2, listHeight);

          super.drawTile(ImageCache.loadImage(ImageCache.roundFrame), listX + listWidth, panelY2, 20, 3, 3, 2);

        super.drawTile(ImageCache.loadImage(ImageCache.titleFont), cursorX, cursorY, 20, gridWidth, 9, 1);
        // The clip is restored to a fixed 176x220 area whatever the configured size.
        graphics.setClip(0, 0, 176, 220);

        super.drawDivider(graphics, listHeight);
    }

    public final short getScreenId() {
        return screenId;
    }

    /**
     * Type 1 runs the left action, except action 3, which shows the popup menu. Types 3, 4, 12
     * and 18 scroll the list, and types 15 and 7 select.
     */
    public final void onInput(KeyEvent event) {
        switch (event.getKeyCode()) {
        case 2: 
            game.handleSelect(rightAction);
            break;
        case 1: 
            if (leftAction == 3) {
                super.showMenu();
            } else {
                game.handleSelect(leftAction);
            }
            // Clears keys so the press is not replayed on the next screen.
            GameCanvas.getInstance().resetKeys();
            break;
        case 3:
        case 4:
        case 12:
        case 18:
            list.handleKey(event);
            break;
        case 15:
        case 7:
            // list exists only after refresh(). actionIds must be indexed in parallel with the
            // items.
            int selected2 = list.getSelectedIndex();
            game.handleSelect(actionIds[selected2]);
            break;
        }
    }

    public final void onMessage(short respCode, byte[] payload) { }

    /**
     * Layout is derived from the panel. With panelX 0 and panelWidth 160, panelX2 is 13 and
     * panelWidth2 is 140. A 30-pixel roundFrame gives listHeight 20. titleFont holds 9 frames
     * stacked vertically.
     */
    public final void refresh() {
        panelX2 = panelX + 1 + padding + 6;
        panelY2 = panelY + margin;
        panelWidth2 = panelWidth - 6 - 2 - 2 * padding;
        listHeight = ImageCache.loadImage(ImageCache.roundFrame).getHeight() / 3 +  2 * margin; 
        listX = panelX2 + ImageCache.loadImage(ImageCache.roundFrame).getWidth() / 2;   
        listWidth = panelWidth2 - ImageCache.loadImage(ImageCache.roundFrame).getWidth();   
        
        cursorWidth = ImageCache.loadImage(ImageCache.titleFont).getWidth();
        cursorHeight = ImageCache.loadImage(ImageCache.titleFont).getHeight() / 9;

        int temp = (panelWidth2 - cursorWidth) / 2; 
        int temp2 = (ImageCache.loadImage(ImageCache.roundFrame).getHeight() / 3 - cursorHeight) / 2;

        cursorX = panelX2 + temp;
        cursorY = panelY2 + temp2;

        // The list starts 5 pixels below the title frame.
        list = new ItemList(items2,
             panelX + 6 + 1,
             panelY + listHeight + 2 + 3,
             panelWidth - 8,
             panelHeight + cornerHeight
             - 4 - listHeight - 2 - 3);

    }

    /**
     * Actions 24 and 25 pick category 0 or 1, using titleRow as the index, and then switch to
     * state 8.
     */
    public final void onAction(byte action) {
        switch (action) {

        case 24:   
            ThemeManagerScreen.setCategory((byte)0, (byte)titleRow); 
            game.setState((byte)8);
            break;
        case 25:
            ThemeManagerScreen.setCategory((byte)1, (byte)titleRow); 
            game.setState((byte)8);
            break;
        default:
            break;
        }
    }

}
