/*
 * Runs the main options screen and its sub-screens as a small state machine keyed by `mode`: 0 is
 * the two-column main panel, 1 sound, 2 the system menu, 3 the game list and 4 vibration.
 * `showMode` is the only place `mode` changes; it also computes each sub-screen's layout and
 * creates or resets its `ItemList` before `paintContent` or `onInput` use them. `onInput` moves
 * between modes and edits the `GameSettings` singleton. Option-menu choices come back as codes
 * through `onAction`, and a server reply with code 2 comes back through `onMessage`.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main options menu screen.
 * Handles the option sub-screens: system menu, sound, vibration and skin/scene management.
 */
public final class OptionsScreen extends ServerScreen {
   // Layout values for the main panel
   private int itemSpacing;               // Vertical spacing between menu items
   /**
    * Starts at 3 and becomes an offset from panelY once the constructor adds one itemSpacing to
    * it.
    */
   private int listTop = 3;               // Top Y position of list
   private int cursorWidth;               // Width of the selection cursor image
   private int buttonWidth;               // Width of buttons
   private int rowHeight;                 // Height of each list row
   /**
    * The side-menu label image holds five equal labels stacked vertically, so this is one fifth of
    * its height.
    */
   private int sideLabelHeight;           // Height of one side menu label

   // Selection state
   private int gameSelection;             // Selected index in the game column
   private int sideSelection;             // Selected index in the side menu column
   /**
    * True while the game column has focus; then up and down change gameSelection, otherwise they
    * change sideSelection.
    */
   private boolean inFirstColumn = true;  // Whether cursor is in first column

   // System menu labels
   private static final String[] SYSTEM_MENU_LABELS = {"\u58f0\u97f3\u63a7\u5236", "\u9707\u52a8\u5f00\u5173", // "Sound Control", "Vibration Switch"
		   "\u76ae\u80a4\u7ba1\u7406", "\u573a\u666f\u7ba1\u7406"}; // "Skin Management", "Scene Management"

   // Actions offered by the option menu
   private byte[] commandCodes = {0, 1, 27, 2,
                           3, 4};

   // Sub-menus
   private ItemList gameMenu = null;      // Game selection menu
   /**
    * Built the first time mode 2 is entered and set to null again on return to mode 0, so its
    * selection survives trips into the sub-screens but not back to the main panel.
    */
   private ItemList systemMenu = null;    // System settings menu

   // Current screen mode: 0 main, 1 sound, 2 system menu, 3 game list, 4 vibration
   private byte mode;

   // Category chosen for the game list: 0 skins, 1 scenes
   private byte themeView;

   // Text strings for sound screen
   private String titleText = "\u58f0\u97f3\u8bbe\u7f6e"; // "Sound Settings"
   private String soundLabel = "\u97f3\u6548\uff1a"; // "Sound Effect:"
   private String volumeLabel = "\u97f3\u91cf\uff1a"; // "Volume:"
   private String onText = "\u5f00"; // "On"
   private String offText = "\u5173"; // "Off"
   private String[] hintTexts = {"\uff08\u5de6\u53f3\u952e\uff09", "\uff08\u4e0a\u4e0b\u952e\uff09"}; // Key hints

   // Layout coordinates for sound screen
   private int checkMarkY;
   /**
    * The sound-screen coordinates are filled in only by showMode(1), so mode 1 must be entered
    * through showMode before it is painted.
    */
   private int soundLabelX;
   private int onIconX;
   private int offIconX;
   private int volumeBarX;
   private int soundRowY;
   private int volumeLabelX;
   private int barBottom;
   private int volumeTextX;
   private int hintX;
   private int volumeRowY;

    // New version check message
    private static final String[] UPDATE_CHECK_MESSAGES = { "\u6b63\u5728\u68c0\u6d4b\u65b0\u7248\u672c","\u8bf7\u7a0d\u540e..." }; // "Checking new version", "Please wait..."

    // Layout coordinates for vibration screen
    private int vibLabelX;
    /**
     * The vibration layout and helpLines are computed when showMode enters mode 4, and also mode 3
     * because that case falls through.
     */
    private int vibLabelY;
    private int vibOnX;
    private int vibOnY;
    private int vibOffY;
    private int vibOffX;
    private int vibSwitchOnX;
    private int vibSwitchOffX;
    private int vibSwitchY;
    private int helpTextX;
    private int helpTextY;
    /**
     * Stays null until showMode first enters mode 3 or 4; the mode-4 paint checks for null before
     * drawing it.
     */
    private String[] helpLines;

   /**
    * All row metrics come from image sizes, so they depend on the cached images loading here.
    */
   public OptionsScreen(GameMain game) {
      super();
      this.game = game;
      this.buttonWidth = ImageCache.loadImage(ImageCache.BUTTON_BG).getWidth();
      this.rowHeight = ImageCache.loadImage(ImageCache.BUTTON_BG).getHeight() / 2;
      // Splits the vertical space left after four button rows into five equal gaps. Example:
      // panelHeight + cornerHeight = 150 and rowHeight = 20 give (150 - 3 - 6 - 1 - 80) / 5 = 12.
      this.itemSpacing = (panelHeight + cornerHeight - this.listTop - 6 - 1 - (this.rowHeight << 2)) / 5;
      // Moves the first row down by one gap, so with the example above listTop becomes 3 + 12 =
      // 15.
      this.listTop += this.itemSpacing;
      this.cursorWidth = ImageCache.loadImage(ImageCache.CURSOR).getWidth();
      this.sideLabelHeight = ImageCache.loadImage(ImageCache.SIDE_MENU_LABELS).getHeight() / 5;
      this.showUpToDate = true;
   }

   /**
    * Any mode except the game list falls back to the main panel, which also drops both menus; in
    * mode 3 the current list and selection stay as they are.
    */
   public final void refresh() {
	  if (this.mode == 3)
		  return;
	  
      this.showMode((byte)0);
   }

   /**
    * Sets the mode first, then prepares whatever the new mode paints and reads, so every mode
    * change must go through here.
    */
   private void showMode(byte newMode) {
      this.mode = newMode;
      switch(this.mode) {
      case 0:
         // Dropping both lists means the next visit to mode 2 or 3 builds a new list with a fresh
         // selection.
         this.gameMenu = null;
         this.systemMenu = null;
         break;
      case 1:
         // Rows sit at one third and three quarters of the panel height. Example: panelY 20 and
         // panelHeight 120 give soundRowY 55 and volumeRowY 110.
         this.soundRowY = this.panelY + this.panelHeight / 3 - 5;
         this.volumeRowY = this.panelY + this.panelHeight * 3 / 4;
         this.checkMarkY = this.soundRowY - 4;
         this.soundLabelX = this.panelX + this.panelWidth / 10;
         this.volumeLabelX = this.soundLabelX;
         this.onIconX = this.panelX + this.panelWidth * 5 / 10;
         // Shifting left by 3 multiplies by 8, so the "Off" text starts at 8/10 of the panel
         // width; "On" starts at 5/10.
         this.offIconX = this.panelX + (this.panelWidth << 3) / 10;
         // The bars begin at 4/10 of the width plus 5 pixels, and their bottom edge (barBottom)
         // sits 4 pixels above the volume text baseline.
         this.volumeBarX = this.panelX + (this.panelWidth << 2) / 10 + 5;
         this.barBottom = this.volumeRowY - 4;
         // The percentage number is right-aligned to this x and the "%" sign is left-aligned from
         // it, so the two meet at this point.
         this.volumeTextX = this.offIconX + 8;
         this.hintX = this.panelX + this.panelWidth * 7 / 10;
         break;
      case 2:
         // Created once and then reused, so the system menu keeps its highlighted item when a
         // sub-screen returns to mode 2.
         if(this.systemMenu == null) {
            this.systemMenu = new ItemList(SYSTEM_MENU_LABELS, this.panelX + 6 + 1, this.panelY + 4 + 3, this.panelWidth - 8, this.panelHeight + this.cornerHeight - 4 - 4 - 3);
         }
         break;
      case 3:
         if(this.gameMenu == null) {
            this.gameMenu = new ItemList(GameConstants.gameNames, this.panelX + 6 + 1, this.panelY + 4 + 3, this.panelWidth - 8, this.panelHeight + this.cornerHeight - 4 - 4 - 3);
         } else {
            // An existing game list is reused but its selection is reset, so each entry starts
            // again from its reset position whichever category chose it.
            this.gameMenu.resetSelection();
         }
         // the vibration layout is computed for this mode as well
      case 4:
    	 this.vibLabelX = this.panelX + this.panelWidth / 10; 
    	 this.vibLabelY = this.panelY + this.panelHeight / 10;
    	 this.vibOnX = this.panelX + this.panelWidth * 5 / 10;
    	 this.vibOnY = vibLabelY;
    	 this.vibOffY = vibLabelY;
    	 this.vibOffX = this.panelX + (this.panelWidth << 3) / 10; 
    	 // Placing the check mark one image width to the left of each label makes its right edge
    	 // touch the start of "On" or "Off".
    	 this.vibSwitchOnX = vibOnX - ImageCache.loadImage(ImageCache.CHECK_MARK).getWidth();
    	 this.vibSwitchOffX = vibOffX - ImageCache.loadImage(ImageCache.CHECK_MARK).getWidth();
    	 int offset = Screen.activeFont.getHeight() - ImageCache.loadImage(ImageCache.CHECK_MARK).getHeight();
    	 // Centres the check mark on the text line when the font is taller. Example: font height
    	 // 16 and image height 10 give offset 6, so the mark moves down 3; if the image is taller,
    	 // it stays level with the text.
    	 this.vibSwitchY = offset > 0 ? vibOffY + offset / 2 : vibOffY;
    	 this.helpTextX = this.panelX + this.panelWidth / 10;
    	 this.helpTextY = vibLabelY + Screen.activeFont.getHeight();
    	 // The help text is wrapped to 9/10 of the panel width, and each resulting line is drawn
    	 // one font height below the previous one.
    	 this.helpLines = TextUtil.wrapText("\u90e8\u5206\u673a\u578b\u56e0\u672c\u8eab\u786c\u4ef6\u539f\u56e0\u53ef\u80fd\u65e0\u6cd5\u652f\u6301\u7531\u8f6f\u4ef6\u63a7\u5236\u9707\u52a8\uff0c\u8bf7\u8c05\u89e3\u3002", Screen.activeFont, this.panelWidth*9/10, this.panelWidth * 9 / 10);
      }

   }

   /**
    * Draws the current mode only; no drawing state is kept between calls apart from the layout
    * fields set by showMode.
    */
   public final void paintContent(Graphics g) {
      switch(this.mode) {
      case 0:
         int selectColWidth = 4;
         // Centre x of the button column: the cursor sits left of the buttons, so the buttons are
         // shifted right by the cursor width, less a 4-pixel overlap.
         int buttonCenterX = this.panelX + this.cursorWidth + this.buttonWidth / 2 - selectColWidth;
         int itemHeight = this.rowHeight + this.itemSpacing;
         this.drawFrame(g, this.panelX, this.panelY, this.panelWidth, this.panelHeight);
         this.drawImage(ImageCache.loadImage(ImageCache.CORNER_LOGO), Screen.screenWidth - this.panelX - 5, this.panelY, 40);

         int i;
         int posY;
         for(i = 0; i < GameConstants.gameMenuIds.length; ++i) {
            // Vertical centre of row i. With listTop 15, rowHeight 20 and spacing 12, row 0
            // centres at panelY + 25 and row 1 at panelY + 57.
            posY = this.panelY + this.listTop + i * itemHeight + this.rowHeight / 2;
            if(this.inFirstColumn && this.gameSelection == i) {
               // The selected row uses frame 1 of the button background and label frame 2*id,
               // while unselected rows use frame 0 and 2*id + 1, so the label image must hold two
               // frames for each game id.
               this.drawTile(ImageCache.loadImage(ImageCache.BUTTON_BG), buttonCenterX, posY, 3, 1, 2, 1);
               this.drawTile(ImageCache.loadImage(ImageCache.GAME_LABELS), buttonCenterX, posY, 3, 2 * GameConstants.gameMenuIds[i], 4, 2);
               g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
               this.drawImage(ImageCache.loadImage(ImageCache.CURSOR), this.panelX + 3, posY, 6);
            } else {
               this.drawTile(ImageCache.loadImage(ImageCache.BUTTON_BG), buttonCenterX, posY, 3, 0, 2, 1);
               this.drawTile(ImageCache.loadImage(ImageCache.GAME_LABELS), buttonCenterX, posY, 3, 2 * GameConstants.gameMenuIds[i] + 1, 4, 2);
            }
         }

         // The side box starts 3 pixels right of the button column and takes the panel width that
         // is left after the cursor, the buttons and 6 pixels of margin.
         int sideX = this.panelX + this.cursorWidth + this.buttonWidth + 3;
         int sideWidth = this.panelWidth - this.buttonWidth - 6 - this.cursorWidth;
         Image img = ImageCache.loadImage(ImageCache.PANEL_CORNERS);
         // The corner image holds four corners in a 2 by 2 grid, so one corner is half its width
         // and half its height.
         int cornerW = img.getWidth() / 2;
         int cornerH = img.getHeight() / 2;
         // The side box is as tall as four button rows plus the three gaps between them, so it
         // lines up with the button column.
         int sideHeight = 4 * this.rowHeight + this.itemSpacing * 3;
         // Spreads five labels over the box with six equal gaps. Example: sideHeight 116 and label
         // height 16 give (116 - 80) / 6 = 6.
         int gap = (sideHeight - this.sideLabelHeight * 5) / 6;
         int sideY = this.panelY + this.listTop;
         this.drawTile(img, sideX, sideY, 20, 0, 2, 2);
         this.drawTile(img, sideX + sideWidth - cornerW, sideY, 20, 1, 2, 2);
         this.drawTile(img, sideX, sideY + sideHeight - cornerH, 20, 2, 2, 2);
         this.drawTile(img, sideX + sideWidth - cornerW, sideY + sideHeight - cornerH, 20, 3, 2, 2);
         // Clips to the side box so the fills and border lines below cannot spill outside it.
         g.setClip(sideX, sideY, sideWidth, sideHeight);
         // The two overlapping rectangles form a plus shape that fills the box except its four
         // corner squares, where the rounded corner tiles already show.
         this.fillRect(GameConstants.colorPalette[6], sideX, sideY + cornerH, sideWidth, sideHeight - img.getHeight());
         this.fillRect(GameConstants.colorPalette[6], sideX + cornerW, sideY, sideWidth - img.getWidth(), sideHeight);
         g.setColor(GameConstants.colorPalette[2]);
         // The four border lines run only between the corner tiles, stopping cornerW or cornerH
         // short of each end.
         g.drawLine(sideX, sideY + cornerH, sideX, sideHeight + sideY - cornerH);
         g.drawLine(sideX + sideWidth - 1, sideY + cornerH, sideX + sideWidth - 1, sideHeight + sideY - cornerH);
         g.drawLine(sideX + cornerW, sideY, sideX + sideWidth - cornerW, sideY);
         g.drawLine(sideX + cornerW, sideY + sideHeight - 1, sideX + sideWidth - cornerW, sideY + sideHeight - 1);

         int k;
         for(k = 0; k < 5; ++k) {
            // Label k is centred at the box top plus (k + 1) gaps and k label heights plus half a
            // label height; with the example values, label 0 centres at sideY + 14.
            posY = this.panelY + this.listTop + gap + k * (gap + this.sideLabelHeight) + this.sideLabelHeight / 2;
            if(!this.inFirstColumn && this.sideSelection == k) {
               // The highlight is drawn first, one pixel lower, so the label is painted on top of
               // it.
               this.drawTile(ImageCache.loadImage(ImageCache.SIDE_HIGHLIGHT), sideX + sideWidth / 2, posY + 1, 3, 0, 1, 1);
            }

            this.drawTile(ImageCache.loadImage(ImageCache.SIDE_MENU_LABELS), sideX + sideWidth / 2, posY, 3, k, 5, 1);
         }

         this.drawIcon(g, (byte)0, 0, footerY);
         this.drawIcon(g, (byte)2, closeX, closeY);
         break;
      case 2:
         this.drawFrame(g, this.panelX, this.panelY, this.panelWidth, this.panelHeight);
         if(this.systemMenu != null) {
            this.systemMenu.paint(g);
         }

         // The system menu list is painted before the title and icons, so those overlay it.
         this.drawTitle(g, "\u7cfb\u7edf\u8bbe\u7f6e");
         // The footer and close icons use codes 100 and 101 converted by toIconType, while the
         // main panel passes raw icon bytes.
         this.drawIcon(g, toIconType((short)100), 0, footerY);
         this.drawIcon(g, toIconType((short)101), closeX, closeY);
         break;
      case 3:
         this.drawFrame(g, this.panelX, this.panelY, this.panelWidth, this.panelHeight);
         if(this.gameMenu != null) {
            this.gameMenu.paint(g);
         }

         this.drawTitle(g, "\u6e38\u620f\u9009\u62e9");
         this.drawIcon(g, toIconType((short)100), 0, footerY);
         this.drawIcon(g, toIconType((short)101), closeX, closeY);
         break;
      case 1:
         this.drawFrame(g, this.panelX, this.panelY, this.panelWidth, this.panelHeight);
         g.setColor(GameConstants.colorPalette[1]);
         g.drawString(this.titleText, textX, textBaseY, Graphics.BOTTOM|Graphics.LEFT);
         g.drawString(this.soundLabel, this.soundLabelX, this.soundRowY, Graphics.BOTTOM|Graphics.LEFT);
         g.drawString(this.volumeLabel, this.volumeLabelX, this.volumeRowY, Graphics.BOTTOM|Graphics.LEFT);
         // The check mark and the highlight colour go to whichever of "On" or "Off" matches the
         // current soundOn value; the other word uses the normal text colour.
         if(GameSettings.getInstance().soundOn) {
            g.setColor(GameConstants.colorPalette[3]);
            g.drawImage(ImageCache.loadImage(ImageCache.CHECK_MARK), this.onIconX, this.checkMarkY, Graphics.BOTTOM|Graphics.RIGHT);
            g.drawString(this.onText, this.onIconX, this.soundRowY, Graphics.BOTTOM|Graphics.LEFT);
            g.setColor(GameConstants.colorPalette[1]);
            g.drawString(this.offText, this.offIconX, this.soundRowY, Graphics.BOTTOM|Graphics.LEFT);
         } else {
            g.setColor(GameConstants.colorPalette[1]);
            g.drawString(this.onText, this.onIconX, this.soundRowY, Graphics.BOTTOM|Graphics.LEFT);
            g.setColor(GameConstants.colorPalette[3]);
            g.drawString(this.offText, this.offIconX, this.soundRowY, Graphics.BOTTOM|Graphics.LEFT);
            g.drawImage(ImageCache.loadImage(ImageCache.CHECK_MARK), this.offIconX, this.checkMarkY, Graphics.BOTTOM|Graphics.RIGHT);
         }

         g.setColor(GameConstants.colorPalette[3]);
         g.setColor(GameConstants.colorPalette[3]);
         // Rounds up to one bar for each 20 percent. Example: volume 45 gives 64 / 20 = 3 bars, 0
         // gives none and 100 gives 5.
         int volumeLevel = (GameSettings.getInstance().volume + 19) / 20;
         for(k = 0; k < volumeLevel; ++k) {
            // Bar k is 4 pixels wide, starts k*8 pixels right of volumeBarX, and is (k+1)*4 pixels
            // tall above barBottom; bar 2 is 12 pixels tall at offset 16.
            g.fillRect(this.volumeBarX + (k << 3), this.barBottom - (k + 1 << 2), 4, k + 1 << 2);
         }

         g.drawString(String.valueOf(GameSettings.getInstance().volume), this.volumeTextX, this.volumeRowY, Graphics.BOTTOM|Graphics.RIGHT);
         g.drawString("%", this.volumeTextX, this.volumeRowY, Graphics.BOTTOM|Graphics.LEFT);
         g.setColor(GameConstants.colorPalette[1]);
         g.drawString(this.hintTexts[0], this.hintX, this.soundRowY, Graphics.TOP|Graphics.HCENTER);
         g.drawString(this.hintTexts[1], this.hintX, this.volumeRowY, Graphics.TOP|Graphics.HCENTER);
         this.drawIcon(g, (byte)0, closeX, closeY);
         break;
      case 4:
    	 this.drawFrame(g, this.panelX, this.panelY, this.panelWidth, panelHeight);
    	 this.drawTitle(g, "\u9707\u52a8\u8bbe\u7f6e");
    	 g.drawString("\u9707\u52a8:", this.vibLabelX, this.vibLabelY, Graphics.TOP | Graphics.LEFT);
    	 g.drawString("\u5f00", this.vibOnX, this.vibOnY, Graphics.TOP | Graphics.LEFT);
    	 g.drawString("\u5173", this.vibOffX, this.vibOffY, Graphics.TOP | Graphics.LEFT);
    	 // As on the sound screen, a single check mark shows the current setting, next to "On" or
    	 // "Off".
    	 if (GameSettings.getInstance().getVibrate()) 
    		 g.drawImage(ImageCache.loadImage(ImageCache.CHECK_MARK), this.vibSwitchOnX, this.vibSwitchY, Graphics.TOP | Graphics.LEFT);
    	 else 
    		 g.drawImage(ImageCache.loadImage(ImageCache.CHECK_MARK), this.vibSwitchOffX, this.vibSwitchY, Graphics.TOP | Graphics.LEFT);
    	 
    	 if (this.helpLines != null) {
    		 for (int j = 0; j < this.helpLines.length; j++)
    			 g.drawString(this.helpLines[j], this.helpTextX, this.helpTextY + j * Screen.activeFont.getHeight(), Graphics.TOP | Graphics.LEFT);
    	 }
    	 
    	 this.drawIcon(g, toIconType((short)100), 0, footerY);
         this.drawIcon(g, toIconType((short)101), closeX, closeY);
         break;
      }

   }

   public final void unload() {
   }

   public final void update() {
   }

   /**
    * Each mode reads its own set of key codes, and codes that a mode does not list are ignored,
    * except in modes 2 and 3 where they go to the active list.
    */
   public final void onInput(KeyEvent key) {
      switch(this.mode) {
      case 0:
         switch(key.getKeyCode()) {
         case 1:
         case 7:
         case 15:
            // select the item under the cursor
            if(this.inFirstColumn) {
               GameMain.getInstance().startGame(GameConstants.gameMenuIds[this.gameSelection]);
               break;
            }
            // Side entries 0 and 2 switch to game states 7 and 10, entry 1 shows notices, and
            // entries 3 and 4 open a web page for the logged-in account.
            switch(this.sideSelection) {
            case 0:
               GameMain.getInstance().setState((byte)7);
               break;
            case 1:
               this.game.showNotices();
               break;
            case 2:
               GameMain.getInstance().setState((byte)10);
               break;
            case 3:
               try {
                  // The address is the first URL part, the account's GG number, the second part
                  // and the team, joined in that order. A failure is only printed, and the screen
                  // stays as it is.
                  GameMain.openUrl(new StringBuffer().append(GameConstants.gameTeamUrls[0]).append(ServerScreen.account.getGgNumber()).append(GameConstants.gameTeamUrls[1])
                        .append(ServerScreen.account.getTeam()).toString());
               } catch (Exception e) {
                  e.printStackTrace();
               }
               break;
            case 4:
               try {
                  GameMain.openUrl(new StringBuffer().append(GameConstants.userRankUrls[0]).append(ServerScreen.account.getGgNumber()).append(GameConstants.userRankUrls[1])
                        .append(ServerScreen.account.getTeam()).toString());
               } catch (Exception e) {
                  e.printStackTrace();
               }
               break;
            }
            break;
         case 2:
            // Opens the option menu with commandCodes, and the code of the chosen item comes back
            // through onAction.
            this.openMenu((byte)2, this.commandCodes);
            break;
         case 3:
         case 12:
            // move up, wrapping to the last item
            if(this.inFirstColumn) {
               // The game column wraps over gameMenuIds and the side column over socialMenuNames,
               // so each list's length sets its own bound.
               this.gameSelection--;
               if(this.gameSelection < 0) {
                  this.gameSelection = GameConstants.gameMenuIds.length - 1;
               }
            } else {
               this.sideSelection--;
               if(this.sideSelection < 0) {
                  this.sideSelection = GameConstants.socialMenuNames.length - 1;
               }
            }
            break;
         case 4:
         case 18:
            // move down, wrapping to the first item
            if(this.inFirstColumn) {
               this.gameSelection++;
               if(this.gameSelection >= GameConstants.gameMenuIds.length) {
                  this.gameSelection = 0;
               }
            } else {
               this.sideSelection++;
               if(this.sideSelection >= GameConstants.socialMenuNames.length) {
                  this.sideSelection = 0;
               }
            }
            break;
         case 5:
         case 6:
         case 14:
         case 16:
            // switch between the two columns
            if(!this.inFirstColumn) {
               // Leaving the side column resets its cursor to the first entry, while gameSelection
               // is kept.
               this.sideSelection = 0;
            }
            this.inFirstColumn = !this.inFirstColumn;
            break;
         }
         break;
      case 1:
         switch(key.getKeyCode()) {
         case 3:
         case 12:
            // Volume moves in steps of 5 within 0 to 100; a step that would leave the range is
            // skipped, so 100 stays at 100.
            if(GameSettings.getInstance().volume + 5 <= 100) {
               GameSettings.getInstance().volume += 5;
            }
            // The new volume reaches the music player only if one exists; the value is still
            // updated in the settings.
            if(GameSettings.getInstance().music != null) {
               GameSettings.getInstance().music.setVolume(GameSettings.getInstance().volume);
            }
            break;
         case 4:
         case 18:
            if(GameSettings.getInstance().volume - 5 >= 0) {
               GameSettings.getInstance().volume -= 5;
            }
            if(GameSettings.getInstance().music != null) {
               GameSettings.getInstance().music.setVolume(GameSettings.getInstance().volume);
            }
            break;
         case 5:
         case 6:
         case 14:
         case 16:
            // The toggle changes only the setting held in memory; it is saved when one of the keys
            // below saves and leaves.
            GameSettings.getInstance().soundOn = !GameSettings.getInstance().soundOn;
            break;
         case 2:
         case 7:
         case 15:
            // save and return to the system menu
            GameSettings.getInstance().saveVoice();
            this.showMode((byte)2);
         }
         break;
      case 2:
         switch(key.getKeyCode()) {
         case 2:
            this.showMode((byte)0);
            break;
         case 1:
         case 7:
         case 15:
            // systemMenu cannot be null here, because mode 2 is entered only through showMode,
            // which builds it.
            switch(this.systemMenu.getSelectedIndex()) {
            case 0:
               this.showMode((byte)1);
               break;
            case 1:
               this.showMode((byte)4);
               break;
            case 2:
               // themeView tells the shared game list whether the next choice is for skins (0) or
               // scenes (1).
               this.themeView = 0;
               this.showMode((byte)3);
               break;
            case 3:
               this.themeView = 1;
               this.showMode((byte)3);
            }
            break;
         default:
            // Keys that are not handled above, such as navigation, go to the list so it can move
            // its selection.
            if(this.systemMenu != null) {
               this.systemMenu.handleKey(key);
            }
         }
         break;
      case 3:
         switch(key.getKeyCode()) {
         case 2:
            this.showMode((byte)2);
            break;
         case 1:
         case 7:
         case 15:
            // The list index is narrowed to a byte before it is passed on with the category.
            byte index = (byte)this.gameMenu.getSelectedIndex();
            ThemeManagerScreen.setCategory(this.themeView, index);
            // Hands over to state 8 once the category and game index have been stored through
            // setCategory.
            this.game.setState((byte)8);
            break;
         default:
            if(this.gameMenu != null) {
               this.gameMenu.handleKey(key);
            }
         }
         break;
         
      case 4:
    	  switch(key.getKeyCode()) {
    	  case 2:
    		  this.showMode((byte)2);
    		  break;
          case 5:
          case 6:
          case 14:
          case 16:
        	  // Flips the vibration flag in memory only; leaving with key 2 keeps the flipped
        	  // value without saving it.
        	  GameSettings.getInstance().setVibrate(!GameSettings.getInstance().getVibrate());
        	  break;
		case 1:
			// Saves the flag and, if vibration is on, calls vibrate with 2000 as feedback before
			// returning to the system menu.
			GameSettings.getInstance().saveVibrate(GameSettings.getInstance().getVibrate());
			if (GameSettings.getInstance().getVibrate())
				GameCanvas.getInstance().vibrate(2000);
			this.showMode((byte)2);
			break;
    	  }
      }
   }

   /**
    * Receives the code chosen in the option menu; each value in commandCodes has a case here.
    */
   public final void onAction(byte action) {
      switch(action) {
      case 0:
         this.showMode((byte)2);
         break;
      case 1:
         // Opens an input form prefilled with a share message, using the three friend labels as
         // its captions.
         this.showInputForm("", "\u7528GGGame\u6253\u8fde\u8fde\u770b\u5bf9\u5bf9\u78b0\u6ce1\u6ce1\u9f99\u548c\u4fc4\u7f57\u65af\u65b9\u5757\u8d85\u723d\uff01\u8fd8\u80fd\u4e0a\u4f20\u79ef\u5206\u62ff\u5956\u54c1\uff1a\u5feb\u8bbf\u95eegames.example\u514d\u8d39\u4e0b\u8f7d\uff01",
               GameConstants.friendLabels[0], GameConstants.friendLabels[1], GameConstants.friendLabels[2]);
         break;
      case 2:
         // Shows the long help text under the first help-menu title; the false flag is passed
         // through to showMessage.
         this.showMessage(false, "\u3010\u6a21\u5f0f\u8bf4\u660e\u3011\n\u95ef\u5173\u6a21\u5f0f\uff1a\u5b8c\u6210\u6bcf\u4e00\u5173\u7684\u4efb\u52a1\uff0c\u53ef\u4ee5\u66f4\u6362\u76ae\u80a4\u548c\u573a\u666f\u3002\n\u7ade\u6280\u6a21\u5f0f\uff1a\u65f6\u95f4\u9650\u5236\u4e3a10\u5206\u949f\uff0c\u53ef\u4ee5\u4e0a\u4f20\u79ef\u5206\u53c2\u52a0\u6392\u884c\u593a\u5927\u5956\uff01\u6709\u6700\u597d\u6210\u7ee9\uff0c\u53ef\u6362\u76ae\u80a4\u3002\n\u4f11\u95f2\u6a21\u5f0f\uff1a\u6ca1\u6709\u65f6\u95f4\u9650\u5236\uff0c\u53ef\u6362\u76ae\u80a4\u3002\n\u4e09\u4e2a\u6a21\u5f0f\u7684\u6e38\u620f\u79ef\u5206\u90fd\u53ef\u7d2f\u79ef\u5230\u603b\u79ef\u5206\u3002\n\u3010\u65b0\u4eba\u6ce8\u518c\u3011\n\u6bcf\u4e2a\u7528\u6237\u53ea\u80fd\u6ce8\u518c\u4e00\u6b21GG\u53f7\u7801\uff0c\u6ce8\u518c\u514d\u8d39\u3002\n\u3010\u767b\u9646\u9a8c\u8bc1\u3011\n\u6e38\u620f\u65e0\u9700\u767b\u9646\u5373\u53ef\u8fdb\u884c\u6240\u6709\u6a21\u5f0f\u7684\u6e38\u620f\u3002\u4f46\u4f7f\u7528GG\u53f7\u9a8c\u8bc1\u767b\u9646\u540e\uff0c\u53ef\u4ee5\u5728\u7ade\u6280\u6a21\u5f0f\u4e0a\u4f20\u79ef\u5206\u53c2\u4e0e\u6392\u884c\u593a\u5956\u3002\n\u6ce8\u610f\uff1a\u66f4\u6539GG\u53f7\u767b\u9646\u9a8c\u8bc1\u540e\u5c06\u4f1a\u5220\u9664\u4e4b\u524d\u6240\u6709\u6e38\u620f\u8d44\u6599\u3002\n\u3010\u76ae\u80a4\u573a\u666f\u3011\n\u6700\u65b0\u6700\u706b\u7684\u76ae\u80a4\u573a\u666f\u5957\u88c5\uff0c\u5305\u542b\u76ae\u80a4\u548c\u573a\u666f\uff08\u4e00\u5957\u5173\u5361\uff09\u5404\u4e00\u5957\u3002\u4e0b\u8f7d\u5230\u6e38\u620f\u4e2d\uff0c\u73a9\u5bb6\u53ef\u4efb\u610f\u9009\u62e9\u8fdb\u884c\u6e38\u620f\u3002\n\u4f7f\u7528\u6d3b\u52a8\u6307\u5b9a\u7684\u76ae\u80a4\u4e0a\u4f20\u79ef\u5206\u6709\u673a\u4f1a\u8d62\u5f97\u5956\u54c1\u3002\u76ae\u80a4\u548c\u573a\u666f\u7ba1\u7406\u5728\u4e3b\u754c\u9762[\u83dc\u5355]\u7684\u7cfb\u7edf\u8bbe\u7f6e\u4e2d\uff0c\u6839\u636e\u624b\u673a\u914d\u7f6e\u4e0d\u540c\uff0c\u4fdd\u5b58\u7684\u6570\u76ee\u4e0d\u540c\u3002\n\u3010\u6392\u884c\u5956\u9879\u3011\n\u7ade\u6280\u6a21\u5f0f\u4e0b\u6bcf\u6b21\u6e38\u620f\u7ed3\u675f\u4e0a\u4f20\u79ef\u5206\u5230\u6392\u884c\u699c\uff0c\u53ef\u4ee5\u53c2\u52a0\u6d3b\u52a8\uff0c\u6839\u636e\u540d\u6b21\u8bc4\u5956\u3002\n\u6392\u884c\u699c\u5206\u4e3a\u4e2a\u4eba\u3001\u56e2\u961f\u7684\u5404\u6e38\u620f\u3001\u56db\u9879\u5168\u80fd\u7684\u6628\u65e5\u3001\u672c\u5468\u3001\u672c\u6708\u6392\u884c\u3002\n\u5956\u9879\u5305\u62ec\u6392\u884c\u699c\u5956\u9879\u548c\u6d3b\u52a8\u5956\u9879\u3002\n\u3010\u7ec4\u961f\u56e2\u961f\u3011\nGG\u53f7\u73a9\u5bb6\u7ec4\u6210\u56e2\u961f\u8fdb\u884c\u6bd4\u8d5b\u3002\u5728[\u7ec4\u961f\u593a\u5956]\u4e2d\u53ef\u521b\u5efa\u56e2\u961f\uff0c\u9884\u89c8\u5df2\u6709\u56e2\u961f\uff0c\u8bb0\u4f4f\u56e2\u961f\u756a\u53f7\u4fdd\u5b58\u5728\u4e2a\u4eba\u8d44\u6599\u4e2d\uff0c\u6bcf\u6b21\u4e0a\u4f20\u79ef\u5206\u5373\u53ef\u540c\u65f6\u5c06\u79ef\u5206\u8d21\u732e\u56e2\u961f\u8fdb\u884c\u6392\u540d\u593a\u5956\uff01\n\u3010\u7cfb\u7edf\u8bbe\u7f6e\u3011\n\u58f0\u97f3\u3001\u9707\u52a8\u3001\u76ae\u80a4\u7ba1\u7406\u548c\u573a\u666f\u7ba1\u7406\u3002",
               GameConstants.helpMenuNames[0]);
         break;
      case 3:
         // Shows the version and contact text under the second help-menu title.
         this.showMessage(false, "GGGame\nFor Kjava Midp2.0 \n\u7248\u672c\uff1a01.22.00 bulid1117\n\u7f51\u5740\uff1aExample Portal(portal.example)\n\u7248\u6743\u6240\u6709\uff1aExample Soft Ltd.\n\u5ba2\u670d\u7535\u8bdd\uff1a000-00000000",
               GameConstants.helpMenuNames[1]);
         break;
      case 4:
         // Code 4 stops the game canvas.
         GameCanvas.getInstance().stop();
         break;
      case 27:
         try {
            // Sends a hello, then submits the version-check request; the server's reply comes back
            // through onMessage.
            GameDownloader.sendHello();
            GameDownloader.submit("http://203.0.113.10:8080/gameserver/receive", (byte)1, null, (byte)1);
            // The waiting messages appear only if both sends succeed; an IOException is printed
            // and nothing is shown.
            this.setItems(UPDATE_CHECK_MESSAGES, 2);
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

   }

   /**
    * Only response code 2 is handled; any other code is ignored.
    */
   public final void onMessage(short respCode, byte[] parts) {
      switch(respCode) {
      case 2:
         // Parses the reply before hiding the waiting messages that action 27 put up.
         this.parseServerResponse(parts);
         this.hideItems();
      default:
      }
   }
}
