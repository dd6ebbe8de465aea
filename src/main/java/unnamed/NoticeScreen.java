/*
 * Shows server notices as a stack of pages: a list of titles, each linked to a url, and the full
 * text of one notice. The constructor and openSelected send requests through GameDownloader and
 * show loading text. onMessage later gets the reply, builds a ScrollText list page (mode 1) or a
 * ScrollableText text page (mode 2), pushes it on history and makes it current. goBack pops
 * history to restore the page beneath it. Leaving with no page left switches the game to state 1.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class NoticeScreen extends ServerScreen
{
    private ScrollText scrollText;
    private ScrollableText scrollableText;
    /**
     * Holds pages in the order they were opened. The last element is the page on screen.
     */
    private ObjectList history;
    /**
     * Mode is 0 before any page arrives and after unload, 1 for a list page and 2 for a text page.
     * paintContent, onInput and goBack all branch on it.
     */
    private byte mode;
    private final String[] loadingMessages;
    /**
     * Keeps the text of the last notice opened, for the form that key 1 opens in text mode.
     */
    private String noticeContent;
    private static final byte[] LIST_MENU_ENTRIES;
    
    public NoticeScreen(final GameMain gameMain) {
        super();
        this.loadingMessages = new String[] { "\u6b63\u5728\u83b7\u53d6\u5185\u5bb9", "\u8bf7\u7a0d\u5019......" };
        this.game = gameMain;
        // The server is asked right away, with type 0 and no url.
        this.requestNotice((byte)0, null);
    }
    
    @Override
    public final void refresh() {
        // History is replaced by an empty list, and any pages held before are dropped.
        this.history = new ObjectList(5);
    }
    
    @Override
    public final void paintContent(final Graphics graphics) {
        // The frame and title are always drawn. Page content and footer icons are drawn only in
        // modes 1 and 2, with a different footer icon for each mode.
        this.drawFrame(graphics, ServerScreen.panelX, ServerScreen.panelY, ServerScreen.panelWidth, ServerScreen.panelHeight);
        this.drawTitle(graphics, "\u516c\u544a");
        if (this.mode == 1) {
            if (this.scrollText != null) {
                this.scrollText.paint(graphics);
            }
            this.drawIcon(graphics, (byte)2, 0, ServerScreen.footerY);
            this.drawIcon(graphics, (byte)1, ServerScreen.closeX, ServerScreen.closeY);
            return;
        }
        if (this.mode == 2) {
            if (this.scrollableText != null) {
                this.scrollableText.paint(graphics);
            }
            this.drawIcon(graphics, (byte)4, 0, ServerScreen.footerY);
            this.drawIcon(graphics, (byte)1, ServerScreen.closeX, ServerScreen.closeY);
        }
    }
    
    private void goBack() {
        this.scrollText = null;
        this.scrollableText = null;
        // For example, with history [list, text], the text page is dropped and the list is
        // restored in mode 1. With one page or none, history is cleared and the game goes to state
        // 1.
        if (this.history.size() > 1) {
            this.history.removeAt(this.history.size() - 1);
            final Object previous;
            // The previous page's class, not a stored mode, decides which field and which mode it
            // is restored into.
            if (!((previous = this.history.elementAt(this.history.size() - 1)) instanceof ScrollText)) {
                this.scrollableText = (ScrollableText)previous;
                this.mode = 2;
                return;
            }
            this.scrollText = (ScrollText)previous;
            this.mode = 1;
        }
        else {
            this.history.clear();
            this.game.setState((byte)1);
        }
    }
    
    private void push(final Object page) {
        // History is created on demand if refresh has not yet set it up.
        if (this.history == null) {
            this.history = new ObjectList(3);
        }
        this.history.addElement(page);
    }
    
    @Override
    public final void unload() {
        this.scrollText = null;
        this.scrollableText = null;
        this.mode = 0;
        // unload resets to mode 0 and empties history. history must already exist when this runs.
        this.history.clear();
    }
    
    @Override
    public final void update() {
    }
    
    @Override
    public final void onInput(final KeyEvent keyInput) {
        // Keys 7 and 15 open the selected entry, 2 goes back, and 1 is the menu key. Any other key
        // is passed to the current page.
        switch (keyInput.getKeyCode()) {
            case 7:
            case 15: {
                this.openSelected();
                return;
            }
            case 1: {
                // In list mode the key opens the popup menu of LIST_MENU_ENTRIES. In text mode it
                // opens the form prefilled with the current notice text.
                if (this.mode == 1) {
                    this.openMenu((byte)1, NoticeScreen.LIST_MENU_ENTRIES);
                    return;
                }
                if (this.mode == 2) {
                    this.showInputForm("", this.noticeContent, "\u4fe1\u606f\u8f6c\u53d1", GameConstants.friendLabels[1], GameConstants.friendLabels[2]);
                    return;
                }
                break;
            }
            case 2: {
                this.goBack();
                return;
            }
            default: {
                if (this.mode == 1 && this.scrollText != null) {
                    this.scrollText.handleKey(keyInput);
                    return;
                }
                if (this.mode == 2 && this.scrollableText != null) {
                    try {
                        this.scrollableText.handleKey(keyInput);
                        return;
                    }
                    catch (Exception ex) {}
                }
                break;
            }
        }
    }
    
    private void openSelected() {
        // Only a list page can open an entry. In text mode the call does nothing.
        if (this.mode == 1) {
            // The url comes from the extras array that was set together with the titles, at the
            // same index as the selected title.
            final String url = this.scrollText.getExtras()[this.scrollText.getSelectedIndex()];
            // An entry whose text contains a fixed marker string acts as a back link. It calls
            // goBack instead of sending a request.
            final boolean isPreviousPage = this.scrollText.getSelectedItem().indexOf("\u4e0a\u9875") >= 0;
            if (isPreviousPage) {
                this.goBack();
                return;
            }
            // Type 2 together with the entry's url asks the server for that notice.
            this.requestNotice((byte)2, url);
        }
    }
    
    private void requestNotice(final byte type, final String url) {
        try {
            // The typed request text is set first and then submitted. The loading lines appear
            // only if both calls succeed. An IOException is only printed.
            GameDownloader.sendTypedText(type, url);
            GameDownloader.submit("http://203.0.113.10:8080/gameserver/receive", (byte)1, null, (byte)1);
            this.setItems(this.loadingMessages, 2);
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    
    @Override
    public final void onAction(final byte action) {
        // Action 17 comes from the list's popup menu and opens the selected entry, as the select
        // keys do.
        switch (action) {
            case 17: {
                this.openSelected();
                break;
            }
        }
    }
    
    /**
     * Only message 17 is handled. Layout: an int server state, then for 100 a type byte and its
     * payload. States 101 and 102 show fixed messages, and other states are ignored. Any
     * IOException, including a rejected count, shows errorTexts[3]. The reader is closed on every
     * path.
     */
    @Override
    public final void onMessage(final short type, final byte[] data) {
        switch (type) {
            case 17: {
                final DataReader dataReader = new DataReader(data);
                try {
                    final int serverState = dataReader.readInt();
                    switch (serverState) {
                        case 100: {
                            final byte noticeType = dataReader.readByte();
                            switch (noticeType) {
                                case 0: {
                                    // list of notice titles with their urls
                                    final int noticeCount = dataReader.readInt();
                                    // each entry holds two UTF strings of at least two length bytes each
                                    if (noticeCount < 0 || noticeCount > data.length / 4) {
                                        throw new IOException();
                                    }
                                    // Past this check the count lies between 0 and data.length /
                                    // 4. For example, a 40-byte message allows at most 10 entries,
                                    // so both arrays stay small.
                                    final String[] titles = new String[noticeCount];
                                    final String[] urls = new String[noticeCount];
                                    for (int i = 0; i < noticeCount; ++i) {
                                        titles[i] = dataReader.readUTF();
                                        urls[i] = dataReader.readUTF();
                                    }
                                    final ScrollText list;
                                    (list = new ScrollText(ServerScreen.panelX + 12 + 1, ServerScreen.panelY + 3, ServerScreen.panelWidth - 8 - 6, ServerScreen.panelHeight + ServerScreen.cornerHeight / 2 - 4 - 3, Screen.activeFont)).setItems(titles);
                                    list.setExtras(urls);
                                    // The new page goes on history before it becomes current, so
                                    // goBack can return to it from a later text page.
                                    this.push(list);
                                    this.scrollText = list;
                                    this.mode = 1;
                                    // This removes the loading lines that requestNotice put up.
                                    this.hideItems();
                                    break;
                                }
                                case 1: {
                                    // full text of a single notice
                                    this.noticeContent = dataReader.readUTF();
                                    final ScrollableText text;
                                    (text = new ScrollableText(ServerScreen.panelX + 6 + 1 + 3, ServerScreen.panelY + 3, ServerScreen.panelWidth - 8 - 3, ServerScreen.panelHeight + ServerScreen.cornerHeight / 2 - 4 - 3, Screen.activeFont)).setText(this.noticeContent);
                                    this.push(text);
                                    this.scrollableText = text;
                                    // The page colors come from palette slots 5 and 0.
                                    text.setColors(GameConstants.colorPalette[5], GameConstants.colorPalette[0]);
                                    this.mode = 2;
                                    this.hideItems();
                                    break;
                                }
                                default: {
                                    // An unknown page type shows the same message as server state
                                    // 102.
                                    this.showMessage(true, ServerScreen.errorTexts[2], ServerScreen.errorTexts[0]);
                                    this.hideItems();
                                    break;
                                }
                            }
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
                catch (IOException ex) {
                    // Nothing is pushed on this path. So if the first request fails, history stays
                    // empty, and dismissing the message in onDialogEvent leaves the screen.
                    this.showMessage(true, ServerScreen.errorTexts[3], ServerScreen.errorTexts[0]);
                    return;
                }
                finally {
                    dataReader.close();
                }
                return;
            }
        }
    }
    
    @Override
    public final void handleItemEvent(final KeyEvent keyInput) {
        switch (keyInput.getKeyCode()) {
            case 2: {
                // When the item list is up (mode 2), back hides it. If no page was ever
                // stacked, it also leaves the screen.
                if (ServerScreen.mode == 2) {
                    if (this.history.size() == 0) {
                        this.game.setState((byte)1);
                    }
                    this.hideItems();
                    break;
                }
                break;
            }
        }
    }
    
    @Override
    public final void onDialogEvent(final KeyEvent keyInput) {
        switch (keyInput.getKeyCode()) {
            case 2:
            case 1: {
                this.dismissMessage();
                // If no page was ever shown, closing the dialog also leaves the screen. Otherwise
                // the current page stays.
                if (this.history.size() == 0) {
                    this.game.setState((byte)1);
                    return;
                }
                break;
            }
            default: {
                // Other dialog keys go to the shared ServerScreen handling.
                super.onDialogEvent(keyInput);
                break;
            }
        }
    }
    
    static {
        // Popup menu entries for key 1 on a list page: 17 opens the selected notice, 5 returns
        // to the hall.
        LIST_MENU_ENTRIES = new byte[] { 17, 5 };
    }
}
