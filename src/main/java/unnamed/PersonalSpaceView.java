/*
 * Runs a profile screen whose byte state picks what is handled and drawn. onInput routes each key
 * by state and usually calls enterState, which prepares that state's data before storing the new
 * state. paintContent then draws that state's view. The summary tab is built from account totals
 * and awards, and each game tab from that game's session, which also sets the progress bar fill.
 * onAction handles popup commands for login, registration notices and help. The dialog and alert
 * handlers reload profile values after a message closes, except after the help alert.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 个人信息页面
 * 数据输入、修改用户信息
 */
public final class PersonalSpaceView extends ServerScreen {

    /**
     * Indices 0 to 2 label the summary tab text and indices 3 to 6 label the per-game rank text.
     */
    private static final String[] profileLabels = { "总积分：", "总时间：", "奖项：", "等级：", "头衔：", "积分：", "时间：" } ;

    // 提示信息
    public static final String[] noticeTexts = {
        "提示：请输入您经常使用的GG号码，将会使用此GG号进行游戏排名，为了游戏资料安全，更换GG号登陆将删除之前所有游戏资料。",
        "提示：每次更改GG号登录验证，将会删除之前所有游戏资料",
        "您已登陆验证GG号，注册新GG号将删除现有游戏资料。请确认注册新GG号码？",
        "您已经成功申请过一次GG号码，谢谢使用！"
    };

    /**
     * Filled by enterState(3) and drawn in state 3, one line per fontHeight, starting at linesTop.
     */
    private String[] wrappedLines ;
    private int linesTop ;

 
    /**
     * Index 0 ends each line of the detail text, and index 3 follows each award in the summary.
     */
    public static final String[] separators = { "\n", "******", "|", "，" } ;

    

    // 标题:
    // 0:个人资料;
    // 1:游戏资料;
    // 2:-----战况-----;
    // 3:战况;
    // 4:-------------

    private static final String[] menuTitles = { "个人资料", "游戏资料", "-----战况-----","战况", "-------------" } ;

   
    /**
     * Index 0 is the summary tab, and index i holds the name of game gameMenuIds[i - 1], so there
     * is one more tab than there are game ids.
     */
    private String[] tabNames ;
    
    private String infoText ;

    
    private ScrollableText infoPanel ;
    private ItemList menuList ; 

    private byte state;
    /**
     * Passed to drawTabs as the highlighted button. reloadProfile sets it to 0 and enterState(1)
     * sets it to 1.
     */
    private int highlight;

    /**
     * Field indices requested from the account and shown by selectList. The login and register
     * calls read values back by these same indices.
     */
    private static final short[] optionIndices = { 0, 1, 2, 3, 4 } ;
    private UserInfoList selectList ;
    private String[] profileValues;

  
    private boolean helpShown ;

    // 进度条
    private int barX, barY, barWidth, barHeight ;
    /**
     * Width in pixels of the filled part of the progress bar. buildRankText sets it and
     * paintContent uses it as the clip width.
     */
    private int barFill ;
    // 进度条颜色
    private int[] barColors = { 0x31E601, 0xFFE400, 0xFF4111 } ;
    // 进度条与分隔线(drawDivider)同宽: panelX + 8 至 panelX + panelWidth - 2
    private static final int paddingX = 5 ;

    /**
     * True on the summary tab, where paintContent draws no progress bar.
     */
    private boolean summaryMode ;

    public PersonalSpaceView(GameMain main) {
        Logger.forTag("PersonalSpaceView");
        super.game = main;

        // 获取游戏名称
        tabNames = new String[GameConstants.gameMenuIds.length + 1];
        tabNames[0] = "概况";
        for (int i = 1; i < tabNames.length; i++) {
            tabNames[i] = GameConstants.gameNames[GameConstants.gameMenuIds[i-1]];
        }

        // 进度条设置
        barX = panelX + paddingX + 3 ;
        barWidth = panelWidth - 2 * paddingX ;
        barHeight = 7 ;
        // Puts the bar two bar heights plus 3 pixels above the bottom of the panel, counting the
        // corner height.
        barY = panelY + panelHeight + cornerHeight - 2 * barHeight - 3 ;

        // The height leaves 2 * barHeight at the bottom so the text does not run under the
        // progress bar.
        infoPanel = new ScrollableText(panelX + 8 + 3, panelY + Screen.fontHeight + 8 + 3,
                panelWidth - 8 - 3, panelHeight + cornerHeight - 8 - Screen.fontHeight - 8 - 3 - 2 * barHeight,
                Screen.activeFont);
        infoPanel.setColors(GameConstants.colorPalette[5], GameConstants.colorPalette[1]);

        menuList = new ItemList(tabNames, panelX + 6 + 1, panelY + Screen.fontHeight + 8 + 3,
                panelWidth - 8, panelHeight + cornerHeight - 4 - (Screen.fontHeight + 4) - 3);
        // profileValues is still null here. The values arrive through setValues in reloadProfile.
        selectList = new UserInfoList(profileValues, optionIndices, panelX + 6 + 1, panelY + Screen.fontHeight + 8 + 3,
                panelWidth - 8, panelHeight + cornerHeight - 8 - Screen.fontHeight - 3 - 3 - 1, Screen.activeFont);
    }

   
    public final void refresh() {
        // State 0 reloads profile values from the account, so each refresh shows current data.
        enterState((byte) 0);
    }
    
    /**
     * Returns null and leaves barFill unchanged when the session lookup throws or finds nothing,
     * because the exception is swallowed.
     */
    private String buildRankText(int gameId) {
        String info = null;
        GameSession session = null;
        try {
            session = GameSettings.getInstance().getGame(gameId);
        } catch (Exception e) {
        }
        if (session != null) {
            info = GameConstants.gameNames[gameId] + menuTitles[3] + separators[0] +
                   menuTitles[4] + separators[0] +
                   profileLabels[3] + session.data.grade + separators[0] +
                   profileLabels[4] + HonorManager.getInstance().getHonorName(session.data.honorId) + separators[0] +
                   profileLabels[5] + session.data.score + separators[0] +
                   profileLabels[6] + formatDuration(session.data.time);

            // Progress runs from the threshold of the previous honor to that of the current one,
            // computed in long arithmetic. Example: prev 100, cur 300, score 200, barWidth 100
            // gives (200 - 100) * 98 / 200 = 49 pixels.
            long prev = HonorManager.getInstance().getValue(session.data.honorId - 1, (byte) gameId);
            long cur = HonorManager.getInstance().getValue(session.data.honorId, (byte) gameId);
            // Equal thresholds would divide by zero, so the bar is drawn full instead.
            if (cur == prev) {
                barFill = barWidth - 2;
            }
            else {
                barFill = (int) ((session.data.score - prev) * (barWidth - 2) / (cur - prev));
            }
        }

        return info;
    }
    
    /**
     * 个人信息键入事件
     *
     * @param event 键入事件
     */
    public final void onInput(KeyEvent event) {
        // State 0 is the profile fields, 1 the tab list, 2 the detail text and 3 a notice.
        // enterState sets the state.
        switch (state) {
        case 0:
            switch (event.getKeyCode()) {
            // Code 2 leaves the screen, four codes open the tab list, and six codes go to
            // selectList, whose exceptions are ignored.
            case 1:
                openMenu((byte) 1, GameConstants.personalSpacePopup);
                break;
            case 2:
                backToHall();
                break;
            case 5:
            case 14:
            case 16:
            case 6:
                enterState((byte) 1);
                break;
            case 3:
            case 12:
            case 4:
            case 7:
            case 15:
            case 18:
                try {
                    selectList.handleKey(event);
                } catch(Exception e) {
                }
                break;
            }
            break;

        case 1:
            switch (event.getKeyCode()) {
            case 1:
            case 15:
            case 7:
                enterState((byte) 2);
                break;
            case 5:
            case 14:
            case 16:
            case 6:
                // Selection is reset before leaving the tab list, as backToHall also does.
                menuList.resetSelection();
                enterState((byte) 0);
                break;
            case 3:
            case 18:
            case 12:
            case 4:
                menuList.handleKey(event);
                break;
            case 2:
                backToHall();
                break;
            }
            break;

        case 2:
            switch (event.getKeyCode()) {
            // Codes 2, 15 and 1 go back to the tab list. Any other key scrolls infoPanel.
            case 2:
            case 15:
            case 1:
                enterState((byte) 1);
                break;
            default:
                try {
                    infoPanel.handleKey(event);
                } catch(Exception e) {
                }
                break;
            }
            break;

        case 3:
            switch (event.getKeyCode()) {
            case 1:
                // A registered user only returns to the profile. Otherwise registration is sent
                // with fields 1, 2 and 0, and the state is set directly, skipping reloadProfile.
                if (ServerScreen.account.isRegistered()) {
                    enterState((byte) 0);
                } else {
                    register(selectList.getValue((short) 1),
                        selectList.getValue((short) 2),
                        selectList.getValue((short) 0));
                    this.state = (byte) 0;
                }
                break;
            case 2:
                enterState((byte) 0);
                break;
            }
            break;
        }
    }

    /* 弹出遮罩键入事件 */

    public final void onDialogEvent(KeyEvent event) {
        // Both closing codes dismiss the message and reload profile values. Other keys reach
        // messageBox only if one is showing.
        switch (event.getKeyCode()) {
        case 1:
        case 2 :
            dismissMessage() ;
            reloadProfile() ;
            break ;
        default:
            if (messageBox != null) {
                try {
                    messageBox.handleKey(event) ;
                } catch (Exception e) {
                }
            }
            break ;
        }
    }

    public final void onAlertEvent(KeyEvent event) {
        switch (event.getKeyCode()) {
        case 1:
        case 2:
            dismissMessage() ;
            // Closing the help alert clears the flag without reloading, since help changes no
            // data.
            if (helpShown) {
                helpShown = false ;
            }
            else {
                // 返回后自动更新数据
                reloadProfile() ;
            }
            break ;
        default:
            if (messageBox != null) {
                try {
                   messageBox.handleKey(event) ;
                } catch (Exception e) {
                }
            }
            break ;
        }
    }

    /**
     * 返回主页面
     */
    private void backToHall() {
        menuList.resetSelection();
        // Clears the tab choice first, so the tab list starts fresh on the next visit.
        GameMain.getInstance().setState((byte) 1);
    }

   
    /**
     * Frame, title and tab buttons are drawn in every state. The switch then adds that state's
     * content and footer icons.
     */
    public final void paintContent(Graphics g) {
        // 绘制边框
        this.drawFrame(g, panelX, panelY, panelWidth, panelHeight) ;

        // 绘制标题
        this.drawTitle(g, GameConstants.socialMenuNames[0]);

        // 绘制游戏列表按钮
        this.drawTabs(g, highlight, 0, 1) ;

        switch (state) {
        case 0:
            {
            selectList.paint(g);
            this.drawIcon(g, (byte) 2, 0, footerY) ;
            this.drawIcon(g, (byte) 1, closeX, closeY) ;
            }
            break ;

        case 1:
            {
            menuList.paint(g);
            this.drawIcon(g, (byte) 0, 0, footerY) ;
            this.drawIcon(g, (byte) 1, closeX, closeY);
            }
            break ;

        case 2:
            {
            infoPanel.paint(g) ;
            if (! summaryMode) {
                g.setClip(barX, barY, barWidth, barHeight);
                g.setColor(GameConstants.colorPalette[2]);
                // The border is drawn under a clip of the whole bar rectangle, before the clip is
                // narrowed to the filled width.
                g.drawRect(barX, barY, barWidth - 1, barHeight - 1);

                // Clipping to barFill shows only the filled part of the two gradients. The
                // gradients always span the full inner width. Example: barWidth 100 gives halves
                // of 50 and 48, which together make the 98 pixels inside the border.
                g.setClip(barX, barY, barFill, barHeight);
                GradientPainter.fillGradient(g, barColors[0], barColors[1], barX + 1, barY + 1, barWidth / 2, barHeight - 2, 256);
                GradientPainter.fillGradient(g, barColors[1], barColors[2], barX + 1 + barWidth / 2, barY + 1, barWidth - 2 - barWidth / 2, barHeight - 2, 256);
            }
            this.drawIcon(g, (byte) 1, closeX, closeY);
            }
            break ;

        case 3:
            {
            g.setColor(GameConstants.colorPalette[1]);
            for (int i = 0; i < wrappedLines.length; ++i) {
                // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so each line is centered on half
                // the screen width.
                this.drawText(wrappedLines[i], screenWidth >> 1, linesTop + i * fontHeight, 17) ;
            }
            this.drawIcon(g, (byte) 0, 0, footerY) ;
            this.drawIcon(g, (byte) 1, closeX, closeY);
            }
            break ;
        }
    }

    
    /**
     * 更新界面
     *
     * @param newState 界面状态
     */
    private void enterState(byte newState) {
        // The state is stored only after this setup, so paintContent finds the text, lines or
        // values it needs already in place.
        switch (newState) {
        case 0:
            reloadProfile() ;
            break ;

        case 1:
            // Returning to state 1 moves the highlight to the second button. reloadProfile moves it
            // back to 0.
            highlight = 1 ;
            break ;

        case 2:
            {
            // Index 0 is the summary tab, and any other index is a game tab.
            int i = menuList.getSelectedIndex();
            switch (i) {
            case 0:
                {
                String text = null;
                String[] awards = ServerScreen.account.getAwards() ;

                // Example: total score 1200 with awards A and B gives the score line, the time
                // line, then the awards label followed by A, separator, B, separator.
                text = profileLabels[0] + ServerScreen.account.getTotalScore()  + separators[0] +
                      profileLabels[1] + formatDuration(ServerScreen.account.getTotalTime()) + separators[0] +
                      profileLabels[2];
                if (awards != null) {
                    for (i = 0; i < awards.length; ++i) {
                        text += awards[i] + separators[3];
                    }
                }

                infoText = text;
                summaryMode = true;
                }
                break ;

            default:
                // Tab i maps to gameMenuIds[i - 1], the same offset used to build tabNames.
                infoText = buildRankText(GameConstants.gameMenuIds[i - 1]);
                summaryMode = false;
                break ;
            }
            infoPanel.setText(infoText);
            }
            break ;

        case 3:
            {
            // Leaves 24 pixels of the panel width as margin for wrapped text.
            int textWidth = panelWidth - 24 ;
            linesTop = panelY + Screen.fontHeight + 8 ;
            // Registered is checked first, so a registered user sees the already-registered notice
            // even when also logged in. If neither holds, wrappedLines keeps its earlier value.
            if (ServerScreen.account.isRegistered()) {
                wrappedLines = TextUtil.wrapText(noticeTexts[3], Screen.activeFont, textWidth, textWidth) ;
            }
            else if (ServerScreen.account.isLoggedIn()) {
                wrappedLines = TextUtil.wrapText(noticeTexts[2], Screen.activeFont, textWidth, textWidth) ;
            }
            }
            break ;
        }
        state = newState;
    }

 
    private void reloadProfile() {
        // Values come back in optionIndices order, and highlight returns to the first button.
        profileValues = ServerScreen.account.getProfileValues(optionIndices);
        selectList.setValues(profileValues) ;
        highlight = 0 ;
    }

   
    /**
     * Drops the panels and texts, while selectList and wrappedLines stay referenced.
     */
    public final void unload() {
        infoPanel = null;
        menuList  = null;
        tabNames  = null;
        infoText  = null;
    }

    /**
     * No per-frame work, because every change happens in the input and action handlers.
     */
    public final void update() {
    }

    public final void onAction(byte code) {
        switch (code) {
        case 28:
            // Replays key code 7 through onInput, so the effect follows the state: selectList gets
            // it in state 0, state 1 opens the details, state 2 scrolls, and state 3 ignores it.
            onInput(new KeyEvent((byte) 7, 0L));
            break ;

        case 14: // 登录验证
            // Login sends all five profile fields, reading indices 1, 2, 0, 3 and 4 from
            // selectList.
            loginWithAccount(selectList.getValue((short) 1), selectList.getValue((short) 2),
                    selectList.getValue((short) 0), selectList.getValue((short) 3), selectList.getValue((short) 4));
            break ;

        case 15: // 登录提示
            // Registered and logged-in users both see a notice. enterState(3) chooses the text.
            if (ServerScreen.account.isRegistered()) {
                // 显示通知
                enterState((byte) 3);
            }
            else if (ServerScreen.account.isLoggedIn()) {
                enterState((byte) 3);
            }
            else {
                // A user who is neither registered nor logged in gets no notice and registers at
                // once with fields 1, 2 and 0.
                register(selectList.getValue((short) 1), selectList.getValue((short) 2),
                        selectList.getValue((short) 0));
            }
            break ;

        case 30: // 帮助
            // Set before the alert opens, so onAlertEvent can tell the help alert apart and skip
            // the reload when it closes.
            helpShown = true ;
            showMessage(false, "    GGGame无需注册登录也可玩游戏；但是使用GG号登录验证后即可在竞技模式上传积分参与排行夺奖." +
                "\n[团队番号]\"组队夺奖\"中游戏团队的番号，上传个人积分同时可以贡献在给团队。" +
                "\n[GG号]每个用户可以免费注册一个GG号。" +
                "\n[手机号码]用于兑奖联系，请认真填写。" +
                "\n[更改资料]修改个人资料中信息，需要验证登陆后保存。" , "登录说明") ;
            break ;
        }
    }

    /**
     * Server messages are ignored on this screen.
     */
    public final void onMessage(short code, byte[] data) {
    }

}
