/*
 * Shows the session's high-score list as an item list inside the shared server panel. The
 * constructor pairs each score with a label from GameConstants.indexLabels. Key code 2 hands
 * control back through game.restoreState, and every other key goes to the list. paintContent draws
 * the frame, title, list and close icon.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ResultScreen extends ServerScreen {
	private ItemList menu;
	private GameSession session;

	public ResultScreen(GameSession session, GameMain owner) {
		super();
		this.session = session;
		super.game = owner;
		// indexLabels needs at least as many entries as getHighScores returns.
		String[] labels = new String[this.session.getHighScores().length];
		for (int i = 0; i < labels.length; ++i) {
			String value = String.valueOf(this.session.getHighScores()[i]);
			// A zero score shows as "---", so an entry of 0 becomes the index label, two spaces
			// and "---".
			if (value.equals("0")) {
				value = "---";
			}
			labels[i] = new StringBuffer().append(GameConstants.indexLabels[i]).append("  ").append(value).toString();
		}

		if (this.menu == null) {
			// The list sits 7 pixels right of and below the panel corner, and its height is
			// panelHeight plus cornerHeight minus 11.
			this.menu = new ItemList(labels, ServerScreen.panelX + 6 + 1, ServerScreen.panelY + 4 + 3,
					ServerScreen.panelWidth - 8,
					ServerScreen.panelHeight + ServerScreen.cornerHeight - 4 - 4 - 3);
		}
	}

	@Override
	public final void refresh() {
	}

	@Override
	public final void update() {
	}

	@Override
	public final void onInput(KeyEvent input) {
		switch (input.getKeyCode()) {
		case 2: {
			super.game.restoreState();
			break;
		}
		default: {
			this.menu.handleKey(input);
			break;
		}
		}
	}

	@Override
	public final void onAction(byte action) {
	}

	@Override
	public final void onMessage(short id, byte[] payload) {
	}

	/**
	 * Drops menu and session. paintContent and onInput dereference menu, so they must not run after
	 * this.
	 */
	@Override
	public final void unload() {
		this.menu = null;
		this.session = null;
	}

	@Override
	public final void paintContent(Graphics g) {
		super.drawFrame(g, ServerScreen.panelX, ServerScreen.panelY, ServerScreen.panelWidth,
				ServerScreen.panelHeight);
		ServerScreen.drawTitleStrip(g, ServerScreen.titleRow);
		// The clip confines the list to the panel and is still in effect when the close icon is
		// drawn after it.
		g.setClip(ServerScreen.panelX, ServerScreen.panelY, ServerScreen.panelWidth,
				ServerScreen.panelHeight);
		g.setColor(GameConstants.colorPalette[1]);
		this.menu.paint(g);
		super.drawIcon(g, (byte) 1, ServerScreen.closeX, ServerScreen.closeY);
	}
}
