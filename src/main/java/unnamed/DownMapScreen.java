/*
 * Runs the map and skin download screen as a state machine kept in one state byte, stepping from a
 * game menu to the game list, then a skin list, a preview, a confirmation and a saved or
 * out-of-memory notice. Key presses in onInput and popup ids in onAction move between states
 * through setState, which builds the menu or preview for the new state or sends a server request
 * when its list is not yet loaded. Requests go through handleAction with this screen as listener,
 * and the replies come back to onMessage and onProgress. A reply is parsed only if the screen is
 * still in the state that asked for it. One itemList shows the game names in S_ITEMS and the skin
 * names after that, so its selected index means a game in one state and a skin in the other.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public final class DownMapScreen extends ServerScreen implements RequestListener {
	private static final byte S_ITEMS = 0x01;
	private static final byte S_ITEM_SELECTED = 0x02;
	private static final byte S_PREVIEW = 0x05;
	private static final byte S_CONFIRM = 0x06;
	private static final byte S_MAXMEMORY = 0x07;
	private static final byte S_SUCCESS = 0x08;
	private static final byte S_GAME_SELECTED = 0x09;
	private static Logger logger = Logger.forTag("DownMapView");
	private byte state = S_ITEMS;
	/**
	 * 服务器端获取的资源列表，每个项为整数值
	 */
	private int[] resourceIds;
	/**
	 * 服务器端获取的游戏名称列表
	 */
	private String[] gameNames;
	/**
	 * 服务器提供的皮肤id
	 */
	private int[] skinIds;
	/**
	 * Skin sizes from the skin list, indexed like skinIds. Confirming a download compares the
	 * selected entry with the free record-store space.
	 */
	private int[] skinSizes;
	/**
	 * 皮肤预览图片数据
	 */
	private byte[][] skinImages;
	/**
	 * 描述性信息
	 */
	private String[] skinClews;
	private String[] skinNames;
	private String selectedName;
	/**
	 * 选中的游戏
	 */
	private int selectedIndex;
	private ItemList itemList;
	/**
	 * Page values come from the skin-list reply, and the next skin request sends them back
	 * together with pageSize.
	 */
	private int currentPage = 1;
	private int totalPage;
	private int pageSize = 20;
	private String[] statusTexts = {"正在获取内容", "正在获取内容", "正在下载", "下载完成，已保存！进入游戏选择皮肤场景时即可选择进行游戏。马上体验吧！",
			"内存不足！请到皮肤管理区删除部分皮肤。", "确定下载？"};
	/**
	 * Each waiting message is a one-line list shown while a request is in progress. The three rows
	 * follow the game-list, skin-list and download requests, in that order.
	 */
	private String[][] waitingMessages = {{statusTexts[0]}, {statusTexts[1]}, {statusTexts[2]}};
	private Image previewImage;
	private ScrollableText previewPanel;
	private String sizeText = "0K";
	private String title = "下载地图";
	/**
	 * Hold the game and list position the cached skinNames were loaded for. Choosing the same pair
	 * again reuses the list rather than requesting it again.
	 */
	private int lastSelectedIndex = -1;
	private int lastPosition = -1;
	private ItemList gameMenu;

	/**
	 * Creates the map download screen.
	 */
	public DownMapScreen(GameMain owner) {
		game = owner;
		final int PADDING = 3;
		// Puts the list below the title row, fontHeight + 4 plus the padding, inset 7 pixels from
		// the panel's left edge.
		itemList = new ItemList(null, panelX + 6 + 1, panelY + fontHeight + 4 + PADDING, panelWidth - 8, panelHeight + cornerHeight
				- 4 - (fontHeight + 4) - PADDING);
	}

	/**
	 * Show the game selection menu.
	 */
	public final void refresh() {
		setState(S_GAME_SELECTED);
	}

	/*
	 * Handle key events.
	 */
	public final void onInput(KeyEvent e) {
		// In every state, codes 1, 7 and 15 act as select, while code 2 goes back one step or
		// leaves the screen from the game menu.
		switch (state) {
			case S_MAXMEMORY :
				switch (e.getKeyCode()) {
					case 1 :
					case 7 :
					case 15 :
						// Choosing a selection on the memory notice sets the theme manager
						// category to the current game and switches the game to state 8. Popup id
						// 23 in onAction does the same.
						ThemeManagerScreen.setCategory((byte) 0, GameConstants.gameMenuIds[selectedIndex]);
						game.setState((byte) 8);
						break;
					case 2 :
						setState(S_ITEM_SELECTED);
						break;
				}
				break;
			case S_SUCCESS :
				switch (e.getKeyCode()) {
					case 1 :
					case 7 :
					case 15 :
					case 2 :
						setState(S_ITEM_SELECTED);
						break;
				}
				break;
			case S_CONFIRM :
				switch (e.getKeyCode()) {
					case 1 :
					case 7 :
					case 15 :
						int freeBytes;
						try {
							freeBytes = GameDataManager.getInstance().freeSpace();

							// Goes to the out-of-memory notice unless the free store space is
							// larger than the selected skin's size. Otherwise it sends the
							// download request with the size text as subtitle.
							if (freeBytes <= skinSizes[itemList.getSelectedIndex()]) {
								setState(S_MAXMEMORY);
							} else {
								subtitle = sizeText;
								handleAction((byte) 16);
							}
						} catch (RecordStoreFullException ex) {
							ex.printStackTrace();
							setState(S_MAXMEMORY);
						} catch (RecordStoreException ex) {
							ex.printStackTrace();
							showMessage(false, errorTexts[6], errorTexts[0]);
						}
						break;
					case 2 :
						setState(S_ITEM_SELECTED);
						break;
				}
				break;
			case S_ITEMS :
				switch (e.getKeyCode()) {
					case 1 :
					case 7 :
					case 15 :
						// The list still holds game names here, so the selected index picks the
						// game whose skins are wanted.
						selectedName = gameNames[itemList.getSelectedIndex()];
						// The cached skin list is cleared whenever the game or the list position
						// differs from the last load, and setState then requests a fresh one. The
						// last values are stored only after setState, so this comparison uses the
						// earlier pair.
						if (lastPosition != itemList.getSelectedIndex() || lastSelectedIndex != selectedIndex) {
							skinNames = null;
						}
						setState(S_ITEM_SELECTED);
						lastSelectedIndex = selectedIndex;
						lastPosition = itemList.getSelectedIndex();
						break;
					case 2 :
						setState(S_GAME_SELECTED);
						break;
					case 5 :
					case 6 :
					case 14 :
					// These codes are ignored here, and all other codes go to list navigation.
					case 16 :
						break;
					default :
						itemList.handleKey(e);
				}
				break;
			case S_PREVIEW :
				switch (e.getKeyCode()) {
					case 1 :
					case 7 :
					case 15 :
						setState(S_CONFIRM);
						previewPanel = null;
						break;
					case 2 :
						setState(S_ITEM_SELECTED);
						previewPanel = null;
						break;
					default :
						try {
							previewPanel.handleKey(e);
						} catch (Exception ex) {
							ex.getMessage();
						}
				}
				break;
			case S_ITEM_SELECTED :
				switch (e.getKeyCode()) {
					case 1 :
						openMenu((byte) 1, GameConstants.downloadItemPopup);
						break;
					case 7 :
					case 15 :
						// Preview needs a loaded skin list, because S_PREVIEW reads the skin
						// arrays at the selected index.
						if (skinNames != null) {
							setState(S_PREVIEW);
						}
						break;
					case 2 :
						setState(S_ITEMS);
						break;
					default :
						// list navigation
						itemList.handleKey(e);
						break;
				}
				break;
			case S_GAME_SELECTED :
				switch (e.getKeyCode()) {
					case 1 :
					case 7 :
					case 15 :
						// This local variable shadows the field. The field changes only when a
						// real game is chosen, not the last menu entry.
						int selectedIndex = gameMenu.getSelectedIndex();
						// The last game-menu entry is an explanation page rather than a game, so
						// it shows a message and stays on the menu.
						if (selectedIndex == GameConstants.gameMenuNames.length - 1) {
							showMessage(
									false,
									"  游戏皮肤包括游戏界面的边框以及游戏池中的元素，如水果元素或动物元素；游戏场景是指游戏元素的排列形状；皮肤和场景是成套下载的；但是下载后可以分开管理，皮肤场景可以交叉使用自由组合让您体验不同的游戏过程；",
									"场景说明");
							return;
						}
						this.selectedIndex = selectedIndex;
						setState(S_ITEMS);
						break;
					case 2 :
						game.setState((byte) 1);
						break;
					default :
						if (gameMenu != null) {
							gameMenu.handleKey(e);
						}
						break;
				}
		}
	}

	/**
	 * Sends a request to the server.
	 */
	private void handleAction(byte action) {
		// Each action queues its request and shows a waiting list with the matching status text,
		// then starts the transfer. An IOException ends the request with the network error message.
		try {
			switch (action) {
				case 8 :
					// request the game list
					GameDownloader.sendGameListRequest();
					// Replies arrive later in onMessage with the same command number, 8, 9 or 16,
					// as the action.
					setItems(waitingMessages[0], 2);
					break;
				case 9 :
					// request the skin list of the selected game
					GameDownloader.sendSkinListRequest(screenWidth, screenHeight,
							GameConstants.gameMenuIds[selectedIndex], resourceIds[itemList.getSelectedIndex()],
							currentPage, pageSize);
					setItems(waitingMessages[1], 2);
					break;
				case 16 :
					// download the selected skin
					GameDownloader.sendSkinDownload(skinIds[itemList.getSelectedIndex()], screenWidth, screenHeight);
					setItems(waitingMessages[2], 2);
					break;

				default :
					break;
			}
			// Every action, even an unknown one, submits the queued request with this screen as
			// listener for the reply and progress calls.
			GameDownloader.submit("http://203.0.113.10:8080/gameserver/receive", (byte) 1,
					this, (byte) 1);
		} catch (IOException ex) {
			showMessage(true, errorTexts[4], errorTexts[0]);
			return;
		}
	}

	/*
	 * Draw the game skin panel
	 */
	public final void paintContent(Graphics g) {
		drawFrame(g, panelX, panelY, panelWidth, panelHeight);
		switch (state) {
			case S_ITEMS :
				drawTitle(g);
				drawTitle(g, "免费下载");
				drawDivider(g, fontHeight + 2);
				if (itemList != null) {
					itemList.paint(g);
				}
				drawIcon(g, (byte) 0, 0, footerY);
				drawIcon(g, (byte) 1, closeX, closeY);
				break;
			case S_ITEM_SELECTED :
				drawTitle(g, selectedName);
				drawTitle(g);
				drawDivider(g, 2 + fontHeight);
				if (itemList != null) {
					itemList.paint(g);
				}
				drawIcon(g, (byte) 2, 0, footerY);
				drawIcon(g, (byte) 1, closeX, closeY);
				break;
			case S_PREVIEW :
				// The preview shows the skin name, the decoded image at the left and the scrolling
				// description to its right, clipped to the panel.
				int viewWidth = panelWidth - 6 - 1;
				g.setClip(panelX + 6 + 1, panelY, viewWidth, panelHeight);
				g.setColor(GameConstants.colorPalette[1]);
				drawText(skinNames[itemList.getSelectedIndex()], screenWidth >> 1, panelY + 2, Graphics.TOP | Graphics.HCENTER);
				drawDivider(g, 2 + fontHeight);
				drawImage(previewImage, panelX + 6 + 1, panelY + 2 + fontHeight + 3 + 3, Graphics.LEFT | Graphics.TOP);
				if (previewPanel != null) {
					previewPanel.paint(g);
				}

				drawTileOn(ImageCache.loadImage(ImageCache.MENU_COMMAND), 0, footerY, 20, 3, 4, 1, g);

				drawIcon(g, (byte) 1, closeX, closeY);
				break;
			case S_CONFIRM :
				// render title
				drawTitle(g, title);
				// render the text information
				drawText(g, statusTexts[5] + skinNames[itemList.getSelectedIndex()]);
				drawIcon(g, (byte) 0, 0, footerY);
				drawIcon(g, (byte) 1, closeX, closeY);
				break;
			case S_MAXMEMORY :
				// render title
				drawTitle(g, title);
				// render the text information
				drawText(g, statusTexts[4]);
				drawIcon(g, (byte) 0, 0, footerY);
				drawIcon(g, (byte) 1, closeX, closeY);
				break;
			case S_SUCCESS :
				// render title
				drawTitle(g, title);
				// render the text information
				drawText(g, statusTexts[3]);
				drawIcon(g, (byte) 0, 0, footerY);
				drawIcon(g, (byte) 1, closeX, closeY);
				break;
			case S_GAME_SELECTED :
				drawFrame(g, panelX, panelY, panelWidth, panelHeight);
				if (gameMenu != null) {
					gameMenu.paint(g);
				}
				drawTitle(g, "游戏选择");
				drawIcon(g, toIconType((short) 100), 0, ServerScreen.footerY);
				drawIcon(g, toIconType((short) 101), ServerScreen.closeX, ServerScreen.closeY);
				break;
		}
	}

	private void drawTitle(Graphics g) {
		// Centres the game name in the frame. For example, panelWidth 176 and text width 76 give x =
		// panelX + 50.
		int x = panelX + (panelWidth - activeFont.stringWidth(GameConstants.gameSkinSceneNames[GameConstants.gameMenuIds[selectedIndex]])) / 2;
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		drawText(GameConstants.gameSkinSceneNames[GameConstants.gameMenuIds[selectedIndex]], x, panelY + 2, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Assigns the state first and then prepares it: a fresh game menu, a list request or cached
	 * list, or a decoded preview. States not listed need no setup.
	 */
	private void setState(byte value) {
		this.state = value;
		switch (state) {
			case S_GAME_SELECTED :
				gameMenu = new ItemList(GameConstants.gameMenuNames, panelX + (3 << 1) + 1, panelY + 4 + 3, panelWidth - 8, panelHeight + cornerHeight
						- 4 - 4 - 3);
				break;
			case S_ITEMS :
				// The game list is requested once, and later visits reuse gameNames until
				// releaseData clears them.
				if (gameNames == null) {
					this.subtitle = null;
					handleAction((byte) 8);
				} else {
					itemList.setItems(gameNames);
				}
				break;
			case S_ITEM_SELECTED :
				if (skinNames == null) {
					// 向服务器请求皮肤列表
					this.subtitle = null;
					handleAction((byte) 9);
				} else {
					itemList.setItems(skinNames);
				}
				break;
			case S_PREVIEW :
				int index = itemList.getSelectedIndex();
				try {
					// The image bytes from the skin list are decoded each time the preview opens.
					previewImage = Image.createImage(skinImages[index], 0, skinImages[index].length);
				} catch (RuntimeException ex) {
					// An image that does not decode is reported instead, over the skin list.
					this.state = S_ITEM_SELECTED;
					showMessage(false, errorTexts[3], errorTexts[0]);
					break;
				}
				// The text panel starts 3 pixels to the right of the image. For example, a
				// panelWidth of 176 and an image 60 wide leave 176 - 8 - 3 - 60 = 105 pixels of
				// text width.
				previewPanel = new ScrollableText(panelX + (3 << 1) + 1 + 3 + previewImage.getWidth(), panelY + 3 + fontHeight
						+ 3 + 3, panelWidth - 8 - 3 - previewImage.getWidth(), panelHeight + cornerHeight / 2 - 4
						- 3, activeFont);
				previewPanel.setText(skinClews[index]);
				previewPanel.setColors(GameConstants.colorPalette[5], GameConstants.colorPalette[1]);
				break;
		}
	}

	public final void unload() {
	}

	public final void update() {
	}

	/**
	 * Ids 21 and 22 open the preview or the confirmation only once a skin list has loaded. Id 23
	 * leaves for the theme manager like the memory notice.
	 */
	public final void onAction(byte id) {
		switch (id) {
			case 21 :
				if (skinNames != null) {
					setState(S_PREVIEW);
				}
				break;
			case 22 :
				if (skinNames != null) {
					setState(S_CONFIRM);
				}
				break;
			case 23 :
				ThemeManagerScreen.setCategory((byte) 0, GameConstants.gameMenuIds[selectedIndex]);
				game.setState((byte) 8);
				break;

			default :
				break;
		}
	}

	/**
	 * A reply that arrives after the user has moved to another state is dropped without parsing. A
	 * download reply also needs the waiting list still on screen.
	 */
	public final void onMessage(short cmd, byte[] data) {
		try {
			switch (cmd) {
				case 8 :
					if (state == S_ITEMS) {
						parseGameList(data);
						hideItems();
					}
					break;
				case 9 :
					if (state == S_ITEM_SELECTED) {
						parseResourceList(data);
						hideItems();
					}
					break;
				case 16 :
					if (state == S_CONFIRM && isItemsShown()) {
						parseDownload(data);
						hideItems();
					}
					break;
			}
		} catch (IOException ex) {
			// parsing failed; the error message has already been shown
		}
	}

	/**
	 * 解析获取的游戏列表
	 * 
	 * @param data
	 * @throws IOException
	 */
	private void parseGameList(byte[] data) throws IOException {
		DataReader reader = new DataReader(data);
		int serverState;
		try {
			serverState = reader.readInt();
			// Code 100 carries data, while 101 and 102 show error texts 1 and 2. Any other code is
			// ignored without a change of state.
			switch (serverState) {
				case 100 :
					// A count of zero gives an empty list. A negative count leaves the previous
					// arrays in place.
					byte num = reader.readByte();
					if (num >= 0) {
						resourceIds = new int[num];
						gameNames = new String[num];
						for (int i = 0; i < num; i++) {
							resourceIds[i] = reader.readInt();
							gameNames[i] = reader.readUTF();
						}
					}
					// Now that gameNames is set, this call fills the list rather than sending
					// another request.
					setState(S_ITEMS);
					break;
				case 101 :
					showMessage(true, errorTexts[1], errorTexts[0]);
					break;
				case 102 :
					showMessage(true, errorTexts[2], errorTexts[0]);
					break;
			}
		} catch (IOException ex) {
			showMessage(false, errorTexts[3], errorTexts[0]);
			throw ex;
		} finally {
			reader.close();
		}

	}

	/*
	 * Parse response for retrieving products list.
	 */
	private void parseResourceList(byte[] data) throws IOException {
		DataReader reader = new DataReader(data);
		int serverState;
		try {
			serverState = reader.readInt();
			switch (serverState) {
				case 100 :
					currentPage = reader.readInt();
					totalPage = reader.readInt();
					// The count is checked against the reply size before any arrays are made. In a
					// 50-byte reply, a count of 200 fails with an IOException.
					int num = readLength(reader, data.length);
					if (num > 0) {
						skinIds = new int[num];
						skinNames = new String[num];
						skinSizes = new int[num];
						skinImages = new byte[num][];
						skinClews = new String[num];
						for (int i = 0; i < num; i++) {
							// 数据长度+产品id+大小+名称+主图长度+主图+描述
							int length = reader.readInt();
							skinIds[i] = reader.readInt();
							skinSizes[i] = reader.readInt();
							skinNames[i] = reader.readUTF();
							int imgLength = readLength(reader, data.length);
							skinImages[i] = new byte[imgLength];
							reader.readFully(skinImages[i]);
							skinClews[i] = reader.readUTF();
						}
					}
					// update the items
					itemList.setItems(skinNames);
					break;
				case 101 :
					showMessage(true, errorTexts[1], errorTexts[0]);
					break;
				case 102 :
					showMessage(true, errorTexts[2], errorTexts[0]);
					break;
			}
		} catch (IOException ex) {
			showMessage(false, errorTexts[3], errorTexts[0]);
			throw ex;
		} finally {
			reader.close();
		}
	}

	/**
	 * Going back from the waiting list hides it and steps back one state, as stepBack shows.
	 */
	public final void handleItemEvent(KeyEvent e) {
		switch (e.getKeyCode()) {
			case 2 :
				// take same action as the keyDown action
				hideItems();
				stepBack();
				break;
		}
	}

	public final void onDialogEvent(KeyEvent e) {
		// customize the dialog actions
		switch (e.getKeyCode()) {
			case 1 :
			case 2 :
				// take same action as the keyDown action
				dismissMessage();
				stepBack();
				break;
			default :
				super.onDialogEvent(e);
		}
	}

	/**
	 * Steps back one level: from the game list it leaves the screen for game state 1, from the
	 * skin list it returns to the games, and from the confirmation it returns to the skins. Other
	 * states are left unchanged.
	 */
	private void stepBack() {
		switch (state) {
			case S_ITEMS :
				GameMain.getInstance().setState((byte) 1);
				break;
			case S_ITEM_SELECTED :
				setState(S_ITEMS);
				break;
			case S_CONFIRM :
				setState(S_ITEM_SELECTED);
				break;
		}
	}

	/*
	 * Finish downloading data
	 */
	private void parseDownload(byte[] data) throws IOException {
		DataReader reader = new DataReader(data);
		int serverState;
		try {
			serverState = reader.readInt();
			switch (serverState) {
				case 100 :
					// The download reply is read in this order: game id, resource id, skin name,
					// image length and bytes, map name, then map length and bytes. Both lengths
					// are bounded by readLength.
					byte gameId = reader.readByte();
					int resourceId = reader.readInt();
					String resourceName = reader.readUTF();
					byte[] image = new byte[readLength(reader, data.length)];
					reader.readFully(image);
					String presetName = reader.readUTF();
					byte[] modelData = new byte[readLength(reader, data.length)];
					reader.readFully(modelData);
					// 保存地图和皮肤
					boolean success = true;
					try {
						// The map is saved before the skin. If either save throws, the screen
						// stays on the confirmation and shows error text 6.
						GameDataManager.getInstance().addMap(gameId, resourceId, presetName, modelData);
						GameDataManager.getInstance().addSkin(gameId, resourceId, resourceName, image);
					} catch (Exception ex) {
						success = false;
						showMessage(false, errorTexts[6], errorTexts[0]);
					}
					if (success) {
						setState(S_SUCCESS);
					}
					break;
				case 101 :
					showMessage(true, errorTexts[1], errorTexts[0]);
					break;
				case 102 :
					showMessage(true, errorTexts[2], errorTexts[0]);
					break;
			}
		} catch (IOException ex) {
			showMessage(false, errorTexts[3], errorTexts[0]);
			throw ex;
		} finally {
			reader.close();
		}
	}

	/*
	 * Read a count or length that must fit in the received data.
	 */
	private static int readLength(DataReader reader, int limit) throws IOException {
		// Rejects negatives and any value larger than the whole reply, because no count or byte
		// length can be longer than the data that holds it.
		int length = reader.readInt();
		if (length < 0 || length > limit) {
			throw new IOException("invalid length: " + length);
		}
		return length;
	}

	public final void onProgress(long current, long total) {
		// Progress updates the subtitle only while a download runs from the confirmation. With a
		// known total, 512 of 2048 shows "25 %". With a total of 0, 3500 bytes shows "3K", using
		// integer division.
		if (this.state == S_CONFIRM) {
			if (total == 0) {
				this.subtitle = (current / 1000) + "K";
			} else {
				this.subtitle = current * 100 / total + " %";
			}
		}
	}

	/**
	 * Drops the loaded lists, image and texts so that a later visit must load them again.
	 */
	public final void releaseData() {
		resourceIds = null;
		gameNames = null;
		skinIds = null;
		skinSizes = null;
		skinImages = null;
		skinClews = null;
		skinNames = null;
		itemList = null;
		statusTexts = null;
		previewImage = null;
		sizeText = null;
		title = null;
	}

}
