/*
 * Shows the end-of-game result panel and, in mode 1, lets the player upload the score. refresh
 * reads the result code from the game, picks a header image, builds the scrolling text panel and
 * enters state 1. enterState picks the option set and prompt for each state from the session mode
 * and the result code. onInput and paintContent both switch on the same state byte, and onAction
 * runs the restart, next-level, login and upload actions. uploadScore sends records and session
 * state through GameDownloader, and onMessage reads replies and moves to state 4 or 5; refresh
 * must run before state 1 is painted or handled, since headerImage and panel are set there.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameOverView extends ServerScreen {
    private static Logger viewTag = Logger.forTag("GameOverView");
    
    // State: 1 = result screen, 2 = upload prompt, 4 = upload succeeded, 5 = upload failed
    private byte state = 1;
    
    /**
     * Indexed by the bytes held in the choices arrays; index 0 is also drawn as the title in
     * states 2, 4 and 5.
     */
    private final String[] menuLabels = new String[] {
        "上传积分", "下一关卡", "再来一次", "返回菜单", "重新上传", "继续游戏"
    };
    /**
     * Each choices array lists menuLabels indexes for one state, and enterState copies one into
     * currentOptions; this pair is used by mode 1 in state 1.
     */
    private final byte[] choicesUploadRetry = new byte[]{0, 2};   
    private final byte[] choicesRetry = new byte[]{2}; 
    private final byte[] choicesNext = new byte[]{1}; 
    private final byte[] choicesBack = new byte[]{3}; 
    private final byte[] choicesReuploadContinue = new byte[]{4, 5}; 
    private final byte[] choicesContinue = new byte[]{5}; 
    
    /**
     * Copied from the game in refresh: 0 picks the WIN header, 1 LOSE, 2 PASS, 3 GAME_OVER, and
     * any other value keeps the header from an earlier refresh.
     */
    private byte resultCode; 
    /**
     * In states 4 and 5 this wraps within 0 to optionCount - 1 on the up and down keys.
     */
    private int selectedIndex;
    private byte[] currentOptions;
    private Image headerImage;
    private ScrollableText panel;
    private int cursorWidth;
    private int cursorHeight;
    /**
     * Always the length of currentOptions after enterState 1, 4 or 5, and the bound used when
     * selectedIndex wraps.
     */
    private int optionCount;
    private GameSession session;
    /**
     * Passed to setItems while the upload is pending; a type 2 message hides them again.
     */
    private String[] uploadingTexts = new String[]{"正在上传积分", "请稍后...."};
    /**
     * Entry 0 is drawn in state 4 and entry 1 in state 5.
     */
    private String[] uploadResultTexts;
    /**
     * A prompt longer than one byte goes to openMenu. A single byte selects an action: 11
     * restarts, 12 goes to the next level, 29 acts like 11.
     */
    private byte[] currentPrompt;
    /**
     * tips[0] follows the result text outside mode 1 and tips[1] in mode 1; each begins with a
     * newline so it starts a fresh line.
     */
    private static final String[] tips = { "\n免费下载皮肤场景可享受更多不同关卡体验!", "\n按中间键或[5键]上传积分" };
    
    /**
     * Only stores the game and session and fills the result texts; images, panel and state are set
     * later by refresh.
     */
    public GameOverView(GameMain gameMain, GameSession gameSession) {
        uploadResultTexts = new String[2];
        super.game = gameMain;
        session = gameSession;
        uploadResultTexts[0] = "上传成功";
        uploadResultTexts[1] = "上传失败，请重试或继续游戏";
    }
    
    /**
     * Rebuilds the whole view from the current result code and session mode, so it can be called
     * again for each new result.
     */
    public final void refresh() {
        resultCode = super.game.getResultCode();
        cursorWidth = ImageCache.loadImage(ImageCache.FINGER).getWidth();
        cursorHeight = ImageCache.loadImage(ImageCache.FINGER).getHeight();

        switch(resultCode) {
            case 0: 
                headerImage = ImageCache.loadImage(ImageCache.WIN);
                break;
            case 2:
                headerImage = ImageCache.loadImage(ImageCache.PASS);
                break;
            case 1: 
                headerImage = ImageCache.loadImage(ImageCache.LOSE);
                break;
            case 3: 
                headerImage = ImageCache.loadImage(ImageCache.GAME_OVER);
                break;
            default:
                break;
        }
        
        // In mode 1 the panel is shortened by the UPDATE_SCORE image height, leaving room for the
        // image that paintContent draws under the panel.
        int offset = 0;
        if (session.getMode() == 1) {
            offset = ImageCache.loadImage(ImageCache.UPDATE_SCORE).getHeight();
        }
        
        // The panel sits 7 px in from the frame's left edge and 4 px below the header. For
        // example, panelHeight 200, cornerHeight 10, header 30 and offset 20 give 200 + 5 - 4 - 30 - 3
        // - 20 = 148 px high.
        panel = new ScrollableText(panelX + 6 + 1, 
                panelY + headerImage.getHeight() + 4, 
                panelWidth - 8, 
                panelHeight + (cornerHeight / 2) - 4 - headerImage.getHeight() - 3 - offset, 
                activeFont);
        // Palette entries 5 and 1 become the panel's two colours.
        panel.setColors(GameConstants.colorPalette[5], GameConstants.colorPalette[1]);
        String resultText = session.buildLabel(resultCode);
        String displayText;
        
        // Mode 1 gets the upload tip, every other mode the download tip.
        if (session.mode != 1) {
            displayText = new StringBuffer().append(resultText).append(tips[0]).toString();
        } else {
            displayText = new StringBuffer().append(resultText).append(tips[1]).toString();
        }
        
        panel.setText(displayText);
        
        if (session.isNewRecord()) {
            TextUtil.wrapText("好棒哦！刷新记录了！", activeFont, panelWidth - 8, panelWidth - 8);
        } else {
            TextUtil.wrapText("没有刷新记录，加油啊！", activeFont, panelWidth - 8, panelWidth - 8);
        }

        // Going through enterState resets selectedIndex and picks a fresh prompt and option set
        // for this result.
        enterState((byte) 1);
    }
    
    /**
     * Stores the new state and prepares it: states 1, 4 and 5 set currentOptions and optionCount,
     * state 2 keeps the old options and may hand control to game state 11, and other values only
     * store the byte.
     */
    private void enterState(byte newState) {
        state = newState;
        switch(newState) {
            case 1:
                selectedIndex = 0;
                // Mode 0 chooses by resultCode (0 next, 1 retry, 2 back); a mode 0 result of 3
                // keeps the previous options and prompt. Mode 1 offers upload and retry, mode 2
                // retry only.
                switch(this.session.getMode()) {
                    case 0:
                        if(resultCode == 0) {
                            currentPrompt = GameConstants.stageWonPopup;
                            currentOptions = choicesNext;
                            break;
                        }
                        if(resultCode == 1) {
                            currentPrompt = GameConstants.stageLostPopup;
                            currentOptions = choicesRetry;
                            break;
                        }
                        if(resultCode == 2) {
                            currentOptions = choicesBack;
                            currentPrompt = GameConstants.stageClearedPopup;
                        }
                        break;
                    case 1:
                        currentOptions = choicesUploadRetry;
                        currentPrompt = GameConstants.competeOverPopup;
                        break;
                    case 2:        
                        currentOptions = choicesRetry;
                        currentPrompt = GameConstants.relaxOverPopup;
                        break;
                    default:
                        break;
                }
                // Example: mode 1 gives choicesUploadRetry, so optionCount is 2.
                optionCount = currentOptions.length;
                activeFont.stringWidth(menuLabels[currentOptions[0]]);
                return;
            case 2:
                // Without a login the game is sent to state 11 right away; with one, the view
                // stays in state 2 and waits for keys.
                if(!ServerScreen.account.isLoggedIn()) {
                    game.setState((byte) 11);
                }
                return;
            case 4:
                this.selectedIndex = 0;
                currentOptions = choicesContinue;
                optionCount = currentOptions.length;
                activeFont.stringWidth(menuLabels[currentOptions[0]]);
                return;
            case 5:
                this.selectedIndex = 0;
                currentOptions = choicesReuploadContinue;
                optionCount = currentOptions.length;
                activeFont.stringWidth(menuLabels[currentOptions[0]]);
                break;
            default:
                break;
        }
    }
    
    /**
     * Dispatches first on the view state, then on the key code; keys not listed in a state are
     * ignored or passed to the text panel.
     */
    public final void onInput(KeyEvent event) {
        switch(this.state) {
            case 1:
                switch(event.getKeyCode()) {
                    case 1:
                        // Same rule as the currentPrompt field: a multi-byte prompt opens a menu,
                        // a single byte runs its action directly.
                        if (this.currentPrompt != null && this.currentPrompt.length > 1) {
                            this.openMenu((byte) 1, this.currentPrompt);
                            return;
                        }
                        switch(this.currentPrompt[0]) {
                            // Mirrors onAction(11): mode 0 restarts the same level and drops any
                            // error, modes 1 and 2 reset to level 1 first and print the error.
                            case 11:
                                switch(this.session.getMode()) {
                                    case 0:
                                        try {
                                            this.session.restart();
                                        } catch(Exception exception) {
                                        }
                                        return;
                                    case 1: 
                                    case 2:
                                        try {
                                            session.setLevel(1);
                                            this.session.restart();
                                        } catch(Exception exception) {
                                            exception.printStackTrace();
                                        }
                                        return;
                                    default:
                                        return;
                                }
                            case 12:
                                try {
                                    this.session.nextLevel();
                                } catch(Exception exception) {
                                }
                                return;
                            // 29 ends up on the same restart path as 11.
                            case 29:
                                onAction((byte) 11);
                                return;
                            default:
                                return;
                        }
                    case 2:
                        // Key 2 sends command 10002 to the game singleton; state 4 does the same.
                        GameMain.getInstance().onCommand((short) 10002, null);
                        return;
                    case 3:
                    case 4:
                    case 12:
                    case 18:
                        // Scroll keys, and any key not listed, go to the text panel; its
                        // exceptions are dropped so input never throws out of here.
                        try {
                            this.panel.handleKey(event);
                        } catch(Exception exception) {
                        }
                        return;
                    case 7:
                    case 15:
                        // Upload keys only act in mode 1, and go through onAction(13) so the login
                        // check runs first.
                        if (this.session.getMode() == 1) {
                            onAction((byte)13);
                        }
                        return;
                    default:
                        try {
                            this.panel.handleKey(event);
                        } catch(Exception exception) {
                        }
                        return;
                }
            // Upload prompt. Key 1 loads uploadPromptPopup, key 2 goes back to the result view, and
            // keys 7 and 15 send the upload.
            case 2:
                switch(event.getKeyCode()) {
                    case 1:
                        this.openMenu((byte) 1, GameConstants.uploadPromptPopup);
                        break;
                    case 2:
                        enterState((byte) 1);
                        break;
                    case 3:
                    case 4:
                    case 12:
                    case 18:
                        // there is no text panel in this state; the failing call is ignored
                        try {
                            ((ScrollableText) null).handleKey(event);
                        } catch(Exception exception) {
                        }
                        break;
                    // There is no option list in state 2, so the up and down keys do nothing.
                    case 5:
                    case 6:
                    case 14:
                    case 16:
                        break;
                    case 7:
                    case 15:
                        uploadScore();
                        break;
                    default:
                        try {
                            ((ScrollableText) null).handleKey(event);
                        } catch(Exception exception) {
                            return;
                        }
                        break;
                }
                return;
            // Upload succeeded. Key 1 follows uploadDonePopup in the same way state 1 follows
            // currentPrompt.
            case 4:
                switch(event.getKeyCode()) {
                    case 1:
                        if(GameConstants.uploadDonePopup.length > 1) {
                            openMenu((byte) 1, GameConstants.uploadDonePopup);
                            return;
                        }
                        switch(GameConstants.uploadDonePopup[0]) {
                            case 29:
                                onAction((byte) 11);
                                return;
                            default:
                                return;
                        }
                    case 2:
                        GameMain.getInstance().onCommand((short) 10002, null);
                        return;
                    case 5:
                    case 14:
                        // Moves up with wrap-around; state 4 has one option, so optionCount 1
                        // sends -1 back to 0 and the selection never changes.
                        this.selectedIndex = this.selectedIndex - 1;
                        if(this.selectedIndex < 0) {
                            this.selectedIndex = this.optionCount - 1;
                        }
                        return;
                    case 6:
                    case 16:
                        this.selectedIndex = this.selectedIndex + 1;
                        if(this.selectedIndex >= this.optionCount) {
                            this.selectedIndex = 0;
                        }
                        return;
                    default:
                        return;
                }
            case 5:
                switch(event.getKeyCode()) {
                    // Both keys return to the result view; selectedIndex is not read, so the
                    // highlighted option does not change the outcome.
                    case 1:
                    case 2:
                        enterState((byte) 1);
                        return;
                    case 5:
                    case 14:
                        // With two options, 0 - 1 = -1 wraps to 1.
                        this.selectedIndex = this.selectedIndex - 1;
                        if(this.selectedIndex < 0) {
                            this.selectedIndex = this.optionCount - 1;
                        }
                        return;
                    case 6:
                    case 16:
                        this.selectedIndex = this.selectedIndex + 1;
                        // With two options, 1 + 1 = 2 wraps back to 0.
                        if(this.selectedIndex >= this.optionCount) {
                            this.selectedIndex = 0;
                        }
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }
    
    /**
     * Every state draws the frame and the close icon; state 1 adds the header, arrows and text
     * panel, and states 2, 4 and 5 draw a title and, for 4 and 5, the result text.
     */
    public final void paintContent(Graphics graphics) {
        switch(this.state) {
            case 1:
                this.drawFrame(graphics, ServerScreen.panelX, ServerScreen.panelY, ServerScreen.panelWidth, ServerScreen.panelHeight);
                ServerScreen.drawTitleStrip(graphics, ServerScreen.titleRow);

                // The footer follows the same rule as key 1 in onInput: a multi-byte prompt shows
                // icon 2, a single byte picks tile 0 for 11, 1 for 12, 2 for 29, or -1 for any
                // other byte.
                if (this.currentPrompt != null && this.currentPrompt.length > 1) {
                    this.drawIcon(graphics, (byte)2, 0, ServerScreen.footerY);
                } else {
                    int index = -1;
                    switch(this.currentPrompt[0]) {
                        case 11:
                            index = 0;
                            break;
                        case 12:
                            index = 1;
                            break;
                        case 29:
                            index = 2;
                            break;
                        default:
                            break;
                    }
                    // Anchor 20 is TOP | LEFT, placing the tile at the left edge of the footer
                    // row.
                    Screen.drawTileOn(ImageCache.loadImage(ImageCache.MENU_COMMAND), 0, ServerScreen.footerY, 20, index, 4, 1, graphics);
                }

                this.drawIcon(graphics, (byte)1, ServerScreen.closeX, ServerScreen.closeY);
                // Left arrow sits a quarter of the arrow image width inside the panel text edge,
                // halfway down the header; the right arrow below mirrors it from the panel's right
                // edge.
                this.drawTile(ImageCache.loadImage(ImageCache.LEFT_RIGHT), 
                    ServerScreen.panelX + 6 + 1 + ImageCache.loadImage(ImageCache.LEFT_RIGHT).getWidth() / 4, 
                    this.headerImage.getHeight() / 2 + ServerScreen.panelY, 3, 1, 1, 2);
                this.drawTile(ImageCache.loadImage(ImageCache.LEFT_RIGHT), 
                    ServerScreen.panelX + ServerScreen.panelWidth - ImageCache.loadImage(ImageCache.LEFT_RIGHT).getWidth() / 4 - 1, 
                    this.headerImage.getHeight() / 2 + ServerScreen.panelY, 3, 0, 1, 2);
                // The clip is set to the full screenWidth by screenHeight area before the header. Anchor 17
                // is HCENTER | TOP, so the header is centred on screenWidth / 2.
                graphics.setClip(0, 0, screenWidth, screenHeight);
                this.drawImage(this.headerImage, screenWidth / 2, ServerScreen.panelY, 17);
                // The divider is placed using the header height, so it sits below the header
                // image.
                this.drawDivider(graphics, this.headerImage.getHeight());
                // Paints last so its text is drawn over the frame.
                this.panel.paint(graphics);

                if (this.session.getMode() == 1) {
                    graphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
                    // Anchor 33 is HCENTER | BOTTOM. The image's bottom edge lands 9 px above
                    // panelY + panelHeight + cornerHeight, which is the space refresh reserved in mode
                    // 1.
                    graphics.drawImage(ImageCache.loadImage(ImageCache.UPDATE_SCORE), screenWidth / 2, 
                        ServerScreen.panelY + ServerScreen.panelHeight + ServerScreen.cornerHeight - 9, 33);
                }
                return;
            case 2:
                this.drawFrame(graphics, ServerScreen.panelX, ServerScreen.panelY, ServerScreen.panelWidth, ServerScreen.panelHeight);
                graphics.setColor(GameConstants.colorPalette[1]);
                // Title at x = screenWidth - panelWidth / 2 + 5 and one font height plus 1 px
                // above the panel; with screenWidth 240 and panelWidth 200, x is 145. Anchor 20 is
                // TOP | LEFT.
                this.drawText(this.menuLabels[0], Screen.screenWidth - ServerScreen.panelWidth / 2 + 5, ServerScreen.panelY - Screen.fontHeight - 1, 20);
                this.drawIcon(graphics, (byte)2, 0, ServerScreen.footerY);
                this.drawIcon(graphics, (byte)1, ServerScreen.closeX, ServerScreen.closeY);
                return;
            case 4:
                this.drawFrame(graphics, ServerScreen.panelX, ServerScreen.panelY, ServerScreen.panelWidth, ServerScreen.panelHeight);
                graphics.setColor(GameConstants.colorPalette[1]);
                this.drawText(this.menuLabels[0], Screen.screenWidth - ServerScreen.panelWidth / 2 + 5, 
                    ServerScreen.panelY - Screen.fontHeight - 1, 20);
                // Success text from uploadResultTexts[0].
                this.drawText(graphics, this.uploadResultTexts[0]);

                // Same footer rule as state 1 but on uploadDonePopup; a single byte always shows
                // tile 2, whatever the byte is.
                if (GameConstants.uploadDonePopup.length > 1) {
                    this.drawIcon(graphics, (byte)2, 0, ServerScreen.footerY);
                } else {
                    Screen.drawTileOn(ImageCache.loadImage(ImageCache.MENU_COMMAND), 0, ServerScreen.footerY, 20, 2, 4, 1, graphics);
                }
                this.drawIcon(graphics, (byte)1, ServerScreen.closeX, ServerScreen.closeY);
                return;
            case 5:
                this.drawFrame(graphics, ServerScreen.panelX, ServerScreen.panelY, ServerScreen.panelWidth, ServerScreen.panelHeight);
                graphics.setColor(GameConstants.colorPalette[1]);
                this.drawText(this.menuLabels[0], Screen.screenWidth - ServerScreen.panelWidth / 2 + 5, 
                    ServerScreen.panelY - Screen.fontHeight - 1, 20);
                // Failure text from uploadResultTexts[1], with icon 0 in the footer in place of
                // icon 2.
                this.drawText(graphics, this.uploadResultTexts[1]);
                this.drawIcon(graphics, (byte)0, 0, ServerScreen.footerY);
                this.drawIcon(graphics, (byte)1, ServerScreen.closeX, ServerScreen.closeY);
                break;
            default:
                break;
        }
    }
    
    /**
     * No resources are released here.
     */
    public final void unload() {}

    /**
     * No per-frame work; the view changes only on input and messages.
     */
    public final void update() {}

    /**
     * Runs a numbered action: 11 restart, 12 next level, 13 upload after a login check, 16 upload
     * without one, 28 game state 11, 29 the same as 11; other codes do nothing.
     */
    public final void onAction(byte action) {
        switch(action) {
            case 11:
                switch(this.session.getMode()) {
                    case 0:
                        try {
                            session.restart();
                        } catch(Exception exception) {
                        }
                        return;
                    case 1: 
                    case 2:
                        try {
                            session.setLevel(1);
                            session.restart();
                        } catch(Exception exception) {
                            exception.printStackTrace();
                        }
                        return;
                    default:
                        return;
                } 
            // A failing nextLevel is dropped and the view stays as it is.
            case 12:
                try {
                    session.nextLevel();
                } catch(Exception exception) {
                    return;
                }
                return;
            case 13:
                // Logged in, the upload starts at once; otherwise state 2 may send the game to
                // state 11 for login.
                if(ServerScreen.account.isLoggedIn()) {
                    uploadScore();
                    return;
                }
                enterState((byte) 2);
                break;
            case 16:
                uploadScore();
                return;
            case 28:
                GameMain.getInstance().setState((byte) 11);
                return;
            case 29:
                onAction((byte)11);
                return;
            default:
                break;
        }
    }
    
    /**
     * Sends the team check, the saved records and the session state, then the hello and the request,
     * then shows the uploading text. An IOException in the first three sends is dropped, so the
     * hello and the request still go out.
     */
    private void uploadScore() {
        // The outer catch covers only sendHello and submit; an IOException there prints a trace
        // and skips setItems, so the uploading text is not shown.
        try {
            try {
                // reply 18 stores team, so it must hold the team sent here
                this.team = ServerScreen.account.getTeam();
                // The team value sent is the one just stored in team.
                GameDownloader.sendTeamCheck(ServerScreen.account.getTeam());
                // buildRecordPayload can return null, and that null is passed on as it is.
                GameDownloader.sendUpload(ServerScreen.account.getGameId(), ServerScreen.account.getGgNumber(), 
                    ServerScreen.account.getName(), buildRecordPayload());
                GameDownloader.sendUploadPart(ServerScreen.account.getGameId(), ServerScreen.account.getGgNumber(), 
                    ServerScreen.account.getName(), this.buildUploadPayload());
            } catch(IOException e) {
            }
            GameDownloader.sendHello();
            GameDownloader.submit("http://203.0.113.10:8080/gameserver/receive", (byte)1, null, (byte)1);
            // Two lines of uploadingTexts stay shown until a type 2 message calls hideItems.
            this.setItems(this.uploadingTexts, 2);
        } catch(IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Layout: one count byte, then for each menu id its id byte, an int length and the record
     * bytes. Example: two ids with 3- and 5-byte records give 1 + (1 + 4 + 3) + (1 + 4 + 5) = 19
     * bytes. Any exception gives null.
     */
    private static byte[] buildRecordPayload() {
        DataWriter writer = new DataWriter();
        try {
            // The (byte) cast keeps only the low 8 bits of the id count.
            writer.writeByte((byte)GameConstants.gameMenuIds.length);
            byte[] record = null;
            for(int i = 0; i < GameConstants.gameMenuIds.length; i++) {
                writer.writeByte(GameConstants.gameMenuIds[i]);
                record = GameSettings.getInstance().getGame(GameConstants.gameMenuIds[i]).data.serialize();
                writer.writeInt(record.length);
                writer.writeBytes(record);
            }
            return writer.toByteArray();
        } catch(Exception exception) {
            return null;
        }
    }
    
    /**
     * Layout: a byte 1, the session game id as an int, an int length and the screen bytes; a
     * 10-byte screen gives 1 + 4 + 4 + 10 = 19 bytes. Any exception gives null.
     */
    private byte[] buildUploadPayload() {
        DataWriter writer = new DataWriter();
        try {
            writer.writeByte((byte)1);
            byte[] stateData = null;
            writer.writeInt(session.getGameId());
            stateData = this.session.screen.getBytes();
            writer.writeInt(stateData.length);
            writer.writeBytes(stateData);
            return writer.toByteArray();
        } catch(Exception exception) {
            return null;
        }
    }
    
    /**
     * Dispatches server messages by type: 2 parses the response and hides the uploading text, 5
     * reads prizes, 6 and 7 read an int status. Read failures move to state 5, and the rethrown
     * IOException is dropped by the outer catch.
     */
    public final void onMessage(short type, byte[] data) {
        try {
            switch(type) {
                case 2:
                    parseServerResponse(data);
                    hideItems();
                    break;
                case 5:
                    this.parsePrizes(data);
                    break;
                case 6:
                    DataReader reader = new DataReader(data);
                    try {
                        int status = reader.readInt();
                        // Statuses 101 and 102 both show the failure state; any other status
                        // leaves the state unchanged.
                        switch(status) {
                            case 101:
                                this.enterState((byte) 5);
                                break;
                            case 102:
                                this.enterState((byte) 5);
                                break;
                            default:
                                break;
                        }
                    } catch(IOException exception) {
                        enterState((byte) 5);
                        // The reader is closed in finally before the exception reaches the outer
                        // catch.
                        throw exception;
                    } finally {
                        reader.close();
                    }
                    return;
                case 7:
                    reader = new DataReader(data);
                    try {
                        int status = reader.readInt();
                        switch(status) {
                            case 100:
                                // After status 100 a result byte follows: 1 goes to state 4, 0 to
                                // state 5, any other value leaves the state unchanged.
                                byte result = reader.readByte();
                                if(result == 0) {
                                    enterState((byte) 5);
                                    break;
                                }
                                if(result == 1) {
                                    enterState((byte) 4);
                                }
                                break;
                            case 101:
                                enterState((byte) 5);
                                break;
                            case 102:
                                enterState((byte) 5);
                                break;
                            default:
                                break;
                        }
                    } catch(IOException exception) {
                        enterState((byte) 5);
                        throw exception;
                    } finally {
                        reader.close();
                    }
                    break;
                default:
                    return;
            }
        } catch(IOException exception) {
        }
    }
    
    /**
     * Status 100 is followed by a count byte and that many UTF strings, which are stored on the
     * account and then refreshed; 101 and 102 go to state 5. Any read error also goes to state 5
     * and is rethrown to onMessage.
     */
    private void parsePrizes(byte[] data) throws IOException {
        DataReader dataReader = new DataReader(data);
        try {
            int status = dataReader.readInt();
            switch(status) {
                case 100:
                    byte length = dataReader.readByte();
                    // The count is a signed byte, so zero, or a raw value above 127 read as
                    // negative, stores no prizes and keeps the old list. Example: count 2 reads
                    // two strings.
                    if(length > 0) {
                        String[] prizeArray = new String[length];
                        for(int i = 0; i < prizeArray.length; i++) {
                            prizeArray[i] = dataReader.readUTF();
                        }
                        ServerScreen.account.setPrizes(prizeArray);
                        ServerScreen.account.refreshPrizes();
                    }
                    break;
                case 101:
                    enterState((byte) 5);
                    break;
                case 102:
                    enterState((byte) 5);
                    break;
                default:
                    break;
            }
        } catch(IOException exception) {
            enterState((byte) 5);
            throw exception;
        } finally {
            dataReader.close();
        }
    }
}
