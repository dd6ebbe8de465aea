/*
 * Singleton controller that runs the game's screens as a state machine. setState releases the
 * outgoing screen for some states, records prevState, then builds or reuses the incoming screen
 * and makes it the current view. Key input, painting and server data are routed by state: state 2
 * goes to the game session's own screen, and most other states go to view. Menu dialogs are pushed
 * on screenStack through showMenu, and handleSelect either pops them on back or acts on the chosen
 * value. run checks for a finished game in state 2 and completes a menu save in state 5 once
 * saveStarted and saveFinished are both set.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;

public final class GameMain extends BaseScreen implements Runnable
{
	private Logger logger;
	/**
	 * Open MenuDialogs in order; the last element is the dialog on screen, and back navigation
	 * removes it.
	 */
	private ObjectList screenStack;
	private byte state;
	/**
	 * Last state different from the current one, kept so restoreState and cameFromMenu can look
	 * back one screen.
	 */
	public byte prevState;
	private LoadingScreen loadingScreen;
	private OptionsScreen optionsScreen;
	private PersonalSpaceView personalSpaceView;
	private DownMapScreen downMapScreen;
	private MenuDialog dialog;
	private GameOverView gameOverView;
	private NoticeScreen noticeScreen;
	private ThemeManagerScreen themeManagerScreen;
	private GameSession game;
	private byte gameId;
	private static GameMain instance;
	/**
	 * Screen that receives input, paint and server data in every state except 2.
	 */
	public ServerScreen view;
	private byte resultCode;
	private LoginScreen loginScreen;
	private ResultScreen resultScreen;
	private boolean saveFinished;
	private boolean saveStarted;

	private GameMain()
	{
		this.logger = Logger.forTag("GameView");
		this.screenStack = new ObjectList(5, 5);
		// -1 matches no case in setState's release switch, so the first setState(0) only builds
		// the loading screen and sets prevState to -1.
		this.state = -1;
		setState((byte) 0);
	}

	public static GameMain getInstance()
	{
		if (instance == null)
			instance = new GameMain();

		return instance;
	}

	public final void handleInput(KeyEvent input)
	{
		byte code;
		// Code 20 toggles vibration and gives a 1000 ms vibration when it turns on; code 21
		// toggles sound. Both are handled before any state routing.
		if ((code = input.getKeyCode()) == 20)
		{
			GameSettings.getInstance().saveVibrate(!GameSettings.getInstance().getVibrate());
			if (GameSettings.getInstance().getVibrate())
				GameCanvas.getInstance().vibrate(1000);
		}
		else if (input.getKeyCode() == 21)
		{
			GameSettings.getInstance().toggleSound();
			GameCanvas.getInstance().repaint();
		}
		else switch (this.state)
		{
			// An idle session ignores input; otherwise the game screen takes the event. The key 1
			// and key 2 handling below runs only when that handleEvent call throws.
			case 2:
				try
				{
					if (this.game.isIdle())
						break;
					this.game.getScreen().handleEvent(input);
				}
				catch (Exception ex)
				{
					switch (code = input.getKeyCode())
					{
					case 1:
						if (this.game.isPaused())
							this.game.unpause();
						else
							this.game.pause();
						break;
					case 2:
						// Both menus are pushed, so back from the setup menu returns to the mode
						// menu; showMenu also moves to state 5.
						onCommand((short) 10001, null);
						onCommand((short) 10002, null);
						view.setItems(new String[] {"保存游戏信息..."}, 3);
						new WorkerThread(this).start();
						break;
					}
				}
				break;
			case 0:
			case 1:
			case 5:
			case 6:
			case 7:
			case 8:
			case 10:
			case 11:
			case 12:
			case 99:
				try
				{
					if (this.view != null)
						this.view.handleEvent(input);
				}
				catch (Exception ex)
				{
					break;
				}
				break;
		}
		// code holds the key code read in the first test, so these four codes force a repaint
		// whichever branch handled them.
		if (code == 2 || code == 15 || code == 1 || code == 7)
			GameCanvas.getInstance().repaint();
	}

	/**
	 * Builds and shows the menu for a command id: 10001 and 10002 setup menus, 10003 skins, 10004
	 * level groups, 10005 the numbered levels of the ItemDef passed as arg. Other ids do nothing.
	 */
	public final void onCommand(short command, Object arg)
	{
		switch (command)
		{
		case 10001:
		case 10002:
			showSetupMenu(command);
			break;
		case 10003:
			showSkinMenu();
			break;
		case 10004:
		{
			ItemDef[] levels;
			short[] values = new short[(levels = this.game.getLevels()).length];
			String[] labels = new String[levels.length];
			for (int i = 0; i < levels.length; i++)
			{
				// Values are 0-based indices into getLevels, which handleSelect uses to look the
				// group up again.
				values[i] = (short) i;
				labels[i] = levels[i].getLabel();
			}
			this.showMenu((short) 10004, (byte) 5, values, labels, "大关卡选择", (short) 100, (short) 101);
			break;
		}
		case 10005:
		{
			ItemDef level = (ItemDef) arg;
			int count;
			// Values are 1-based level numbers, so with 3 unlocked levels the menu offers 1, 2 and
			// 3, labelled with those numbers.
			short[] values = new short[count = level.getUnlockedCount()];
			String[] labels = new String[count];
			for (int i = 0; i < count; i++)
			{
				values[i] = (short) (i + 1);
				labels[i] = new StringBuffer().append("第").append(values[i]).append("关").toString();
			}
			this.showMenu((short) 10005, (byte) 6, values, labels, "小关卡选择", (short) 100, (short) 101);
			break;
		}
		}
	}

	/**
	 * Lists every skin of the session; each value is the skin's index in getSkins and each label
	 * its name.
	 */
	private void showSkinMenu()
	{
		SpriteSet[] skins;
		short[] values = new short[(skins = this.game.getSkins()).length];
		String[] labels = new String[skins.length];
		for (int i = 0; i < skins.length; i++)
		{
			values[i] = (short)i;
			labels[i] = skins[i].getName();
		}
		showMenu((short) 10003, (byte) 4, values, labels, "皮肤选择", (short) 100, (short) 101);
	}

	/**
	 * 10001 always offers modeItems. 10002 picks one of four id lists based on whether the mode is
	 * 0 or 2 and whether a save exists. Each id is used as an index into menuLabels.
	 */
	private void showSetupMenu(short command)
	{
		short[] values = null;
		int menuType = 0;
		switch (command)
		{
			case 10001:
				values = GameConstants.modeItems;
				menuType = 2;
				break;
			case 10002:
				if (this.game.getMode() == 0 || this.game.getMode() == 2)
					values = this.game.hasSave() ? GameConstants.setupItemsWithSave : GameConstants.setupItems;
				else
					values = this.game.hasSave() ? GameConstants.competeSetupItemsWithSave : GameConstants.competeSetupItems;
				menuType = 3;
				break;
		}
		String[] labels;
		// values stays null only for a command other than 10001 or 10002, and then showMenu
		// receives null arrays.
		if (values != null)
		{
			labels = new String[values.length];
			for (int i = 0; i < values.length; i++)
			{
				labels[i] = GameConstants.menuLabels[values[i]];
			}
		}
		else
			labels = null;
		
		showMenu(command, (byte) menuType, values, labels, null, (short) 100, (short) 101);
	}

	/**
	 * Each call pushes a new dialog, so callers that replace a menu first remove the top entry, as
	 * backToSkinMenu and backToSetupMenu do. The dialog always receives the key values 100 and
	 * 101.
	 */
	private void showMenu(short command, byte menuType, short[] values, String[] labels, String title, short leftKey, short rightKey)
	{
		MenuDialog menu = new MenuDialog(this, menuType, command, values, labels, title, this.gameId, (short) 100, (short) 101);
		this.dialog = menu;
		this.screenStack.add(menu);
		// State 5 is not re-entered, so prevState keeps the screen that was showing before the
		// first menu.
		if (this.state != 5)
			this.setState((byte) 5);
		this.setView(this.dialog);
	}

	/**
	 * Runs in two phases: it releases the screen of the outgoing state (0, 11, 12 or 99), then
	 * updates prevState and builds or reuses the screen for the new state. Every call ends with a
	 * repaint.
	 */
	public final void setState(byte state)
	{
		switch(this.state)
		{
			case 0:
				if (this.loadingScreen != null)
				{
					this.loadingScreen.unload();
					this.loadingScreen = null;
				}
				break;
			case 11:
			{
				// Unlike the other cases there is no null check, so loginScreen must exist when
				// leaving state 11; entering 11 creates it.
				this.loginScreen.unload();
				this.loginScreen = null;
				break;
			}
			case 12:
				if (this.resultScreen != null)
				{
					this.resultScreen.unload();
					this.resultScreen = null;
				}
				break;
			case 99:
			{
				if (this.noticeScreen != null)
				{
					this.noticeScreen.unload();
					this.noticeScreen = null;
				}
				break;
			}
			default:
		}
		// Re-entering the current state keeps prevState, e.g. 1 to 5 to 5 leaves prevState at 1.
		this.prevState = (state != this.state) ? this.state : this.prevState;
		this.state = state;
		switch(this.state)
		{
			case 0:
				if (this.loadingScreen == null)
				{
					this.loadingScreen = new LoadingScreen(this);
				}
				this.setView(this.loadingScreen);
				break;
			case 1:
				// Entering the options screen releases the map download screen and the session's
				// game data.
				if (this.downMapScreen != null)
				{
					this.downMapScreen.releaseData();
					this.downMapScreen = null;
				}
				if (this.game != null)
				{
					this.game.release();
				}
				if (this.optionsScreen == null)
				{
					this.optionsScreen = new OptionsScreen(this);
				}
				this.setView(this.optionsScreen);
				break;
			// State 2 sets no view; the dialog is unloaded and the stack emptied so that play
			// starts with no menu left over.
			case 2:
				{
					if (this.dialog != null)
					{
						this.dialog.unload();
						this.dialog = null;
					}
					this.screenStack.clear();
					break;
				}
			case 5:
				if (this.dialog != null)
				{
					this.setView(this.dialog);
				}
				break;
			case 6:
			{
				// Each entry builds a new game-over view from the current session.
				gameOverView = null;
				if (this.gameOverView == null)
				{
					this.gameOverView = new GameOverView(this, this.game);
				}
				this.setView(this.gameOverView);
				break;
			}
			case 7:
				if (this.personalSpaceView == null)
				{
					this.personalSpaceView = new PersonalSpaceView(this);
				}
				this.setView(this.personalSpaceView);
				break;
			case 8:
				if (this.themeManagerScreen == null)
				{
					this.themeManagerScreen = new ThemeManagerScreen(this);
				}
				this.setView(this.themeManagerScreen);
				break;
			case 10:
				if (this.downMapScreen == null)
				{
					this.downMapScreen = new DownMapScreen(this);
				}
				this.setView(this.downMapScreen);
				break;
			case 11:
				if (this.loginScreen == null)
				{
					this.loginScreen = new LoginScreen(this);
				}
				this.setView(this.loginScreen);
				break;
			case 12:
				// A new result screen is built on every entry, and leaving state 12 unloads it.
				this.resultScreen = new ResultScreen(this.game, this);
				this.setView(this.resultScreen);
				break;
			case 99:
			{
				if (this.noticeScreen == null)
				{
					this.noticeScreen = new NoticeScreen(this);
				}
				this.setView(this.noticeScreen);
				break;
			}
			default:
		}
		GameCanvas.getInstance().repaint();
	}

	/**
	 * view must be non-null, since refresh is called on it at once.
	 */
	private void setView(ServerScreen view)
	{
		this.view = view;
		this.view.refresh();
	}

	/**
	 * Acts on a choice in the top dialog, keyed by that dialog's screen id. 101 is back: it pops
	 * the stack and shows the dialog below, or goes to the options screen (state 1) when only one
	 * dialog is left. 100 is replayed as key code 7.
	 */
	public final void handleSelect(short selection)
	{
		short command = this.dialog.getScreenId();

		if (selection == 101)
		{
			// Leaving the skin menu by back resets the session's counters.
			if (command == 10003)
				this.game.resetCounters();
			if (this.screenStack.size() > 1)
			{
				this.screenStack.removeAt(this.screenStack.size() - 1);
				this.dialog = (MenuDialog) this.screenStack.get(this.screenStack.size() - 1);
				this.setView(this.dialog);
			}
			else
				this.setState((byte) 1);
		}
		else if (selection == 100)
		{
			// Key code 7 also triggers the repaint at the end of handleInput.
			handleInput(new KeyEvent((byte) 7, 0L));
		}
		else switch (command)
		{
			case 10001:
			case 10002:
			{
				switch (selection)
				{
					case 0:
					case 1:
					case 2:
						// Modes 0 to 2 are stored, then the setup menu for that mode is pushed on
						// top.
						this.game.setMode(selection);
						this.onCommand((short) 10002, null);
						break;
					case 3:
						this.game.advanceTollGate();
						this.onCommand((short) 10003, null);
						break;
					case 4:
					{
						try
						{
							this.game.resume();
						}
						catch (Exception ex)
						{
						}
						break;
					}
					case 6:
						try
						{
							// The rank page URL is made of two fixed parts with the account number
							// and team between them, and is opened through platformRequest.
							openUrl(new StringBuffer().append(GameConstants.userRankUrls[0]).append(ServerScreen.account.getGgNumber()).append(GameConstants.userRankUrls[1]).append(ServerScreen.account.getTeam()).toString());
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
						break;
					case 7:
					{
						String text = null;
						// Game ids 0, 1, 2 and 3 map to help entries 2, 3, 1 and 0; an unknown id
						// shows a null text.
						switch (this.game.getGameId())
						{
							case 0:
								text = GameConstants.helpTexts[2];
								break;
							case 1:
								text = GameConstants.helpTexts[3];
								break;
							case 2:
								text = GameConstants.helpTexts[1];
								break;
							case 3:
								text = GameConstants.helpTexts[0];
								break;
						}
						this.view.showMessage(false, text, null);
						break;
					}
					case 8:
						this.setState((byte) 1);
						break;
					case 9:
						if (this.view != null)
						{
							// Each of the four game ids has its own mode description, shown with a
							// title; any other id shows null.
							String text;
							switch (this.game.getGameId())
							{
								case 0:
									text = "闯关模式：关数高，速度快，完成每关过关数即可过关。\n竞技模式：时间限制10分钟，需尽可能得更多的分数，方块有高度，下落速度随时间增快,只有竞技模式的积分可以上传并参与排行夺大奖。\n休闲模式：没有时间限制，可随心获得更多分数，方块下落速度随时间增快。\n#键:开关声音，*键：开关震动。";
									break;
								case 1:
									text = "闯关模式：过关时间内完成过关分数即可过关,每关有2次提示机会。\n竞技模式：随着时间增加，花色变化，时间限制10分钟，共5次提示。\n休闲模式：没有过关时间限制，没有障碍石块，共8次提示。\n3键：提示，#键:开关声音。";
									break;
								case 2:
									text = "闯关模式：每消一对增加过关时间，过关时间内消掉所有图案即完成本关任务，每关2次提示3次重排。\n竞技模式：时间限制10分钟，共5次提示6次重排，尽可能得更多的分数,只有竞技模式的积分可以上传并参与排行夺大奖。\n休闲模式：没有过关时间限制，共8次提示10次重排。\n1键：重排 ，3键：提示，#键:开关声音。";
									break;
								case 3:
									text = "闯关模式：随时间下压未触到“警戒线”前，消掉所有泡泡即完成任务。\n竞技模式：时间限制10分钟，尽可能得更多的分数,只有竞技模式的积分可以上传并参与排行夺大奖。\n休闲模式：无时间限制，消掉所有泡泡。\n#键:开关声音，*键:开关震动。";
									break;
								default:
									text = null;
									break;
							}
							this.view.showMessage(false, text, "模式说明");
						}
						break;
					case 10:
						this.setState((byte) 12);
						break;
				}
				break;
			}
			case 10003:
			{
				SpriteSet[] skins = this.game.getSkins();
				// Values are skin indices. In mode 0 the skin is stored as saved and the level
				// group menu follows; other modes apply the skin and restart at once.
				if (selection < skins.length)
				{
					if (this.game.getMode() != 0)
					{
						this.game.setSkinId(skins[selection].getId());
						this.resetGame();
					}
					else
					{
						this.game.setSavedSkinId(skins[selection].getId());
						this.onCommand((short) 10004, null);
					}
				}
				else if (selection == 100)
				{
					this.view.openMenu((byte) 1, GameConstants.skinMenuPopup);
				}
				break;
			}
			case 10004:
			{
				ItemDef level = this.game.getLevels()[selection];
				if (selection < this.game.getLevels().length)
				{
					// The group's id is saved as the map, and its unlocked levels are offered
					// next.
					this.game.setSavedMapId(level.getId());
					this.onCommand((short) 10005, level);
				}
				break;
			}
			// The 1-based level number from the 10005 menu is passed straight to setSavedLevel.
			case 10005:
			{
				this.game.setSavedLevel(selection);
				this.resetGame();
				break;
			}
		}
	}

	/**
	 * gameId is stored before the lookup, so if getGame throws, game keeps its previous value.
	 * The stack is emptied so the setup menu becomes the only dialog.
	 */
	public final void startGame(byte gameId)
	{
		try
		{
			this.gameId = gameId;
			this.game = GameSettings.getInstance().getGame(gameId);
		}
		catch (Exception ex)
		{
		}
		this.setState((byte) 5);
		if (this.screenStack.size() > 0)
		{
			this.screenStack.clear();
		}
		this.onCommand((short) 10001, null);
	}

	/**
	 * Exceptions from restart are caught, so a failed restart leaves the current state and view
	 * unchanged.
	 */
	private void resetGame()
	{
		try
		{
			this.game.restart();
		}
		catch (Exception ex)
		{
		}
	}

	public final void restoreState()
	{
		this.setState(this.prevState);
	}

	/**
	 * True when the last different state was the menu state 5.
	 */
	public final boolean cameFromMenu()
	{
		if (this.prevState == 5)
		{
			return true;
		}
		return false;
	}

	/**
	 * Called repeatedly; in state 2 it advances the session and, on a qualifying end, records the
	 * result, saves and moves to the game-over state.
	 */
	public final void run()
	{
		switch (this.state)
		{
			case 2:
			{
				this.game.updateScreen();
				if (this.game.isFinished())
				{
					// Result codes are 2 for a win with the level complete, 0 for a win
					// otherwise, 1 for a loss and 3 for a round that is over.
					if (this.game.isWon())
					{
						if (this.game.isLevelComplete())
						{
							this.resultCode = 2;
						}
						else
						{
							this.resultCode = 0;
						}
					}
					else if (this.game.isLost())
					{
						this.resultCode = 1;
					}
					else if (this.game.isRoundOver())
					{
						this.resultCode = 3;
					}
					this.game.onGameOver();
					// Only these three outcomes save progress and move to state 6. Any other finished
					// game stays in state 2.
					if (this.game.isWon() || this.game.isLost() || this.game.isRoundOver())
					{
						ServerScreen.account.unpause();
						this.saveProgress();
						this.setState((byte) 6);
					}
				}
				break;
			}
			case 5:
				// Finishes a save started from in-game key 2: both flags are cleared, the saving
				// message is hidden and the top setup menu is dropped.
				if (this.saveStarted && this.saveFinished)
				{
					this.saveFinished = false;
					this.saveStarted = false;
					this.view.hideItems();
					this.dialog = null;
					this.view = null;
					// Removing the old setup menu and pushing a new one rebuilds its items, whose
					// list depends on whether a save now exists.
					this.screenStack.removeAt(this.screenStack.size() - 1);
					this.onCommand((short) 10002, null);
				}
				break;
		}
	}

	/**
	 * Adds the session's count and total to the account's score and time, then saves the account.
	 */
	private void saveProgress()
	{
		ServerScreen.account.addScore(this.game.getSaveState().count);
		ServerScreen.account.addTime(this.game.getSaveState().total);
		ServerScreen.account.save();
	}

	public final byte getResultCode()
	{
		return this.resultCode;
	}

	/**
	 * An OutOfMemoryError while painting drops to the options screen, which releases the map
	 * download screen and the game data.
	 */
	public final void render()
	{
		try
		{
			switch (this.state)
			{
				case 0:
				case 1:
				case 5:
				case 6:
				case 7:
				case 8:
				case 10:
				case 11:
				case 12:
				case 99:
					this.view.paint(this.graphics);
					break;
				case 2:
					this.game.getScreen().paint(this.getGraphics());
					break;
			}
		}
		catch (OutOfMemoryError ex)
		{
			this.setState((byte) 1);
		}
	}

	/**
	 * Server data reaches the view in the listed states; in states 2 and 12 it is ignored.
	 */
	public final void onData(byte type, byte[] data)
	{
		switch (this.state)
		{
			case 0:
			case 1:
			case 5:
			case 6:
			case 7:
			case 8:
			case 10:
			case 11:
			case 99:
				this.view.handleServerMessage(type, data);
			break;
		}
	}

	/**
	 * Replaces the top dialog with a fresh skin menu; the stack must not be empty.
	 */
	public final void backToSkinMenu()
	{
		this.screenStack.removeAt(this.screenStack.size() - 1);
		this.showSkinMenu();
	}

	/**
	 * Replaces the top dialog with a fresh setup menu for the current mode.
	 */
	public final void backToSetupMenu()
	{
		this.screenStack.removeAt(this.screenStack.size() - 1);
		this.showSetupMenu((short) 10002);
	}

	/**
	 * A new notice screen is built before the switch, so setState finds it set and does not build
	 * another.
	 */
	public final void showNotices()
	{
		this.noticeScreen = new NoticeScreen(this);
		setState((byte) 99);
	}

	/**
	 * Passes the URL to the MIDlet's platformRequest, which throws ConnectionNotFoundException
	 * when the platform cannot handle it.
	 */
	public static void openUrl(String url) throws ConnectionNotFoundException
	{
		GameCanvas.getInstance().getMidlet().platformRequest(url);
	}

	/**
	 * Static accessors give same-package code access to the save flags, the session and the save
	 * step.
	 */
	static boolean setSaveStarted(GameMain main, boolean value)
	{
		return main.saveStarted = true;
	}

	static boolean setSaveFinished(GameMain main, boolean value)
	{
		return main.saveFinished = value;
	}

	static GameSession getGame(GameMain main)
	{
		return main.game;
	}

	static void flushProgress(GameMain main)
	{
		main.saveProgress();
	}
}
