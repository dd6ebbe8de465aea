package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A menu with a title frame, a scrolling item list and left and right actions.
 */
public final class MenuDialog extends ServerScreen {

    private short screenId;
    private short[] actionIds;
    private String[] items;
    
    private short leftAction;
    private short rightAction;
    private byte labelRow;
    
    private ItemList list;

    private int frameX;
    private int frameY;

    private int frameHeight;  // height of the title frame
    private int frameWidth;
    private int middleWidth;
    private int middleX;   // x where the middle tiles of the title frame start

    private int labelX;   
    private int labelY;   
    private int labelWidth;
    private int labelHeight;

    private int padding = 6;
    private int margin = 5;

    /**
     * gameId is kept in titleRow, the row of the title strip, and is later used as the game index
     * in onAction.
     */
    public MenuDialog(GameMain parent, byte labelRow, short screenId, short[] actionIds, String[] items, String title, byte gameId, short leftAction, short rightAction) {
        this.labelRow = labelRow;
        game = parent;
        
        this.screenId = screenId;
        this.actionIds = actionIds;
        this.items = items;
        this.leftAction = leftAction;
        this.rightAction = rightAction;
        
        titleRow = gameId;    
    }

    public final void unload() { }
    public final void update(){ }

    public final void paintContent(Graphics graphics) {
        super.drawFrame(graphics, panelX, panelY, panelWidth, panelHeight);

        ServerScreen.drawTitleStrip(graphics, titleRow);

        if (list != null) list.paint(graphics);

        super.drawIcon(graphics, toIconType(leftAction), 0, footerY);
        super.drawIcon(graphics, toIconType(rightAction), closeX, closeY);

        super.drawTile(ImageCache.loadImage(ImageCache.roundFrame), frameX, frameY, 20, 2, 3, 2);

        // Middle tiles repeat every half frame width across middleWidth. The clip trims the last
        // tile.
        graphics.setClip(middleX, frameY, middleWidth, frameHeight);
        for (int i = 0; i < middleWidth; i += ImageCache.loadImage(ImageCache.roundFrame).getWidth() / 2) {
           super.drawTile(ImageCache.loadImage(ImageCache.roundFrame), middleX + i, frameY, 20, 5, 3, 2);
        }

        graphics.setClip(frameX, frameY, frameWidth, frameHeight);

          super.drawTile(ImageCache.loadImage(ImageCache.roundFrame), middleX + middleWidth, frameY, 20, 3, 3, 2);

        super.drawTile(ImageCache.loadImage(ImageCache.titleFont), labelX, labelY, 20, labelRow, 9, 1);
        // The clip is restored to a fixed 176x220 area whatever the configured size.
        graphics.setClip(0, 0, 176, 220);

        super.drawDivider(graphics, frameHeight);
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
            int selected = list.getSelectedIndex();
            game.handleSelect(actionIds[selected]);
            break;
        }
    }

    public final void onMessage(short respCode, byte[] payload) { }

    /**
     * Layout is derived from the panel. With panelX 0 and panelWidth 160, frameX is 13 and
     * frameWidth is 140. A 30-pixel roundFrame gives frameHeight 20. titleFont holds 9 frames
     * stacked vertically.
     */
    public final void refresh() {
        frameX = panelX + 1 + padding + 6;
        frameY = panelY + margin;
        frameWidth = panelWidth - 6 - 2 - 2 * padding;
        frameHeight = ImageCache.loadImage(ImageCache.roundFrame).getHeight() / 3 +  2 * margin; 
        middleX = frameX + ImageCache.loadImage(ImageCache.roundFrame).getWidth() / 2;   
        middleWidth = frameWidth - ImageCache.loadImage(ImageCache.roundFrame).getWidth();   
        
        labelWidth = ImageCache.loadImage(ImageCache.titleFont).getWidth();
        labelHeight = ImageCache.loadImage(ImageCache.titleFont).getHeight() / 9;

        int offsetX = (frameWidth - labelWidth) / 2; 
        int offsetY = (ImageCache.loadImage(ImageCache.roundFrame).getHeight() / 3 - labelHeight) / 2;

        labelX = frameX + offsetX;
        labelY = frameY + offsetY;

        // The list starts 5 pixels below the title frame.
        list = new ItemList(items,
             panelX + 6 + 1,
             panelY + frameHeight + 2 + 3,
             panelWidth - 8,
             panelHeight + cornerHeight
             - 4 - frameHeight - 2 - 3);

    }

    /**
     * Actions 24 and 25 pick view 0 (skins) or 1 (scenes), using titleRow as the game, and then
     * switch to state 8.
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
