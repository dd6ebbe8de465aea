/*
 * Provides the shared base for server-driven screens: fixed panel geometry computed once from
 * cached images, painting helpers, and a stack of modal layers (update notice, message box,
 * progress items, popup menu) drawn and handled in that order above the subclass content. Input
 * reaches handleEvent, which sends each key to the topmost visible layer and otherwise to onInput.
 * Login, registration and team-check requests are queued through GameDownloader and submitted at
 * once. Their replies come back through handleServerMessage, which updates the shared static
 * Account and swaps the progress panel for a message. Layout values are static, so every subclass
 * sees the same panel.
 */
package unnamed;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * Subclasses supply paintContent, onInput, onAction and onMessage; this class owns the overlays
 * that pre-empt them.
 */
public abstract class ServerScreen extends Scene implements CommandListener {
	
    Logger tag = Logger.forTag("BaseView");
    public static int panelX,panelY;
    public static int panelWidth;
    public static int panelHeight;
    /**
     * Offset at which the PANEL image is drawn; panelX and the frame build on it.
     */
    private static int offsetX = 3;
    private static int offsetY = 4;
    private static int titleX;
    private static int titleY;
    public static int textX;
    public static int textBaseY;
    public static int originX2;
    public static int footerY;
    public static int closeX;
    public static int closeY;
    private static int innerPad = 5;
    /**
     * command图片宽度
     */
    private static int commandWidth;
    /**
     * One eighth of the COMMAND_ICONS height, because that image stacks eight icon frames
     * vertically.
     */
    private static int commandSlotHeight;
    /**
     * One quarter of the TITLE_STRIP height, the strip holding four title rows.
     */
    private static int headerHeight;
    /**
     * True while the popup menu is up; it is drawn and gets keys only when no update, message or
     * item layer is showing.
     */
    private boolean menuShown;
    private static int scrollStartX ;
    private static int menuLeftY;
    private static int menuRightX;
    private static int menuRightY;
    /**
     * Built by openMenu and released and set to null by hideMenu.
     */
    private Menu menu;
    /**
     * When true, render draws the message box in place of subclass content and keys go to
     * onDialogEvent or onAlertEvent.
     */
    private boolean messageShown;
    
    /**
     * 字符串封装
     */
    public ScrollableText messageBox;
    
    private String title;
    /**
     * Set by setItems and cleared on cancel or when a server reply arrives; while true, render
     * shows the centred lines plus the animated bar.
     */
    private boolean itemsShown;
    /**
     * Static, so the last setItems call decides the cancel behaviour for every screen; 2 adds a
     * close icon and lets key code 2 hide the items.
     */
    protected static int mode;
    
    private String[] items;
    private int itemsY;
    private int barX;
    private int barY;
    private int barHeight;
    private int barWidth;
    /**
     * Left edge of the moving block; render steps it by thumbStep each frame and wraps it back to
     * barX.
     */
    private int thumbX;
    /**
     * Rightmost allowed thumbX, leaving room for the whole thumb inside the bar.
     */
    private int thumbEndX;
    private int thumbStep = 4;
    private int thumbWidth;
    private int thumbHeight;
    public String subtitle = null;
    public static int titleRow ;
    
    public GameMain game;
    public static Account account;
    private static int mainWidth ;
    private static int mainHeight;
    public static int cornerHalfWidth;
    public static int cornerHeight;
    
    /**
     * Topmost layer: while true, render and handleEvent deal only with the update notice.
     */
    private boolean updateShown;
    /**
     * 1 lets key code 2 close the notice; 2 makes that key stop the canvas instead, so the user
     * can only update or quit.
     */
    private byte updateType;
    /**
     * Download addresses from the last update reply; one is picked at random when the user
     * accepts.
     */
    private String[] updateUrls;
    private ScrollableText updateBox;
    /**
     * Chooses the key handler: true routes to onDialogEvent, false to onAlertEvent; subclasses may
     * override each one differently.
     */
    private boolean messageOnlyClose;
    protected static final String[] errorTexts = new String[]{"错误提示","服务器繁忙，请稍后重试","服务器内部错误，请稍后重试",
            "数据解析错误，请稍后重试","网络发生异常，请稍候重试，谢谢...","该团队不存在，请检查后再试，谢谢","内存不足，存储数据可能失败。"};
    private static String[] updateTexts = new String[]{"更新检测","您使用的已经是最新版本。谢谢！"};
    /**
     * When true, an update check with no new version still shows the up-to-date message; otherwise
     * that reply is silent.
     */
    protected boolean showUpToDate = false;
    /**
     * Login credentials held between loginWithAccount and the server reply, then copied into
     * account only on success.
     */
    private int ggNumber;
    private long phone;
    protected int team;
    private String nickname;
    private String password;
    /**
     * Set when the login reply fails so that the team-check reply that follows does not show a
     * second error.
     */
    protected boolean loginFailed = false;
    private String[] checkingTexts = new String[] {"正在检测帐号","请稍候..."};
    private String[] registerTexts = new String[] {"正在注册","请稍候....."};
    /**
     * Horizontal gap between the panel's inner edge and the left tab's arrow cap.
     */
    private static int arrowGap = 10;
    private static int arrowLeftX;
    private static int trackRightX;
    private static int arrowY;
    /**
     * Width of one tab body between its arrow cap and the separator, half of what is left after
     * the borders, two caps and the separator.
     */
    private static int gapTotal;
    private static int arrowWidth;
    protected static int arrowHeight;
    private static int tabLabelWidth;
    private static int tabLabelHeight;
    private static int separatorWidth;
    /**
     * Number of arrowWidth tiles needed to cover gapTotal, rounded up; the last one may be
     * partial.
     */
    private static int segmentCount;
    /**
     * Visible width of the last, partial tile; with gapTotal 25 and arrowWidth 10, segmentCount is
     * 3 and remainderWidth is 10-(30-25)=5.
     */
    private static int remainderWidth;
    private Form inputForm;
    private TextField valueField;
    private TextField numberField;
    static {
        headerHeight = ImageCache.loadImage(ImageCache.TITLE_STRIP).getHeight() / 4;
        mainWidth = ImageCache.loadImage(ImageCache.PANEL).getWidth();
        mainHeight = ImageCache.loadImage(ImageCache.PANEL).getHeight();
        cornerHalfWidth = ImageCache.loadImage(ImageCache.PANEL_CORNER).getWidth()/2;
        cornerHeight = ImageCache.loadImage(ImageCache.PANEL_CORNER).getHeight();
        panelWidth = mainWidth - innerPad - 6;
        panelX = offsetX + innerPad;
        panelY = offsetY + mainHeight;
        commandWidth = ImageCache.loadImage(ImageCache.COMMAND_ICONS).getWidth();
        commandSlotHeight = ImageCache.loadImage(ImageCache.COMMAND_ICONS).getHeight() / 8;
        // Panel fills the screen height left below the header image and above the command row and
        // the bottom corner strip.
        panelHeight = Screen.screenHeight - panelY - commandSlotHeight - cornerHeight;
        titleX = Screen.screenWidth - panelWidth / 2 + 5;
        titleY = panelY - headerHeight - 1;
        textX = Screen.screenWidth - panelWidth / 2 + 5;
        textBaseY = panelY - 2;
        originX2 = 0;
        footerY = Screen.screenHeight - commandSlotHeight;
        closeX = Screen.screenWidth - commandWidth;
        closeY = Screen.screenHeight - commandSlotHeight;
        scrollStartX = 0;
        menuLeftY = Screen.screenHeight - commandSlotHeight;
        menuRightX = Screen.screenWidth - ImageCache.loadImage(ImageCache.MENU_BAR).getWidth();
        menuRightY = menuLeftY;
        // The ARROWS image is two frames wide and three tall, so each frame is half the width and
        // a third of the height.
        arrowWidth = ImageCache.loadImage(ImageCache.ARROWS).getWidth() >> 1;
        arrowHeight = ImageCache.loadImage(ImageCache.ARROWS).getHeight() / 3;
        separatorWidth = ImageCache.loadImage(ImageCache.SEPARATOR).getWidth();
        arrowLeftX = ServerScreen.panelX + 6 + 1 + arrowGap;
        // Removes the 8-pixel border, both gaps and arrow caps, and the separator, then halves the
        // rest for the two tabs.
        gapTotal = (panelWidth - 8 - 2 * (arrowGap + arrowWidth) - separatorWidth) / 2;
        arrowY = ServerScreen.panelY + 2;
        tabLabelWidth = ImageCache.loadImage(ImageCache.titleFont).getWidth();
        tabLabelHeight = ImageCache.loadImage(ImageCache.titleFont).getHeight() / 9;
        // Rounds up so the tiles always cover the gap; for gapTotal 30 and arrowWidth 10 this
        // gives 3 tiles with a full-width remainder of 10.
        if (gapTotal % arrowWidth == 0) {
            segmentCount = gapTotal / arrowWidth;
        }
        else {
            segmentCount = gapTotal / arrowWidth + 1;
        }
        remainderWidth = arrowWidth - (segmentCount * arrowWidth - gapTotal);
        // The terms cancel to arrowLeftX + arrowWidth + gapTotal, so the separator sits right
        // after the left tab; with 25 and 10 that is arrowLeftX + 35.
        trackRightX = arrowLeftX + arrowWidth + (segmentCount - 1) * arrowWidth + remainderWidth;
    }
    
	/**
	 * Paints the background and header panel, then a bevelled frame of nested rectangles from
	 * outside in, plus a matching strip and two corner halves below the frame.
	 */
	public final void drawFrame(final Graphics graphics, final int x, final int y, final int width, final int height) {
        // The frame is 6 pixels wider than the content width so the border rectangles fit around
        // it.
        int frameWidth = width + 6;
        int stripX = x + cornerHalfWidth;
        int stripWidth = frameWidth - (cornerHalfWidth << 1);
        this.drawImage(ImageCache.loadImage(ImageCache.BACKGROUND), 0, 0, 20);
        this.drawImage(ImageCache.loadImage(ImageCache.PANEL), offsetX, offsetY, 20);
        this.drawTile(ImageCache.loadImage(ImageCache.PANEL_CORNER), x, y + height, 20, 0, 1, 2);
        this.drawTile(ImageCache.loadImage(ImageCache.PANEL_CORNER), x + frameWidth - cornerHalfWidth, y + height, 20, 1, 1, 2);
        // Resets the clip to the full screen, since earlier tile drawing may have narrowed it.
        graphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
        this.fillRect(GameConstants.colorPalette[7], x, y, frameWidth, height);
        this.fillRect(GameConstants.colorPalette[5], x + 3, y, frameWidth - 6, height);
        this.fillRect(GameConstants.colorPalette[2], x + 3 + 1, y, frameWidth - 8, height);
        // Each rectangle is narrower than the last, so only its side edges stay visible and stack
        // into the border stripes.
        this.fillRect(GameConstants.colorPalette[5], x + 6 + 1, y, frameWidth - 12 - 2, height);
        // Bottom strip between the two corner images, shortened by each layer to mirror the side
        // bevel.
        this.fillRect(GameConstants.colorPalette[7], stripX, y + height, stripWidth, cornerHeight);
        this.fillRect(GameConstants.colorPalette[5], stripX, y + height, stripWidth, cornerHeight - 3);
        this.fillRect(GameConstants.colorPalette[2], stripX, y + height, stripWidth, cornerHeight - 3 - 1);
        this.fillRect(GameConstants.colorPalette[5], stripX, y + height, stripWidth, cornerHeight - 6 - 1);
    }
	
	/**
	 * Draws a two-pixel rule across the panel, dark then light, offset rows below panelY.
	 */
	public final void drawDivider(final Graphics graphics, final int offset) {
        graphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
        this.setColor(GameConstants.colorPalette[7]);
        this.drawLine(ServerScreen.panelX + 8, ServerScreen.panelY + offset + 1, ServerScreen.panelX + ServerScreen.panelWidth - 2, ServerScreen.panelY + offset + 1);
        this.setColor(GameConstants.colorPalette[2]);
        this.drawLine(ServerScreen.panelX + 8, ServerScreen.panelY + offset + 2, ServerScreen.panelX + ServerScreen.panelWidth - 2, ServerScreen.panelY + offset + 2);
    }
	
	public final void drawTitle(final Graphics graphics, final String text) {
        graphics.setColor(0);
        // Anchor 36 is BOTTOM|LEFT, so the text sits on the baseline just above the panel top.
        this.drawText(text, ServerScreen.textX, ServerScreen.textBaseY, 36);
    }
	
	/**
	 * Shows one of the eight vertically stacked COMMAND_ICONS frames; any other value, such as -1
	 * from toIconType, draws nothing.
	 */
	public final void drawIcon(final Graphics graphics, final byte icon, final int x, final int y) {
        switch (icon) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                Screen.drawTileOn(ImageCache.loadImage(ImageCache.COMMAND_ICONS), x, y, 20, icon, 8, 1, graphics);
                break;
            default:
                break;
        }
    }
	/**
	 * Clips to the left half of TITLE_STRIP and one row high, then shifts the image up by row
	 * header heights so only that row shows.
	 */
	public static void drawTitleStrip(final Graphics graphics, final int row) {
        graphics.setClip(ServerScreen.titleX, ServerScreen.titleY, ImageCache.loadImage(ImageCache.TITLE_STRIP).getWidth()/2, ServerScreen.headerHeight);
        graphics.drawImage(ImageCache.loadImage(ImageCache.TITLE_STRIP), ServerScreen.titleX, ServerScreen.titleY - row * ServerScreen.headerHeight, 20);
    }
	
	/**
	 * Maps a server state code to an icon frame: 100 to 0, 101 to 1, 102 and 103 to 2, anything
	 * else to -1, which drawIcon skips.
	 */
	public static byte toIconType(final short state) {
        switch (state) {
            case 101: {
                return 1;
            }
            case 100: {
                return 0;
            }
            case 102:
            case 103: {
                return 2;
            }
            default: {
                return -1;
            }
        }
    }
	
	/**
	 * Opens the progress panel: lays out the lines and an animated bar centred in the panel; call
	 * before drawText(Graphics, String), which wraps to barWidth.
	 */
	public final void setItems(final String[] items, final int mode) {
        ServerScreen.mode = mode;
        // The bar takes three fifths of the inner width; with panelWidth 168 that is 160*3/5 = 96,
        // centred at panelX + 8 + 32.
        this.barWidth = (panelWidth - 8) * 3 / 5;
        this.items = items;
        this.barHeight = 8;
        this.barX = panelX + 8 + (panelWidth - 8 - this.barWidth) / 2;
        // Centres the block of lines plus the bar vertically inside the panel.
        this.itemsY = panelY + (panelHeight - this.barHeight - this.items.length * Screen.fontHeight) / 2;
        this.barY = this.itemsY + this.items.length * Screen.fontHeight;
        this.thumbHeight = this.barHeight;
        // The thumb is a tenth of the bar, so it takes about ten 4-pixel steps per pass at that
        // width.
        this.thumbWidth = this.barWidth / 10;
        this.thumbX = this.barX;
        this.thumbEndX = this.barX + this.barWidth - this.thumbWidth;
        this.itemsShown = true;
    }
	
	public final void hideItems() {
        this.itemsShown = false;
    }
    
    public final boolean isItemsShown() {
        return this.itemsShown;
    }
	
	/**
	 * Shows a message over the content; the text box is created once and reused until
	 * dismissMessage drops it, so its size is fixed at first use.
	 */
	public final void showMessage(final boolean messageOnlyClose, final String text, final String title) {
        this.messageOnlyClose = messageOnlyClose;
        this.messageShown = true;
        this.title = title;
        if (this.messageBox == null) {
            // Box starts 3 pixels inside the frame border and extends half a corner height into
            // the bottom strip.
            this.messageBox = new ScrollableText(ServerScreen.panelX + 8 + 3, ServerScreen.panelY + 3, ServerScreen.panelWidth - 8 - 3, ServerScreen.panelHeight - 3 + ServerScreen.cornerHeight / 2, Screen.activeFont);
            this.messageBox.setColors(GameConstants.colorPalette[5], GameConstants.colorPalette[0]);
        }
        this.messageBox.setText(text);
    }
	
	/**
	 * Draws only the topmost layer in the order update notice, message, progress items, then
	 * content with the optional menu, matching the order handleEvent uses for keys.
	 */
	public final void render() {
        this.graphics.setFont(Screen.activeFont);
        if (this.updateShown) {
            this.drawFrame(this.graphics, ServerScreen.panelX, ServerScreen.panelY, ServerScreen.panelWidth, ServerScreen.panelHeight);
            this.setColor(GameConstants.colorPalette[0]);
            this.drawText("版本更新", Screen.screenWidth - ServerScreen.panelWidth / 2 + 5, ServerScreen.panelY - 2, 36);
            if (this.updateBox != null) {
                this.updateBox.paint(this.graphics);
            }
            // Icon frame 0 sits at the bottom-left; the right icon depends on whether the update
            // can be declined.
            this.drawIcon(this.graphics, (byte)0, 0, ServerScreen.footerY);
            if (this.updateType == 1) {
                this.drawIcon(this.graphics, (byte)1, ServerScreen.closeX, ServerScreen.closeY);
            }
            else if (this.updateType == 2) {
                this.drawIcon(this.graphics, (byte)5, ServerScreen.closeX, ServerScreen.closeY);
            }
        }
        else if (this.messageShown) {
            this.drawFrame(this.graphics, ServerScreen.panelX, ServerScreen.panelY, ServerScreen.panelWidth, ServerScreen.panelHeight);
            if (this.title != null) {
                this.setColor(GameConstants.colorPalette[0]);
                this.drawText(this.title, Screen.screenWidth - ServerScreen.panelWidth / 2 + 5, ServerScreen.panelY - 2, 36);
            }
            else {
                // With no title text, the header shows the TITLE_STRIP row chosen by the static
                // titleRow.
                drawTitleStrip(this.graphics, ServerScreen.titleRow);
            }
            this.drawIcon(this.graphics, (byte)1, ServerScreen.closeX, ServerScreen.closeY);
            this.drawIcon(this.graphics, (byte)0, 0, ServerScreen.footerY);
            if (this.messageBox != null) {
                this.messageBox.paint(this.graphics);
            }
        }
        else if (this.itemsShown) {
            this.drawFrame(this.graphics, ServerScreen.panelX, ServerScreen.panelY, ServerScreen.panelWidth, ServerScreen.panelHeight);
            this.graphics.setColor(GameConstants.colorPalette[1]);
            for (int i = 0; i < this.items.length; ++i) {
                // Each line is centred horizontally in the panel and placed one font height below
                // the previous one; anchor 20 is TOP|LEFT.
                this.graphics.drawString(this.items[i], ServerScreen.panelX + (ServerScreen.panelWidth - Screen.activeFont.stringWidth(this.items[i])) / 2, this.itemsY + i * Screen.fontHeight, 20);
            }
            this.graphics.setColor(GameConstants.colorPalette[2]);
            this.graphics.fillRect(this.barX, this.barY, this.barWidth, this.barHeight);
            this.graphics.setColor(GameConstants.colorPalette[7]);
            this.graphics.fillRect(this.thumbX, this.barY, this.thumbWidth, this.thumbHeight);
            if (this.subtitle != null) {
                this.graphics.setColor(GameConstants.colorPalette[1]);
                // Anchor 17 is TOP|HCENTER, so the subtitle is centred under the bar.
                this.graphics.drawString(this.subtitle, Screen.screenWidth >> 1, this.barY + this.barHeight, 17);
            }
            // Advances the thumb once per paint; with barX 20 and thumbEndX 74, a thumb at 72
            // would reach 76, so it wraps to 20.
            this.thumbX = ((this.thumbX + this.thumbStep > this.thumbEndX) ? this.barX : (this.thumbX + this.thumbStep));
            if (ServerScreen.mode == 2) {
                this.drawIcon(this.graphics, (byte)1, ServerScreen.closeX, ServerScreen.closeY);
            }
        }
        else {
            // Subclass content is drawn first so the menu can overlay it.
            this.paintContent(this.graphics);
            if (this.menuShown) {
                this.menu.draw(this.graphics);
                this.drawIcon(this.graphics, (byte)0, 0, ServerScreen.footerY);
                this.drawIcon(this.graphics, (byte)1, ServerScreen.closeX, ServerScreen.closeY);
            }
        }
    }
	
	/**
	 * Wraps text to the bar width from the last setItems call and centres the lines vertically and
	 * horizontally in the panel.
	 */
	public final void drawText(final Graphics graphics, final String text) {
        final String[] wrapText = TextUtil.wrapText(text, Screen.activeFont, this.barWidth, this.barWidth);
        int top = ServerScreen.panelY + (ServerScreen.panelHeight - wrapText.length * Screen.fontHeight) / 2;
        graphics.setColor(GameConstants.colorPalette[1]);
        for (int i = 0; i < wrapText.length; ++i) {
            this.drawText(wrapText[i], Screen.screenWidth >> 1, top + i * Screen.fontHeight, 17);
        }
    }
	
	/**
	 * Paints two tabs side by side, each an arrow cap, a run of tiles and a partial tile;
	 * selectedTab picks the highlight frame for the left tab and (selectedTab+1)%2 gives the right
	 * tab the other one, so selectedTab should be 0 or 1.
	 */
	protected final void drawTabs(final Graphics graphics, final int selectedTab, final int leftLabel, final int rightLabel) {
        graphics.setClip(ServerScreen.arrowLeftX, ServerScreen.arrowY, ServerScreen.arrowWidth, ServerScreen.arrowHeight);
        // Clips to one frame, then shifts the image up by selectedTab frame heights to choose the
        // left cap style.
        graphics.drawImage(ImageCache.loadImage(ImageCache.ARROWS), ServerScreen.arrowLeftX, ServerScreen.arrowY - selectedTab * ServerScreen.arrowHeight, 20);
        for (int i = 0; i < ServerScreen.segmentCount - 1; ++i) {
            this.drawTile(ImageCache.loadImage(ImageCache.ARROWS), ServerScreen.arrowLeftX + i * ServerScreen.arrowWidth + ServerScreen.arrowWidth, ServerScreen.arrowY, 20, selectedTab + 4, 3, 2);
        }
        // Clips to remainderWidth so only the start of the closing frame shows, ending the left
        // tab exactly at trackRightX.
        graphics.setClip(ServerScreen.trackRightX - ServerScreen.remainderWidth, ServerScreen.arrowY, ServerScreen.remainderWidth, ServerScreen.arrowHeight);
        graphics.drawImage(ImageCache.loadImage(ImageCache.ARROWS), ServerScreen.trackRightX - ServerScreen.remainderWidth - selectedTab * ServerScreen.arrowWidth, ServerScreen.arrowY - 2 * ServerScreen.arrowHeight, 20);
        graphics.setClip(ServerScreen.panelX, ServerScreen.arrowY, ServerScreen.panelWidth, ServerScreen.panelHeight);
        // Separator image placed at trackRightX, between the two tabs.
        graphics.drawImage(ImageCache.loadImage(ImageCache.SEPARATOR), ServerScreen.trackRightX, ServerScreen.arrowY, 20);
        for (int j = 0; j < ServerScreen.segmentCount - 1; ++j) {
            this.drawTile(ImageCache.loadImage(ImageCache.ARROWS), ServerScreen.trackRightX + ServerScreen.separatorWidth + j * ServerScreen.arrowWidth, ServerScreen.arrowY, 20, 4 + (selectedTab + 1) % 2, 3, 2);
        }
        graphics.setClip(ServerScreen.trackRightX + ServerScreen.separatorWidth + (ServerScreen.segmentCount - 1) * ServerScreen.arrowWidth, ServerScreen.arrowY, ServerScreen.remainderWidth, ServerScreen.arrowHeight);
        graphics.drawImage(ImageCache.loadImage(ImageCache.ARROWS), ServerScreen.trackRightX + ServerScreen.separatorWidth + (ServerScreen.segmentCount - 1) * ServerScreen.arrowWidth - (selectedTab + 1) % 2 * ServerScreen.arrowWidth, ServerScreen.arrowY - 2 * ServerScreen.arrowHeight, 20);
        // Right tab ends with a full arrow cap whose row is chosen by the inverse highlight.
        graphics.setClip(ServerScreen.trackRightX + ServerScreen.separatorWidth + ServerScreen.gapTotal, ServerScreen.arrowY, ServerScreen.arrowWidth, ServerScreen.arrowHeight);
        graphics.drawImage(ImageCache.loadImage(ImageCache.ARROWS), ServerScreen.trackRightX + ServerScreen.separatorWidth + ServerScreen.gapTotal - ServerScreen.arrowWidth, ServerScreen.arrowY - (selectedTab + 1) % 2 * ServerScreen.arrowHeight, 20);
        // Labels are frames of a nine-frame titleFont strip, centred within each tab's width and
        // height.
        this.drawTile(ImageCache.loadImage(ImageCache.titleFont), ServerScreen.arrowLeftX + (ServerScreen.arrowWidth + ServerScreen.gapTotal - ServerScreen.tabLabelWidth) / 2, ServerScreen.arrowY + (ServerScreen.arrowHeight - ServerScreen.tabLabelHeight) / 2, 20, leftLabel, 9, 1);
        this.drawTile(ImageCache.loadImage(ImageCache.titleFont), ServerScreen.trackRightX + ServerScreen.separatorWidth + (ServerScreen.arrowWidth + ServerScreen.gapTotal - ServerScreen.tabLabelWidth) / 2, ServerScreen.arrowY + (ServerScreen.arrowHeight - ServerScreen.tabLabelHeight) / 2, 20, rightLabel, 9, 1);
        graphics.setClip(ServerScreen.panelX, ServerScreen.panelY, ServerScreen.panelWidth, ServerScreen.panelHeight);
        // Restores the panel clip and rules a divider just under the tabs.
        this.drawDivider(graphics, ServerScreen.arrowHeight + 4);
    }
	
	public final void showMenu() {
        this.menuShown = true;
    }
	
	private void hideMenu() {
        this.menuShown = false;
        if (this.menu != null) {
            this.menu.release();
            this.menu = null;
        }
    }
	
	/**
	 * Position 1 anchors the menu at the bottom-left and 2 at the bottom-right; any other value
	 * keeps the previous menu but still sets menuShown.
	 */
	public final void openMenu(final byte position, final byte[] entries) {
        if (position == 1) {
            this.menu = new Menu(0, ServerScreen.menuLeftY, entries);
        }
        else if (position == 2) {
            this.menu = new Menu(ServerScreen.menuRightX, ServerScreen.menuRightY, entries);
        }
        this.menuShown = true;
    }
	
	/**
	 * Key code 2 always requests a repaint first, then the key goes to exactly one layer, checked
	 * in the same order render paints.
	 */
	public final void handleEvent(final KeyEvent keyEvent) {
        if (keyEvent.getKeyCode() == 2) {
            GameCanvas.getInstance().repaint();
        }
        if (this.updateShown) {
            this.handleUpdateEvent(keyEvent);
        }
        else {
            if (this.menuShown) {
                switch (keyEvent.getKeyCode()) {
                    // Codes 1, 7 and 15 all run the highlighted entry; handleAction closes the
                    // menu afterwards.
                    case 1:
                    case 7:
                    case 15: {
                        this.handleAction(this.menu.getSelected());
                        return;
                    }
                    case 2: {
                        this.hideMenu();
                        return;
                    }
                    default: {
                        this.menu.handleKey(keyEvent);
                        break;
                    }
                }
            }
            else if (this.messageShown) {
                // A message shown with messageOnlyClose true goes to onDialogEvent, otherwise
                // onAlertEvent, so subclasses can treat the two kinds differently.
                if (this.messageOnlyClose) {
                    this.onDialogEvent(keyEvent);
                }
                else {
                    this.onAlertEvent(keyEvent);
                }
            }
            else if (this.itemsShown) {
                this.handleItemEvent(keyEvent);
            }
            else {
                this.onInput(keyEvent);
            }
        }
    }
	
	/**
	 * Key codes 1 and 2 close the message; other keys scroll the text box if it exists.
	 */
	public void onDialogEvent(final KeyEvent keyEvent) {
        switch (keyEvent.getKeyCode()) {
            case 1:
            case 2: {
                this.dismissMessage();
                break;
            }
            default: {
                if (this.messageBox != null) {
                    try {
                        this.messageBox.handleKey(keyEvent);
                    }
                    catch (Exception e) {
                    }
                    break;
                }
                break;
            }
        }
    }
	
	/**
	 * Same default as onDialogEvent, kept separate so subclasses can override only the alert
	 * behaviour.
	 */
	public void onAlertEvent(final KeyEvent keyEvent) {
        switch (keyEvent.getKeyCode()) {
            case 1:
            case 2: {
                this.dismissMessage();
                break;
            }
            default: {
                if (this.messageBox != null) {
                    try {
                        this.messageBox.handleKey(keyEvent);
                    }
                    catch (Exception e) {
                    }
                    break;
                }
                break;
            }
        }
    }
	
	/**
	 * Dropping the box makes the next showMessage build a fresh one.
	 */
	public final void dismissMessage() {
        this.messageShown = false;
        this.messageBox = null;
    }
	
	/**
	 * Only key code 2 does anything, and only in mode 2; in other modes the progress panel stays
	 * until a server reply clears it.
	 */
	public void handleItemEvent(final KeyEvent keyEvent) {
        switch (keyEvent.getKeyCode()) {
            case 2: {
                if (ServerScreen.mode == 2) {
                    this.itemsShown = false;
                    break;
                }
                break;
            }
        }
    }
	
	/**
	 * Action 5 is handled here by setting game state 1; all others go to the subclass, and the
	 * menu is hidden afterwards whether or not the action threw.
	 */
	private void handleAction(final byte action) {
        try {
            switch (action) {
                case 5: {
                    this.game.setState((byte)1);
                    break;
                }
                default: {
                    this.onAction(action);
                    break;
                }
            }
        }
        catch (Exception e) {}
        this.hideMenu();
    }
	
	/**
	 * Clears the notice and its data so render and handleEvent fall through to the lower layers.
	 */
	private void resetUpdate() {
        this.updateShown = false;
        this.updateBox = null;
        this.updateUrls = null;
    }
	
	/**
	 * Key code 2 declines: type 1 just closes the notice, type 2 stops the canvas; key code 1
	 * accepts; other keys scroll the text.
	 */
	public void handleUpdateEvent(final KeyEvent keyEvent) {
        switch (keyEvent.getKeyCode()) {
            case 2: {
                if (this.updateType == 1) {
                    this.resetUpdate();
                    break;
                }
                if (this.updateType == 2) {
                    GameCanvas.getInstance().stop();
                    break;
                }
                break;
            }
            case 1: {
                // pick a random download address; the shift keeps the index non-negative
                final String url = this.updateUrls[(new Random().nextInt() >>> 1) % this.updateUrls.length];
                try {
                    GameMain.openUrl(url);
                    // After the download address is opened, the canvas stops, whether the update
                    // was optional or forced.
                    GameCanvas.getInstance().stop();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached even if opening the address failed, so the notice never stays stuck on
                // screen.
                this.resetUpdate();
                break;
            }
            default: {
                if (this.updateBox != null) {
                    try {
                        this.updateBox.handleKey(keyEvent);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                break;
            }
        }
    }
	
	/**
	 * Reads an update-check reply: an int state, and for 100 a type byte; a positive type is
	 * followed by an int count of UTF addresses, then an int count of UTF texts whose first entry
	 * is shown.
	 */
	public final void parseServerResponse(final byte[] data) {
        final DataReader dataReader = new DataReader(data);
        try {
            final int state = dataReader.readInt();
            switch (state) {
                case 100: {
                    String[] updateUrls = null;
                    String updateText = null;
                    final byte type = dataReader.readByte();
                    // Type 0 means no update; the up-to-date message appears only when
                    // showUpToDate is set.
                    if (type > 0) {
                        final int urlCount = dataReader.readInt();
                        updateUrls = new String[urlCount];
                        for (int i = 0; i < updateUrls.length; ++i) {
                            updateUrls[i] = dataReader.readUTF();
                        }
                        final int textCount = dataReader.readInt();
                        final String[] displayTexts = new String[textCount];
                        for (int j = 0; j < displayTexts.length; ++j) {
                            displayTexts[j] = dataReader.readUTF();
                        }
                        // Only the first text is displayed, so the reply must carry at least one.
                        updateText = displayTexts[0];
                        this.updateType = type;
                        this.updateUrls = updateUrls;
                        // Update box is a little taller than the message box, reaching deeper into
                        // the bottom corner strip.
                        this.updateBox = new ScrollableText(ServerScreen.panelX + 6 + 1 + 3, ServerScreen.panelY + 3, ServerScreen.panelWidth - 8 - 3, ServerScreen.panelHeight + ServerScreen.cornerHeight - 10 - 3, Screen.activeFont);
                        this.updateBox.setColors(GameConstants.colorPalette[5], GameConstants.colorPalette[0]);
                        this.updateBox.setText(updateText);
                        this.updateShown = true;
                        break;
                    }
                    if (this.showUpToDate) {
                        this.showMessage(true, updateTexts[1], updateTexts[0]);
                    }
                    break;
                }
                case 101: {
                    this.showMessage(true, errorTexts[1], errorTexts[0]);
                    break;
                }
                case 102: {
                    this.showMessage(true, errorTexts[2], errorTexts[0]);
                    break;
                }
            }
        }
        catch (IOException e) {
            // A truncated or malformed reply shows the parse error as an alert; the reader is
            // closed in finally either way.
            this.showMessage(false, ServerScreen.errorTexts[3], ServerScreen.errorTexts[0]);
        }
        finally {
            dataReader.close();
        }
    }
	
	/**
	 * Phone defaults to 0 and team to 1 when parsing fails; the register request is queued, then
	 * submitted, and the progress panel opens in cancellable mode 2.
	 */
	protected final void register(final String phoneText, final String teamText, final String nicknameText) {
        this.phone = Account.parseLong(phoneText, 0);
        this.team = (int)Account.parseLong(teamText, 1);
        this.nickname = Account.decodeText(nicknameText, 1);
        try {
            GameDownloader.sendRegister(this.phone, this.team, this.nickname);
            GameDownloader.submit("http://203.0.113.10:8080/gameserver/receive", (byte)1, null, (byte)1);
            this.setItems(this.registerTexts, 2);
            // Only when not showing: on MicroEmulator, setting the current canvas again hides it
            // afterwards, which pauses the game loop.
            if (!GameCanvas.getInstance().isShown()) GameCanvas.getInstance().showScreen(GameCanvas.getInstance());
        }
        catch (Exception e) {
            // Any failure while queuing or submitting replaces the progress step with a
            // login-failed message.
            showMessage(true, "登录失败，请稍候重试", "错误");
        }
    }
	
	/**
	 * Queues the login and a team check so both go in one submit; replies come back as types 3 and
	 * 18.
	 */
	protected final void loginWithAccount(final String phoneText, final String teamText, final String nicknameText, final String ggNumberText, final String passwordText) {
        this.phone = Account.parseLong(phoneText, 0);
        this.team = (int)Account.parseLong(teamText, 1);
        this.nickname = Account.decodeText(nicknameText, 1);
        this.ggNumber = (int)Account.parseLong(ggNumberText, 0);
        this.password = Account.decodeText(passwordText, 0);
        // Cleared before sending so the team-check reply only stays silent when this attempt's
        // login reply fails.
        this.loginFailed = false;
        try {
            GameDownloader.sendLogin(this.ggNumber, this.password);
            GameDownloader.sendTeamCheck(this.team);
            GameDownloader.submit("http://203.0.113.10:8080/gameserver/receive", (byte)1, null, (byte)1);
            this.setItems(this.checkingTexts, 2);
        }
        catch (IOException e) {
            showMessage(true, "登录失败，请稍候重试", "错误");
        }
    }
	
	/**
	 * Handles the replies this class knows (network error -99, 1, login 3, register 4, team check
	 * 18) and passes any other type to onMessage; every known type except 18 also clears the
	 * progress panel.
	 */
	public final void handleServerMessage(final short type, final byte[] data) {
        switch (type) {
            case -99: {
                this.showMessage(true, ServerScreen.errorTexts[4], ServerScreen.errorTexts[0]);
                this.itemsShown = false;
                break;
            }
            case 1: {
                final DataReader reader = new DataReader(data);
                try {
                    final int state = reader.readInt();
                    switch (state) {
                        case 100: {
                            // State 100 carries its own message text, shown in place of a stock
                            // error.
                            this.showMessage(true, reader.readUTF(), ServerScreen.errorTexts[0]);
                            break;
                        }
                        case 101: {
                            this.showMessage(true, ServerScreen.errorTexts[1], ServerScreen.errorTexts[0]);
                            break;
                        }
                        case 102: {
                            this.showMessage(true, ServerScreen.errorTexts[2], ServerScreen.errorTexts[0]);
                            break;
                        }
                    }
                    // A second UTF string follows the state in this reply; it is read but not
                    // displayed.
                    final String info = reader.readUTF();
                }
                catch (IOException e) {
                    this.showMessage(false, ServerScreen.errorTexts[3], ServerScreen.errorTexts[0]);
                }
                finally {
                    reader.close();
                }
                this.itemsShown = false;
                break;
            }
            case 3: {
                final DataReader reader = new DataReader(data);
                try {
                    final int state = reader.readInt();
                    switch (state) {
                        case 100: {
                            final byte resultType = reader.readByte();
                            // Result 0 is a rejected login with a server-supplied reason;
                            // credentials are not stored.
                            if (resultType == 0) {
                                this.loginFailed = true;
                                this.showMessage(true, reader.readUTF(), ServerScreen.errorTexts[0]);
                                break;
                            }
                            boolean accountChanged = false;
                            // A different ggNumber than the saved one means another account, so
                            // local progress must not carry over.
                            if (ServerScreen.account.isLoggedIn() && ServerScreen.account.getGgNumber() != this.ggNumber) {
                                accountChanged = true;
                            }
                            ServerScreen.account.setGgNumber(this.ggNumber);
                            ServerScreen.account.setPassword(this.password);
                            ServerScreen.account.setPhone(this.phone);
                            if (accountChanged) {
                                // For a switched account the saved data is cleared and honors and
                                // games reset; only an unchanged account keeps the new nickname.
                                ServerScreen.account.clear();
                                ServerScreen.account.save();
                                HonorManager.getInstance().reset();
                                GameSettings.getInstance().resetGames();
                            }
                            else {
                                ServerScreen.account.setNickname(this.nickname);
                                ServerScreen.account.save();
                            }
                            this.showMessage(false, GameConstants.loginMessages[0], "提示");
                            break;
                        }
                        case 101: {
                            this.loginFailed = true;
                            this.showMessage(true, ServerScreen.errorTexts[1], ServerScreen.errorTexts[0]);
                            break;
                        }
                        case 102: {
                            this.loginFailed = true;
                            this.showMessage(true, ServerScreen.errorTexts[2], ServerScreen.errorTexts[0]);
                            break;
                        }
                    }
                }
                catch (IOException e) {
                    this.loginFailed = true;
                    this.showMessage(true, "登录失败，请稍候重试", ServerScreen.errorTexts[0]);
                }
                finally {
                    reader.close();
                }
                this.itemsShown = false;
                break;
            }
            case 4: {
                final DataReader reader = new DataReader(data);
                try {
                    final int state = reader.readInt();
                    switch (state) {
                        case 100: {
                            // Registration success returns the new number and password, which are
                            // stored and shown to the user in the confirmation text.
                            final int ggNumber = reader.readInt();
                            final String password = reader.readUTF();
                            final boolean hasAccount = ServerScreen.account.isLoggedIn();
                            ServerScreen.account.setGgNumber(ggNumber);
                            ServerScreen.account.setPassword(password);
                            ServerScreen.account.setPhone(this.phone);
                            // If an account already existed, local data is wiped as for an account
                            // switch; otherwise team and nickname from register are kept.
                            if (hasAccount) {
                                ServerScreen.account.clear();
                                ServerScreen.account.markRegistered();
                                ServerScreen.account.save();
                                HonorManager.getInstance().reset();
                                GameSettings.getInstance().resetGames();
                            }
                            else {
                                ServerScreen.account.setTeam(this.team);
                                ServerScreen.account.setNickname(this.nickname);
                                ServerScreen.account.markRegistered();
                                ServerScreen.account.save();
                            }
                            // Confirmation is built from loginMessages parts 1 to 3 around the new
                            // number and password.
                            this.showMessage(false, new StringBuffer().append(GameConstants.loginMessages[1]).append(ggNumber).append(GameConstants.loginMessages[2]).append(password).append(GameConstants.loginMessages[3]).toString(), "提示");
                            break;
                        }
                        case 101: {
                            this.showMessage(true, ServerScreen.errorTexts[1], ServerScreen.errorTexts[0]);
                            break;
                        }
                        case 102: {
                            this.showMessage(true, ServerScreen.errorTexts[2], ServerScreen.errorTexts[0]);
                            break;
                        }
                    }
                }
                catch (IOException e) {
                    this.showMessage(true, "注册失败，请稍候重试", ServerScreen.errorTexts[0]);
                }
                finally {
                    reader.close();
                }
                this.itemsShown = false;
                break;
            }
            case 18: {
                final DataReader reader = new DataReader(data);
                try {
                    final int state = reader.readInt();
                    switch (state) {
                        case 100: {
                            final byte resultType = reader.readByte();
                            // Result 0 means the team was not found; the error is shown only if
                            // the login reply has not already failed, which needs that reply
                            // handled first.
                            if (resultType == 0) {
                                if (!this.loginFailed) {
                                    this.showMessage(true, ServerScreen.errorTexts[5], ServerScreen.errorTexts[0]);
                                    break;
                                }
                                break;
                            }
                            else {
                                // A found team is saved into the account.
                                ServerScreen.account.setTeam(this.team);
                                ServerScreen.account.save();
                                break;
                            }
                        }
                        case 101: {
                            if (!this.loginFailed) {
                                this.showMessage(true, ServerScreen.errorTexts[1], ServerScreen.errorTexts[0]);
                                break;
                            }
                            break;
                        }
                        case 102: {
                            if (!this.loginFailed) {
                                this.showMessage(true, ServerScreen.errorTexts[2], ServerScreen.errorTexts[0]);
                                break;
                            }
                            break;
                        }
                    }
                }
                catch (IOException e) {}
                finally {
                    reader.close();
                }
                break;
            }
            default: {
                this.onMessage(type, data);
                break;
            }
        }
    }
	
	public abstract void refresh();
	
	public abstract void paintContent(final Graphics graphics);
	
	public abstract void onInput(final KeyEvent keyEvent);
	
	public abstract void onAction(final byte action);
	
	public abstract void onMessage(final short type, final byte[] data);
	
	/**
	 * Opens a native form with a number field of up to 11 characters (TextField constraint 3,
	 * PHONENUMBER) and an unconstrained text field.
	 */
	public final void showInputForm(final String number, final String text, final String formTitle, final String numberLabel, final String textLabel) {
        int maxLength = 50;
        // Allows at least 50 characters, or 50 plus the current length for longer text; 70
        // characters give a limit of 120.
        if (text.length() > 50) {
            maxLength += text.length();
        }
        this.inputForm = new Form(formTitle);
        this.numberField = new TextField(numberLabel, number, 11, 3);
        this.valueField = new TextField(textLabel, text, maxLength, 0);
        this.inputForm.append(this.numberField);
        this.inputForm.append(this.valueField);
        // Command types 4 and 2 are OK and BACK; commandAction tells them apart by label, so
        // labels must match exactly.
        this.inputForm.addCommand(new Command("确定", 4, 1));
        this.inputForm.addCommand(new Command("返回", 2, 1));
        this.inputForm.setCommandListener(this);
        GameCanvas.getInstance().showScreen(this.inputForm);
    }
	
	/**
	 * Sends only when both fields are non-empty; otherwise the form stays open for editing.
	 */
	public void commandAction(final Command command, final Displayable displayable) {
        final String label = command.getLabel();
        if (label.equals("确定")) {
            final String number = this.numberField.getString();
            final String text = this.valueField.getString();
            if (number != null && !number.equals("") && text != null && !text.equals("")) {
                AccountService.send(number, text);
                this.closeInputForm();
            }
        }
        else if (label.equals("返回")) {
            this.closeInputForm();
        }
    }
	
	/**
	 * Drops the form references and puts the game canvas back on the display.
	 */
	private void closeInputForm() {
        this.inputForm = null;
        this.numberField = null;
        this.valueField = null;
        GameCanvas.getInstance().showScreen(GameCanvas.getInstance());
    }
	
	/**
	 * Whole minutes below an hour, otherwise hours and leftover minutes; 7,500,000 ms is 125
	 * minutes, giving 2 hours 5 minutes, and seconds are dropped.
	 */
	public static String formatDuration(final long millis) {
        final long minutes = millis / 60000L;
        if (minutes < 60L) {
            return new StringBuffer().append(String.valueOf(minutes)).append("分钟").toString();
        }
        return new StringBuffer().append(String.valueOf(minutes / 60L)).append("小时").append(minutes % 60L).append("分钟").toString();
    }
}
