/*
 * Lists one game's downloaded skins or scenes and lets the player remove them. setCategory stores
 * the view and the game, refresh calls showView, and showView sets state and reloads the list from
 * GameDataManager. Key 1 opens a popup menu, and its choice comes back through onAction. Actions
 * 24 and 25 switch the view, 26 and 6 delete the selected skin or scene and reload, and 9 switches
 * the game to state 10.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Lists the downloaded skins (state 0) or scenes (state 1) for the game held in gameType. The
 * list widget is shared, so each switch of state reloads its items.
 */
public final class ThemeManagerScreen extends ServerScreen {
	/**
	 * 0 shows skins and 1 shows scenes; only showView sets it.
	 */
	private byte state;
	/**
	 * Indices 0 and 1 are the titles of the two views, and 2 and 3 are their empty-list messages.
	 */
	private static final String[] labels = { "皮肤管理", "场景管理", "没有已下载的皮肤",
			"没有已下载的场景" };
	private SpriteSet[] skins;
	private String[] skinNames;
	private ItemDef[] scenes;
	private String[] sceneNames;
	private ItemList listWidget;
	/**
	 * Both are static so setCategory can be called before this screen is shown. refresh reads
	 * initialView, and gameType picks the game name and filters both lists.
	 */
	private static byte gameType;
	private static byte initialView;

	public ThemeManagerScreen(GameMain g) {
		super.game = g;
		// The list begins below the header row (one font line plus 4 px), plus a few pixels of
		// border. Its height spans the panel and corner, less that header.
		this.listWidget = new ItemList(null,
				ServerScreen.panelX + 6 + 1,
				ServerScreen.panelY + Screen.fontHeight + 4 + 3,
				panelWidth - 8, panelHeight
						+ cornerHeight - 4 - (Screen.fontHeight + 4) - 3);
	}

	/**
	 * Call this before refresh. view is the first view (0 is skins, 1 is scenes). gameType must
	 * be a valid index into GameConstants.gameNames.
	 */
	public static void setCategory(byte view, byte gameType) {
		ThemeManagerScreen.initialView = view;
		ThemeManagerScreen.gameType = gameType;
	}

	public final void refresh() {
		this.showView(ThemeManagerScreen.initialView);
	}

	/**
	 * In both views key 1 opens that view's popup. Key 2 goes back, to the skin menu if the game
	 * came from the menu and otherwise to the saved state. Keys 7 and 15 are swallowed, and every
	 * other key goes to the list.
	 */
	public final void onInput(KeyEvent e) {
		switch (this.state) {
		case 0:
			switch (e.getKeyCode()) {
			case 1:
				this.openMenu((byte) 1, GameConstants.skinListPopup);
				break;
			case 2:
				if (this.game.cameFromMenu()) {
					this.game.backToSkinMenu();
				} else {
					this.game.restoreState();
				}

				break;
			case 7:
			case 15:
				break;
			default:
				this.listWidget.handleKey(e);
				return;
			}
			break;
		case 1:
			switch (e.getKeyCode()) {
			case 1:
				this.openMenu((byte) 1, GameConstants.sceneListPopup);
				return;
			case 2:
				if (this.game.cameFromMenu()) {
					this.game.backToSkinMenu();
				} else {
					this.game.restoreState();
				}

				return;
			case 7:
			case 15:
				return;
			default:
				this.listWidget.handleKey(e);
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The empty message shows only when the names array is null. An empty array from the data
	 * manager shows a blank list and no message.
	 */
	public final void paintContent(Graphics g) {
		switch (this.state) {
		case 0:
			this.drawFrame(g, ServerScreen.panelX, ServerScreen.panelY,
					ServerScreen.panelWidth, ServerScreen.panelHeight);
			this.drawTitle(g, ThemeManagerScreen.labels[0]);
			this.drawGameName(g);
			this.drawDivider(g, Screen.fontHeight + 2);
			if (this.listWidget != null) {
				this.listWidget.paint(g);
			}

			if (this.skinNames == null) {
				g.setColor(GameConstants.colorPalette[1]);
				g.drawString(ThemeManagerScreen.labels[2],
						Screen.screenWidth >> 1, Screen.screenHeight >> 1,
						Graphics.TOP | Graphics.HCENTER);
			}

			this.drawIcon(g, (byte) 2, 0, ServerScreen.footerY);
			this.drawIcon(g, (byte) 1, ServerScreen.closeX,
					ServerScreen.closeY);
			break;
		case 1:
			this.drawFrame(g, ServerScreen.panelX, ServerScreen.panelY,
					ServerScreen.panelWidth, ServerScreen.panelHeight);
			this.drawTitle(g, ThemeManagerScreen.labels[1]);
			this.drawGameName(g);
			this.drawDivider(g, Screen.fontHeight + 2);
			if (this.listWidget != null) {
				this.listWidget.paint(g);
			}

			if (this.sceneNames == null) {
				g.setColor(GameConstants.colorPalette[1]);
				g.drawString(ThemeManagerScreen.labels[3],
						Screen.screenWidth >> 1, Screen.screenHeight >> 1,
						Graphics.TOP | Graphics.HCENTER);
			}

			this.drawIcon(g, (byte) 2, 0, ServerScreen.footerY);
			this.drawIcon(g, (byte) 1, ServerScreen.closeX,
					ServerScreen.closeY);
			break;
		default:
			return;
		}

	}

	/** Draws the name of the current game centred in the panel header. */
	private void drawGameName(Graphics g) {
		// Centres the name within the panel width, not the screen width.
		final int xPos = ServerScreen.panelX + (ServerScreen.panelWidth - Screen.activeFont
				.stringWidth(GameConstants.gameNames[ThemeManagerScreen.gameType])) / 2;
		g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
		g.setColor(0);
		this.drawText(GameConstants.gameNames[ThemeManagerScreen.gameType],
				xPos, ServerScreen.panelY + 2,
				Graphics.TOP | Graphics.LEFT);
	}

	private void showView(byte view) {
		this.state = view;
		switch (this.state) {
		case 0:
			this.loadSkins();
			return;
		case 1:
			this.loadScenes();
			return;
		default:
			return;
		}
	}

	private void loadScenes() {
		this.scenes = GameDataManager.getInstance().getStoredMapsOfType(
				ThemeManagerScreen.gameType);
		if (this.scenes != null) {
			this.sceneNames = new String[this.scenes.length];

			for (int i = 0; i < this.scenes.length; ++i) {
				this.sceneNames[i] = this.scenes[i].getLabel();
			}
		} else {
			this.sceneNames = null;
		}

		// The selection is reset before the new items are set, so the list is never left holding
		// an index from the longer old list.
		this.listWidget.resetSelection();
		this.listWidget.setItems(this.sceneNames);
	}

	private void loadSkins() {
		this.skins = GameDataManager.getInstance().getStoredSkinsOfType(
				ThemeManagerScreen.gameType);
		if (this.skins != null) {
			this.skinNames = new String[this.skins.length];

			for (int i = 0; i < this.skins.length; ++i) {
				this.skinNames[i] = this.skins[i].getName();
			}
		} else {
			this.skinNames = null;
		}

		this.listWidget.resetSelection();
		this.listWidget.setItems(this.skinNames);
	}

	public final void onMessage(short commandId, byte[] data) {
	}

	/**
	 * The delete actions index the arrays with the list selection, which holds only because
	 * loadSkins and loadScenes fill the list from the same arrays. After a removal the view is
	 * reloaded, so names and selection match the store again.
	 */
	public final void onAction(byte action) {
		switch (action) {
		case 6:
			if (this.scenes != null) {
				GameDataManager.getInstance().removeMap(
						this.scenes[this.listWidget.getSelectedIndex()]);
				this.loadScenes();
				return;
			}
			break;
		case 9:
			this.game.setState((byte) 10);
			return;
		case 24:
			this.showView((byte) 0);
			return;
		case 25:
			this.showView((byte) 1);
			return;
		case 26:
			if (this.skins != null) {
				GameDataManager.getInstance().removeSkin(
						this.skins[this.listWidget.getSelectedIndex()]);
				this.loadSkins();
				return;
			}
			break;
		default:
			return;
		}

	}

	public final void unload() {
	}

	public final void update() {
	}
}
