package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Loading screen, main hall (OptionsScreen), its popup pages, the menu dialogs (MenuDialog),
 * best scores (ResultScreen) and exit, driven through GameMain.handleInput / the screens'
 * handleEvent as GameCanvas.run does, against the stand-in server of stubs/.
 */
public class HallTest {
	private static final List<String> hostMessages = new ArrayList<String>();

	@BeforeClass
	public static void boot() throws Exception {
		TestHost.server();
		TestHost.start();
		org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
			public void showMessage(int level, String title, String text, Throwable t) {
				synchronized (hostMessages) {
					hostMessages.add(text);
				}
			}
		});
		assertTrue(programStarted());
	}

	/**
	 * The first paint creates GameMain; calling getInstance before that would make a second one.
	 * The loading screen's first frame opens the "voice" store, so that store tells it is done.
	 */
	private static boolean programStarted() throws Exception {
		return TestHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				String[] stores = javax.microedition.rms.RecordStore.listRecordStores();
				return stores != null && Arrays.asList(stores).contains("voice");
			}
		}, 20000);
	}

	// ---- helpers -------------------------------------------------------------------------------

	private static GameMain program() {
		return GameMain.getInstance();
	}

	private static void keys(int... codes) {
		for (int c : codes) {
			program().handleInput(new KeyEvent((byte) c, 0L));
		}
	}

	private static void keys(ServerScreen screen, int... codes) {
		for (int c : codes) {
			screen.handleEvent(new KeyEvent((byte) c, 0L));
		}
	}

	/** A fresh hall in state 1 (first column, first game, main page). */
	private static OptionsScreen hall() {
		program().setState((byte) 1);
		OptionsScreen hall = new OptionsScreen(program());
		hall.refresh();
		return hall;
	}

	/** Strings the screen draws in n paints, with the game loop held so no other paint runs. */
	private static String painted(Screen screen, int n) throws Exception {
		GameCanvas.getInstance().pause();
		Thread.sleep(100);
		final StringBuffer out = new StringBuffer();
		Graphics g = new Graphics() {
			public void setClip(int x, int y, int w, int h) {}
			public void clipRect(int x, int y, int w, int h) {}
			public void setColor(int c) {}
			public void setColor(int r, int g, int b) {}
			public void setFont(Font f) {}
			public void drawImage(Image i, int x, int y, int a) {}
			public void drawLine(int a, int b, int c, int d) {}
			public void fillRect(int x, int y, int w, int h) {}
			public void drawString(String s, int x, int y, int a) {
				out.append(s).append('|');
			}
		};
		try {
			for (int i = 0; i < n; i++) {
				screen.paint(g);
			}
		} finally {
			GameCanvas.getInstance().resume();
		}
		return out.toString();
	}

	private static String painted(Screen screen) throws Exception {
		return painted(screen, 1);
	}

	private static void setTip(int tip) throws Exception {
		RmsKeyValueStore store = new RmsKeyValueStore("voice", 3);
		store.put("TIP", new byte[] { (byte) tip });
		store.flush();
	}

	private static byte stored(String store, String key) throws Exception {
		return new RmsKeyValueStore(store, 3).get(key)[0];
	}

	private static boolean waitFor(Callable<Boolean> c) throws Exception {
		return TestHost.waitFor(c, 10000);
	}

	// ---- loading screen ------------------------------------------------------------------------

	@Test
	public void loadingPromptsForSoundAndAskAgainThenGoesToTheHall() throws Exception {
		setTip(1);
		GameSettings.soundOn = false;
		prompt();
		keys(1); // sound on, stored for the next start
		assertTrue(GameSettings.soundOn);
		assertEquals(1, stored("voice", "VoiceOpen"));
		keys(1); // ask again
		assertEquals(1, stored("voice", "TIP"));
		assertTrue(program().view instanceof OptionsScreen);
		LoadingScreen loading = prompt();
		keys(2); // sound off
		assertFalse(GameSettings.soundOn);
		assertEquals(0, stored("voice", "VoiceOpen"));
		assertTrue(program().view == loading);
		keys(2); // don't ask again
		assertEquals(0, stored("voice", "TIP"));
		assertTrue(program().view instanceof OptionsScreen);
	}

	/** A new loading screen; the first frame starts the settings load, and with TIP 1 the loading text gives way to the prompt. */
	private static LoadingScreen prompt() throws Exception {
		program().setState((byte) 0);
		final LoadingScreen loading = (LoadingScreen) program().view;
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return !painted(loading).contains("正在进入游戏");
			}
		}));
		return loading;
	}

	@Test
	public void loadingAnimatesAndWithoutPromptGoesStraightToTheHall() throws Exception {
		setTip(0);
		program().setState((byte) 0);
		LoadingScreen loading = (LoadingScreen) program().view;
		String frames = painted(loading, 3);
		for (String dots : new String[] { ".|", "..|", "...|" }) {
			int at = frames.indexOf("正在进入游戏" + dots);
			assertTrue(frames, at >= 0 && frames.indexOf("正在进入游戏" + dots, at + 1) < 0);
		}
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return program().view instanceof OptionsScreen;
			}
		}));
	}

	// ---- main hall -----------------------------------------------------------------------------

	@Test
	public void gameButtonsMoveWithWrapAndOpenTheModeDialogOfThatGame() throws Exception {
		OptionsScreen hall = hall();
		keys(hall, 7);
		MenuDialog dialog = (MenuDialog) program().view;
		assertEquals(10001, dialog.getScreenId());
		assertEquals(GameConstants.gameMenuIds[0], ServerScreen.titleRow);
		keys(2); // back from the first dialog: the hall
		assertTrue(program().view instanceof OptionsScreen);
		keys(hall, 4, 15);
		assertEquals(GameConstants.gameMenuIds[1], ServerScreen.titleRow);
		keys(2);
		keys(hall, 3, 3, 1); // up from the second, then wraps to the last
		assertEquals(GameConstants.gameMenuIds[3], ServerScreen.titleRow);
		keys(2);
		assertTrue(program().view instanceof OptionsScreen);
	}

	@Test
	public void sideItemsOpenPersonalSpaceNoticesDownloadsAndTheTwoLinks() throws Exception {
		OptionsScreen hall = hall();
		keys(hall, 6, 7);
		assertTrue(program().view instanceof PersonalSpaceView);
		keys(hall, 4, 7);
		final ServerScreen notices = program().view;
		assertTrue(notices instanceof NoticeScreen);
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !notices.isItemsShown();
			}
		}));
		keys(hall, 4, 7);
		assertTrue(program().view instanceof DownMapScreen);
		program().setState((byte) 1);
		synchronized (hostMessages) {
			hostMessages.clear();
		}
		int team = ServerScreen.account.getTeam();
		ServerScreen.account.setTeam(77);
		keys(hall, 4, 7, 4, 7);
		ServerScreen.account.setTeam(team);
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				synchronized (hostMessages) {
					return hostMessages.size() == 2;
				}
			}
		}));
		String urls = hostMessages.toString(); // the host shows each URL from its own thread
		String ids = ServerScreen.account.getGgNumber() + "&TeamID=77";
		assertTrue(urls, urls.contains(GameConstants.gameTeamUrls[0] + ids) && urls.contains(GameConstants.userRankUrls[0] + ids));
		// back in the game column the side selection restarts at the first item
		keys(hall, 5, 6, 7);
		assertTrue(program().view instanceof PersonalSpaceView);
	}

	// ---- hall popup ----------------------------------------------------------------------------

	@Test
	public void soundPageChangesVolumeBySteps0To100TogglesSoundAndSaves() throws Exception {
		OptionsScreen hall = hall();
		keys(hall, 2, 7); // popup, system settings
		assertTrue(painted(hall).contains("声音控制|"));
		GameSettings.volume = 95;
		GameSettings.soundOn = false;
		keys(hall, 7); // sound page
		keys(hall, 3, 3); // up twice: 100 is the top
		assertEquals(100, GameSettings.volume);
		keys(hall, 4); // down
		assertEquals(95, GameSettings.volume);
		assertTrue(painted(hall).contains("95|"));
		keys(hall, 6);
		assertTrue(GameSettings.soundOn);
		keys(hall, 6, 15); // off again, save
		assertEquals(95, stored("voice", "Volume"));
		assertEquals(0, stored("voice", "VoiceOpen"));
		assertTrue(painted(hall).contains("系统设置|"));
		GameSettings.volume = 0;
		keys(hall, 7, 18); // 0 is the bottom
		assertEquals(0, GameSettings.volume);
	}

	@Test
	public void vibrationPageTogglesAndSavesOnlyWithTheLeftKey() throws Exception {
		OptionsScreen hall = hall();
		GameSettings settings = GameSettings.getInstance();
		settings.saveVibrate(false);
		keys(hall, 2, 7, 4, 7); // popup, system settings, vibration
		keys(hall, 16);
		assertTrue(settings.getVibrate());
		keys(hall, 2); // back without saving
		assertEquals(0, stored("vibratedbName", "vibrateState"));
		assertTrue(painted(hall).contains("系统设置|"));
		settings.setVibrate(false);
		keys(hall, 7, 5, 1); // vibration page, on, save
		assertEquals(1, stored("vibratedbName", "vibrateState"));
		settings.saveVibrate(false);
	}

	@Test
	public void skinAndSceneManagerEntriesOpenThemeManagerForTheChosenGame() throws Exception {
		OptionsScreen hall = hall();
		keys(hall, 2, 7, 4, 4, 7); // popup, system settings, skin manager
		assertTrue(painted(hall).contains("游戏选择|"));
		keys(hall, 4, 7);
		ServerScreen manager = program().view;
		assertTrue(manager instanceof ThemeManagerScreen);
		assertTrue(painted(manager).contains(GameConstants.gameNames[1] + "|"));
		keys(hall, 2, 4, 7, 7); // back to the list, scene manager, first game
		String scenes = painted(program().view);
		assertTrue(scenes, scenes.contains("场景管理|") && scenes.contains(GameConstants.gameNames[0] + "|"));
	}

	@Test
	public void popupRecommendFormHelpAboutAndUpdateCheck() throws Exception {
		final OptionsScreen hall = hall();
		keys(hall, 2, 4, 7); // recommend to a friend
		final Display display = Display.getDisplay((MIDlet) GameCanvas.getInstance().getMidlet());
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return display.getCurrent() instanceof Form;
			}
		}));
		assertEquals(GameConstants.friendLabels[0], display.getCurrent().getTitle());
		hall.commandAction(new javax.microedition.lcdui.Command("返回", 2, 1), display.getCurrent());
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return display.getCurrent() == GameCanvas.getInstance();
			}
		}));
		keys(hall, 2, 4, 4, 4, 7); // help
		assertTrue(painted(hall).contains(GameConstants.helpMenuNames[0] + "|"));
		keys(hall, 2);
		assertNull(hall.messageBox);
		keys(hall, 2, 4, 4, 4, 4, 7); // about
		assertTrue(painted(hall).contains(GameConstants.helpMenuNames[1] + "|"));
		keys(hall, 1);
		assertNull(hall.messageBox);
		// the update check waits for reply 2, then says there is no newer version
		program().view = hall; // replies go to the current view
		keys(hall, 2, 4, 4, 7);
		assertTrue(hall.isItemsShown());
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return hall.messageBox != null && !hall.isItemsShown();
			}
		}));
		assertTrue(painted(hall).contains("您使用的已经是最新版本。谢谢！|"));
		keys(hall, 2);
		// an optional update (type 1) shows its text; the right soft key closes it and the hall goes on
		java.io.ByteArrayOutputStream reply = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream out = new java.io.DataOutputStream(reply);
		out.writeInt(100);
		out.writeByte(1);
		out.writeInt(1);
		out.writeUTF("http://127.0.0.1/gamehall.jad");
		out.writeInt(1);
		out.writeUTF("新版本");
		hall.parseServerResponse(reply.toByteArray());
		assertEquals("新版本", ((String[]) TestHost.field(TestHost.field(hall, "updateBox"), "lines"))[0]);
		keys(hall, 2);
		assertEquals(Boolean.FALSE, TestHost.field(hall, "updateShown"));
		program().setState((byte) 1);
	}

	@Test
	public void exitFromThePopupEndsTheMidlet() throws Exception {
		Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				HallTest.Exit.class.getName()).redirectErrorStream(true)
				.redirectOutput(new File("target/hall-exit.log")).start();
		assertTrue(child.waitFor(90, java.util.concurrent.TimeUnit.SECONDS));
		assertEquals(0, child.exitValue());
	}

	/** Runs in its own JVM, since ending the MIDlet ends the host for every later test. */
	public static class Exit {
		public static void main(String[] args) throws Exception {
			TestHost.start();
			programStarted();
			program().setState((byte) 1);
			keys(2, 4, 4, 4, 4, 4, 7);
			boolean ended = TestHost.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof midlet.Midlet);
				}
			}, 20000);
			System.exit(ended ? 0 : 1);
		}
	}

	// ---- menu dialogs and best scores ----------------------------------------------------------

	@Test
	public void menuDialogs10001To10005MoveSelectAndGoBack() throws Exception {
		program().startGame((byte) 0);
		GameSession game = GameSettings.getInstance().getGame(0);
		assertEquals(10001, ((MenuDialog) program().view).getScreenId());
		keys(4, 1); // second entry by the left soft key: 竞技模式
		assertEquals(1, game.getMode());
		assertEquals(10002, ((MenuDialog) program().view).getScreenId());
		keys(2); // back one dialog
		assertEquals(10001, ((MenuDialog) program().view).getScreenId());
		keys(7); // 闯关模式
		assertEquals(0, game.getMode());
		short[] ids = game.hasSave() ? GameConstants.setupItemsWithSave : GameConstants.setupItems;
		for (int i = 0; ids[i] != 3; i++) {
			keys(18);
		}
		keys(15); // 新游戏: skin choice
		assertEquals(10003, ((MenuDialog) program().view).getScreenId());
		keys(7);
		assertEquals(10004, ((MenuDialog) program().view).getScreenId());
		keys(7);
		assertEquals(10005, ((MenuDialog) program().view).getScreenId());
		keys(2, 2, 2);
		assertEquals(10002, ((MenuDialog) program().view).getScreenId());
		keys(2, 2);
		assertTrue(program().view instanceof OptionsScreen);
	}

	private static String bestScores(int gameId, int... scores) throws Exception {
		GameSession game = GameSettings.getInstance().getGame(gameId);
		Arrays.fill(game.data.highScores, 0);
		for (int s : scores) {
			game.data.addHighScore(s);
		}
		program().startGame((byte) gameId);
		keys(4, 7); // 竞技模式
		short[] ids = game.hasSave() ? GameConstants.competeSetupItemsWithSave : GameConstants.competeSetupItems;
		for (int i = 0; ids[i] != 10; i++) {
			keys(4);
		}
		keys(7);
		ServerScreen result = program().view;
		assertTrue(result instanceof ResultScreen);
		String text = painted(result);
		keys(2); // back to the dialog
		assertEquals(10002, ((MenuDialog) program().view).getScreenId());
		keys(2, 2);
		return text;
	}

	@Test
	public void emptyBestScoreListShowsTenDashes() throws Exception {
		String text = bestScores(2);
		for (int i = 0; i < 10; i++) {
			assertTrue(text, text.contains(GameConstants.indexLabels[i] + "  ---|"));
		}
	}

	@Test
	public void bestScoresAreListedHighestFirst() throws Exception {
		String text = bestScores(3, 300, 500);
		assertTrue(text, text.contains("[1]  500|[2]  300|[3]  ---|"));
		assertTrue(text, text.contains("[10]  ---|"));
	}

	@Test
	public void aMenuOfMoreThanSixItemsDrawsTheItemsItHasScrolledTo() throws Exception {
		Menu menu = new Menu(0, 200, new byte[] { 0, 1, 2, 3, 4, 5, 6, 7 });
		for (int i = 0; i < 7; i++) {
			menu.handleKey(new KeyEvent((byte) 4, 0L));
		}
		assertEquals(7, menu.getSelected());
		final Image font = (Image) TestHost.field(menu, "fontImage");
		final List<Integer> tops = new ArrayList<Integer>();
		menu.draw(new Graphics() {
			public void setClip(int x, int y, int w, int h) {}
			public void drawImage(Image i, int x, int y, int a) {
				if (i == font) {
					tops.add(y);
				}
			}
		});
		// Line n shows the glyph row of its item id, the font sheet moved up by id glyph heights.
		int lineTop = (Integer) TestHost.field(menu, "y") + (Integer) TestHost.field(menu, "textY");
		int step = (Integer) TestHost.field(menu, "lineHeight");
		int glyph = (Integer) TestHost.field(menu, "fontHeight");
		List<Integer> shown = new ArrayList<Integer>();
		for (int n = 0; n < tops.size(); n++) {
			shown.add((lineTop + n * step - tops.get(n)) / glyph);
		}
		assertEquals(Arrays.asList(2, 3, 4, 5, 6, 7), shown);
	}
}
