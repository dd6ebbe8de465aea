/*
 * Drives the service screens end to end: each key goes through the canvas's
 * keyPressed/keyReleased, the game loop takes it from its key queue and hands it to the screen on
 * show, and the assertions read private fields of screens and models by reflection. The tests
 * share the program singleton, ServerScreen.account, the record stores and the system property
 * "game.server", so boot must run once and freshPhone before each test. Most tests talk to the
 * server TestHost.server() gives; two start their own HttpServer on a free port and point
 * "game.server" at it for their duration.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Personal space (7), login/register (11), notices (99), download centre (10), skin/scene manager
 * (8) and the result screen (6), driven by key presses through GameCanvas as the phone gives them,
 * against the stand-in server of stubs/ (a subprocess on a free loopback port).
 */
public class ServiceScreensTest {
	/**
	 * Negative codes for the two soft keys and the keypad digit codes 50, 52, 53, 54 and 56 ('2',
	 * '4', '5', '6', '8') for the directions and select, as the canvas receives them.
	 */
	private static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = 50, LEFT = 52, OK = 53, RIGHT = 54, DOWN = 56;
	/**
	 * Kept from boot so freshPhone can put "game.server" back after a test has pointed it
	 * elsewhere.
	 */
	private static String serverUrl;
	private static GameCanvas canvas;

	@BeforeClass
	public static void boot() throws Exception {
		// The server is started before the program, so the program's first requests find it.
		serverUrl = TestHost.server();
		TestHost.start();
		canvas = GameCanvas.getInstance();
		// tap reads the key queue's buffer, so no key may be sent before the queue and the first
		// screen exist.
		assertTrue(TestHost.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return TestHost.field(canvas, "keyQueue") != null && TestHost.field(canvas, "screen") != null;
			}
		}, 10000));
		// State 0 is the loading screen; the right soft key answers its prompts. At most 40 taps,
		// stopping as soon as the state changes.
		for (int i = 0; i < 40 && state() == 0; i++) {
			tap(SOFT_RIGHT);
		}
	}

	/** Each test starts in the hall of a phone with no account. */
	@Before
	public void freshPhone() throws Exception {
		System.setProperty("game.server", serverUrl);
		// Forcing state 1 and closing any message box or waiting overlay left by the previous test
		// gives each test the same starting screen.
		main().setState((byte) 1);
		view().dismissMessage();
		view().hideItems();
		// Without the "UserInfo" store the phone has no account; the exception on a store that
		// does not exist yet is ignored, so the first test also passes here.
		try {
			RecordStore.deleteRecordStore("UserInfo");
		} catch (Exception ex) {
		}
		// Account.init rereads the store; ServerScreen.account must then be replaced, because it
		// still holds the instance read before the delete.
		Account.init();
		ServerScreen.account = Account.getInstance();
	}

	// ---- helpers -------------------------------------------------------------------------------

	private static void set(Object owner, String name, Object value) throws Exception {
		// getDeclaredField looks only in the runtime class, so a field declared in a superclass is
		// not found here.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(owner, value);
	}

	/** Sends records (recordCount of them) in the server's reply frame, as packet 1. */
	private static void reply(HttpExchange exchange, int recordCount, ByteArrayOutputStream records) throws java.io.IOException {
		// The frame is an int header, packet number 1, a record count, the byte length of the
		// records and then the records; the count goes out as one byte, so only its low 8 bits are
		// kept.
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(all);
		out.writeInt(460817);
		out.writeInt(1);
		out.writeByte(recordCount);
		out.writeInt(records.size());
		records.writeTo(out);
		// The response length is given as all.size(), so the client reads a body of fixed length.
		exchange.getRequestBody().close();
		exchange.sendResponseHeaders(200, all.size());
		OutputStream o = exchange.getResponseBody();
		o.write(all.toByteArray());
		o.close();
	}

	private static GameMain main() {
		return GameMain.getInstance();
	}

	private static ServerScreen view() {
		return main().view;
	}

	private static byte state() throws Exception {
		return ((Byte) TestHost.field(main(), "state")).byteValue();
	}

	/**
	 * A condition that stays false for 15 seconds fails the test with the text given in what.
	 */
	private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		assertTrue(what, TestHost.waitFor(condition, 15000));
	}

	/** A press and release as the device gives them; waits until the game loop has taken it. */
	private static void tap(int... keyCodes) throws Exception {
		for (int keyCode : keyCodes) {
			canvas.keyPressed(keyCode);
			canvas.keyReleased(keyCode);
			// An empty event buffer shows the loop has taken the key; the 200 ms pause leaves the
			// frame that took it time to act before the next press.
			final ObjectList buffer = (ObjectList) TestHost.field(TestHost.field(canvas, "keyQueue"), "eventBuffer");
			waitFor("key taken", new Callable<Boolean>() {
				public Boolean call() {
					return buffer.size() == 0;
				}
			});
			Thread.sleep(200);
		}
	}

	/** Runs entry n of the soft-key popup. */
	private static void popup(int n) throws Exception {
		// The left soft key opens the popup, n DOWN presses move from its first entry, and OK runs
		// it; popup(1) runs the second entry.
		tap(SOFT_LEFT);
		for (int i = 0; i < n; i++) {
			tap(DOWN);
		}
		tap(OK);
	}

	private static String joined(Object lines) {
		StringBuffer text = new StringBuffer();
		for (String line : (String[]) lines) {
			text.append(line);
		}
		return text.toString();
	}

	/** Waits for the message box of the screen on show; returns "title|text", left open. */
	private static String message() throws Exception {
		// Waiting also for the overlay to close means the text read belongs to the finished reply.
		// Unlike the message helper in the other test classes, the box stays open, so callers
		// close it with SOFT_LEFT.
		final ServerScreen view = view();
		waitFor("message shown", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return (Boolean) TestHost.field(view, "messageShown") && !view.isItemsShown();
			}
		});
		// title is declared in ServerScreen, not in the view's own class, so it is looked up there
		// directly.
		Field title = ServerScreen.class.getDeclaredField("title");
		title.setAccessible(true);
		return title.get(view) + "|" + joined(TestHost.field(view.messageBox, "lines"));
	}

	/**
	 * A null wanted waits for any non-null value; otherwise it waits for equals, so the boxed type
	 * must match the field's, e.g. a Byte 2 for a byte field, since an Integer 2 never equals it.
	 */
	private static Object waitField(final Object owner, final String name, final Object wanted) throws Exception {
		waitFor(name + " = " + wanted, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				Object v = TestHost.field(owner, name);
				return wanted == null ? v != null : wanted.equals(v);
			}
		});
		return TestHost.field(owner, name);
	}

	private static Form form() throws Exception {
		waitFor("form shown", new Callable<Boolean>() {
			public Boolean call() {
				return Display.getDisplay(canvas.getMidlet()).getCurrent() instanceof Form;
			}
		});
		return (Form) Display.getDisplay(canvas.getMidlet()).getCurrent();
	}

	/** Starts game 0 in the mode, ends the round as the game screen does, waits for state 6. */
	private static GameOverView roundOver(int mode, int layer) throws Exception {
		// The selections follow the menu dialogs: the mode, then 3 and 0; stage mode (0) also
		// picks the first scene and level 1.
		main().startGame((byte) 0);
		final GameSession game = GameMain.getGame(main());
		main().handleSelect((short) mode);
		main().handleSelect((short) 3);
		main().handleSelect((short) 0);
		if (mode == 0) {
			main().handleSelect((short) 0);
			main().handleSelect((short) 1);
		}
		return finish(game, layer);
	}

	/**
	 * The round has started once the state is 2 and the session has its screen; only then can
	 * outcome and runState be set.
	 */
	private static GameOverView finish(final GameSession game, int layer) throws Exception {
		waitFor("round running", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return state() == 2 && game.screen != null;
			}
		});
		// Setting outcome and runState 4 ends the round as the game screen does. In these tests
		// outcome 2 in stage mode gives result code 1 and the LOSE header, 1 gives code 0 and WIN,
		// and 11 in compete mode gives GAME_OVER.
		game.screen.outcome = (byte) layer;
		game.screen.runState = 4;
		waitFor("result screen", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return state() == 6 && view() instanceof GameOverView;
			}
		});
		return (GameOverView) view();
	}

	/**
	 * Gives the account a number, password and team without asking any server, so the upload path
	 * treats the phone as logged in.
	 */
	private static void loggedIn() {
		ServerScreen.account.setGgNumber(4242);
		ServerScreen.account.setPassword("pw");
		ServerScreen.account.setTeam(1001);
	}

	// ---- personal space ------------------------------------------------------------------------

	@Test
	public void personalSpaceEditsFieldsInThePhoneFormAndShowsTheGameData() throws Exception {
		// 65 * 60000 ms is 3,900,000 ms, which the page shows as 1 hour and 5 minutes.
		ServerScreen.account.addScore(120);
		ServerScreen.account.addTime(65 * 60000L);
		ServerScreen.account.setPrizes(new String[] { "参与奖" });
		main().setState((byte) 7);
		PersonalSpaceView space = (PersonalSpaceView) view();
		// The cursor and menu selection are reset so that DOWN lands on field 1, the phone number,
		// whatever earlier tests left.
		UserInfoList list = (UserInfoList) TestHost.field(space, "selectList");
		set(list, "cursor", Integer.valueOf(0));
		((ItemList) TestHost.field(space, "menuList")).resetSelection();

		tap(DOWN, OK);
		Form form = form();
		TextField phone = (TextField) form.get(0);
		assertEquals("手机号码：", phone.getLabel());
		phone.setString("13800001111");
		// The form's OK command is passed to the list directly; the value is then stored at index
		// 1.
		list.commandAction((Command) TestHost.field(list, "okCommand"), form);
		assertEquals("13800001111", list.getValue((short) 1));
		// The keys that follow only reach the program once the canvas is on show again.
		waitFor("back on the canvas", new Callable<Boolean>() {
			public Boolean call() {
				return Display.getDisplay(canvas.getMidlet()).getCurrent() == canvas;
			}
		});

		// RIGHT then OK opens the account totals, built from the score, time and prizes set above.
		tap(RIGHT, OK);
		assertEquals("总积分：120\n总时间：1小时5分钟\n奖项：参与奖，", TestHost.field(space, "infoText"));
		// SOFT_RIGHT goes back, then DOWN and OK open the data of the game gameMenuIds[0].
		tap(SOFT_RIGHT, DOWN, OK);
		GameSession bubble = GameSettings.getInstance().getGame(GameConstants.gameMenuIds[0]);
		String text = (String) TestHost.field(space, "infoText");
		assertTrue(text, text.startsWith(GameConstants.gameNames[GameConstants.gameMenuIds[0]] + "战况\n"));
		assertTrue(text, text.indexOf("\n等级：" + bubble.data.grade + "\n头衔："
				+ HonorManager.getInstance().getHonorName(bubble.data.honorId) + "\n积分：" + bubble.data.score + "\n时间：") > 0);
		// The bar's fill must stay between 0 and its frame width less 2.
		int fill = ((Integer) TestHost.field(space, "barFill")).intValue();
		assertTrue("bar inside its frame: " + fill, fill >= 0 && fill <= ((Integer) TestHost.field(space, "barWidth")).intValue() - 2);
	}

	@Test
	public void personalSpaceRegistersAndLogsInWithTheAlreadyRegisteredAndLoggedInNotices() throws Exception {
		main().setState((byte) 7);
		PersonalSpaceView space = (PersonalSpaceView) view();
		UserInfoList list = (UserInfoList) TestHost.field(space, "selectList");
		list.setValues(new String[] { "xm", "13800001111", "1001", "", "" });
		// Popup entry 1 registers with the list's values; entry 0, used later, logs in.
		popup(1);
		assertTrue(message().startsWith("提示|恭喜您"));
		int gg = ServerScreen.account.getGgNumber();
		String password = (String) TestHost.field(ServerScreen.account, "password");
		assertTrue(ServerScreen.account.isRegistered());
		tap(SOFT_LEFT);
		assertEquals("the fields show the new account", String.valueOf(gg), list.getValue((short) 3));

		// A second registration by a registered phone only shows the notice, and closing it
		// returns the page to state 0.
		popup(1);
		assertEquals(PersonalSpaceView.noticeTexts[3], joined(TestHost.field(space, "wrappedLines")));
		tap(SOFT_LEFT);
		assertEquals((byte) 0, TestHost.field(space, "state"));

		// Another phone logs in with that number: registering again needs a confirmation.
		freshPhone();
		main().setState((byte) 7);
		list.setValues(new String[] { "xm", "13800001111", "1001", String.valueOf(gg), password });
		popup(0);
		assertEquals("提示|" + GameConstants.loginMessages[0].replace("\n", ""), message());
		tap(SOFT_LEFT);
		assertTrue(ServerScreen.account.isLoggedIn() && !ServerScreen.account.isRegistered());
		// Logged in but not registered, entry 1 asks for confirmation first; confirming registers
		// again and yields a new GG number.
		popup(1);
		assertEquals(PersonalSpaceView.noticeTexts[2], joined(TestHost.field(space, "wrappedLines")));
		tap(SOFT_LEFT);
		assertTrue(message().startsWith("提示|恭喜您"));
		assertTrue("a new number", ServerScreen.account.getGgNumber() != gg);
		tap(SOFT_LEFT);

		popup(3);
		assertTrue(message().startsWith("登录说明|"));
	}

	// ---- notices -------------------------------------------------------------------------------

	@Test
	public void noticesListOpenForwardAndGoBack() throws Exception {
		// Each line of the file is "title|content" with the newline written as "\n"; the list
		// shows the titles in file order.
		List<String> notices = Files.readAllLines(Paths.get("stubs/data/notices.txt"), StandardCharsets.UTF_8);
		main().showNotices();
		NoticeScreen board = (NoticeScreen) view();
		ScrollText list = (ScrollText) waitField(board, "scrollText", null);
		assertEquals(notices.get(0).split("\\|")[0], list.getSelectedItem());

		// DOWN then OK opens the second notice; mode 2 shows one notice and mode 1 the list.
		tap(DOWN, OK);
		waitField(board, "mode", (byte) 2);
		String text = notices.get(1).split("\\|")[1].replace("\\n", "\n");
		assertEquals(text, TestHost.field(board, "noticeContent"));

		// The forward form holds the notice text in its second item; the back command returns to
		// the notice without sending.
		tap(SOFT_LEFT);
		Form form = form();
		assertEquals("信息转发", form.getTitle());
		assertEquals(text, ((TextField) form.get(1)).getString());
		board.commandAction(new Command("返回", Command.BACK, 1), form);

		tap(SOFT_RIGHT);
		assertEquals((byte) 1, TestHost.field(board, "mode"));
		// Leaving the notice reuses the same list object instead of asking the server again.
		assertSame("back to the same list page", list, TestHost.field(board, "scrollText"));
		tap(SOFT_RIGHT);
		assertEquals(1, state());
	}

	// ---- download centre and skin/scene manager ------------------------------------------------

	private static DownMapScreen toConfirm() throws Exception {
		main().setState((byte) 10);
		DownMapScreen centre = (DownMapScreen) view();
		// Each OK goes one step deeper: the game list, the skin list, the decoded preview, and
		// then state 6, where the next OK saves.
		tap(DOWN, DOWN, OK); // game 0 in the order gameMenuIds
		waitField(centre, "gameNames", null);
		tap(OK);
		waitField(centre, "skinNames", null);
		assertEquals("冰雪方块", ((String[]) TestHost.field(centre, "skinNames"))[0]);
		tap(OK);
		assertNotNull("preview decoded", TestHost.field(centre, "previewImage"));
		tap(OK);
		assertEquals((byte) 6, TestHost.field(centre, "state"));
		return centre;
	}

	/**
	 * Returns the first stored skin name and first stored map label for the game type, each null
	 * when the store holds none.
	 */
	private static String[] stored(int game) {
		SpriteSet[] skins = GameDataManager.getInstance().getStoredSkinsOfType(game);
		ItemDef[] maps = GameDataManager.getInstance().getStoredMapsOfType(game);
		return new String[] { skins == null ? null : skins[0].getName(), maps == null ? null : maps[0].getLabel() };
	}

	@Test
	public void downloadCentreExplainsListsPreviewsAndSavesASkinOrSaysItDoesNotFit() throws Exception {
		main().setState((byte) 10);
		// The fifth entry of the centre's menu only shows an explanation.
		tap(DOWN, DOWN, DOWN, DOWN, OK);
		String shown = message();
		assertTrue(shown, shown.startsWith("场景说明|"));
		tap(SOFT_LEFT);

		DownMapScreen centre = toConfirm();
		tap(OK);
		waitField(centre, "state", (byte) 8);
		assertArrayEquals(new String[] { "冰雪方块", "冰雪关卡" }, stored(0));

		// Three OKs reach the confirm step again; raising the listed size above any free space
		// makes the next OK give state 7.
		tap(OK, OK, OK);
		int[] sizes = (int[]) TestHost.field(centre, "skinSizes");
		sizes[0] = Integer.MAX_VALUE; // a skin larger than the free store space
		// The manager's category is set to another game and mode here, so the asserts that follow
		// show that going on from the download resets it to game 0 and state 0.
		ThemeManagerScreen.setCategory((byte) 1, (byte) 3);
		tap(OK);
		assertEquals((byte) 7, TestHost.field(centre, "state"));
		tap(OK);
		assertEquals(8, state());
		assertEquals("the manager shows the game of the download", (byte) 0, TestHost.field(ThemeManagerScreen.class, "gameType"));
		assertEquals((byte) 0, TestHost.field(view(), "state"));

		// stage mode, new game, skin 0, the downloaded scene (after the built-in ones), level 1
		main().startGame((byte) 0);
		final GameSession game = GameMain.getGame(main());
		for (int choice : new int[] { 0, 3, 0, game.getLevels().length - 1, 1 }) {
			main().handleSelect((short) choice);
		}
		// Choosing the last scene and reaching runState 1 shows the saved scene can be played.
		waitFor("a round on the downloaded map", () -> state() == 2 && game.screen != null && game.screen.runState == 1);
	}

	@Test
	public void skinManagerListsSwitchesDeletesAndGoesToDownloads() throws Exception {
		// Test order is not fixed, so when the download test has not left a skin and scene stored,
		// this one downloads them itself.
		if (stored(0)[0] == null || stored(0)[1] == null) {
			toConfirm();
			tap(OK);
			waitField(view(), "state", (byte) 8);
		}
		// Category (0, 0) makes the manager open on the skins of game 0.
		ThemeManagerScreen.setCategory((byte) 0, (byte) 0);
		main().setState((byte) 8);
		ThemeManagerScreen manager = (ThemeManagerScreen) view();
		assertEquals("冰雪方块", ((String[]) TestHost.field(manager, "skinNames"))[0]);
		// Entry 1 switches between skins (state 0) and scenes (state 1), entry 0 deletes the first
		// item shown, and entry 2 opens the download centre.
		popup(1);
		assertEquals((byte) 1, TestHost.field(manager, "state"));
		assertEquals("冰雪关卡", ((String[]) TestHost.field(manager, "sceneNames"))[0]);
		popup(0);
		assertNull("scene deleted", stored(0)[1]);
		assertNull(TestHost.field(manager, "sceneNames"));
		popup(1);
		assertEquals((byte) 0, TestHost.field(manager, "state"));
		popup(0);
		assertNull("skin deleted", stored(0)[0]);
		popup(2);
		assertTrue(view() instanceof DownMapScreen);
	}

	// ---- result screen -------------------------------------------------------------------------

	@Test
	public void stageResultShowsHeaderAndTextThenRetryNextLevelAndSetup() throws Exception {
		GameOverView over = roundOver(0, 2);
		GameSession game = GameMain.getGame(main());
		assertEquals(1, main().getResultCode());
		assertSame(ImageCache.loadImage(ImageCache.LOSE), TestHost.field(over, "headerImage"));
		String text = joined(TestHost.field(TestHost.field(over, "panel"), "lines"));
		// The panel text wraps the label without its newlines, so only its first four characters
		// are compared.
		assertTrue(text, text.startsWith(game.buildLabel((byte) 1).replace("\n", "").substring(0, 4)));
		assertTrue(text, text.endsWith("体验!"));
		assertArrayEquals(GameConstants.stageLostPopup, (byte[]) TestHost.field(over, "currentPrompt"));
		// Kept to show that a retry leaves the level alone and the next-level key raises it by
		// one.
		int level = game.data.getLevel((short) 0);

		tap(SOFT_LEFT); // retry
		over = finish(game, 1);
		assertEquals(level, game.data.getLevel((short) 0));
		assertEquals(0, main().getResultCode());
		assertSame(ImageCache.loadImage(ImageCache.WIN), TestHost.field(over, "headerImage"));

		tap(SOFT_LEFT); // next level
		finish(game, 2);
		assertEquals(level + 1, game.data.getLevel((short) 0));
		tap(SOFT_RIGHT);
		assertEquals(10002, ((MenuDialog) view()).getScreenId());
	}

	@Test
	public void competeUploadWhileLoggedOutRegistersFirstThenUploadsAndKeepsThePrizes() throws Exception {
		GameOverView over = roundOver(1, 11);
		assertSame(ImageCache.loadImage(ImageCache.GAME_OVER), TestHost.field(over, "headerImage"));
		assertTrue(joined(TestHost.field(TestHost.field(over, "panel"), "lines")).endsWith("上传积分"));
		// In compete mode, OK on the result while logged out opens the login screen (state 11)
		// rather than uploading.
		tap(OK);
		assertEquals(11, state());
		LoginScreen login = (LoginScreen) view();
		// RIGHT shows the login tab, whose list holds five values; LEFT returns to the register
		// tab.
		tap(RIGHT);
		assertEquals(5, ((String[]) TestHost.field(TestHost.field(login, "loginList"), "values")).length);
		tap(LEFT);
		((UserInfoList) TestHost.field(login, "registerList")).setValues(new String[] { "xm", "13800002222", "1002" });
		tap(SOFT_LEFT);
		assertTrue(message().startsWith("提示|恭喜您"));
		tap(SOFT_LEFT);
		assertEquals("back to the result", 6, state());

		over = (GameOverView) view();
		tap(OK);
		// State 4 shows the upload was accepted; the awards and the team then come from the
		// server's reply.
		waitField(over, "state", (byte) 4);
		waitFor("uploading bar gone", new Callable<Boolean>() {
			public Boolean call() {
				return !view().isItemsShown();
			}
		});
		assertArrayEquals(new String[] { "参与奖" }, ServerScreen.account.getAwards());
		assertEquals(1002, ServerScreen.account.getTeam());
	}

	@Test
	public void loginTabLogsInWithAnExistingNumberAndReturnsToTheResult() throws Exception {
		// The account is registered and then dropped on the phone, so the login below uses a
		// number the server knows but the phone does not.
		view().register("13800003333", "", "xm");
		message();
		int gg = ServerScreen.account.getGgNumber();
		String password = (String) TestHost.field(ServerScreen.account, "password");
		freshPhone();

		roundOver(1, 11);
		tap(OK, RIGHT);
		LoginScreen login = (LoginScreen) view();
		((UserInfoList) TestHost.field(login, "loginList")).setValues(new String[] { "xm", "13800003333", "", String.valueOf(gg), password });
		tap(SOFT_LEFT);
		assertEquals("提示|" + GameConstants.loginMessages[0].replace("\n", ""), message());
		tap(SOFT_LEFT);
		assertEquals(6, state());
		assertEquals(gg, ServerScreen.account.getGgNumber());
	}

	/** Replies as a server that takes the upload batch but refuses the score. */
	@Test
	public void aRefusedUploadShowsTheFailureAndKeepsTheTeam() throws Exception {
		// Port 0 lets the system pick a free port.
		HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		refusing.createContext("/gameserver/receive", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				DataOutputStream records = new DataOutputStream(body);
				// Each record is a type byte, an int payload length and the payload; 5 is the
				// length of the int and the byte that follow.
				int[][] replies = { { 18, 100, 1 }, { 7, 100, 0 }, { 2, 100, 0 } };
				for (int[] r : replies) {
					records.writeByte(r[0]);
					records.writeInt(5);
					records.writeInt(r[1]);
					records.writeByte(r[2]);
				}
				reply(exchange, replies.length, body);
			}
		});
		refusing.start();
		try {
			loggedIn();
			GameOverView over = roundOver(1, 11);
			// Only the upload after the round reaches the refusing server; freshPhone restores the
			// address for the next test.
			System.setProperty("game.server", "http://127.0.0.1:" + refusing.getAddress().getPort() + "/gameserver/receive");
			tap(OK);
			waitField(over, "state", (byte) 5);
			assertEquals("the team-check answer of an upload keeps the team", 1001, ServerScreen.account.getTeam());
			tap(SOFT_LEFT);
			assertEquals((byte) 1, TestHost.field(over, "state"));
		} finally {
			// stop(0) in finally stops the server at once, even when an assertion has failed.
			refusing.stop(0);
		}
	}

	/**
	 * A server whose game list is empty at first, and whose one skin has a preview that is not an
	 * image.
	 */
	@Test
	public void downloadCentreTakesAnEmptyGameListOnceAndReportsAPreviewThatDoesNotDecode() throws Exception {
		// Both arrays are holders the handler thread writes or reads, so the test can count
		// requests and change the list between them.
		final int[] requests = new int[1];
		final String[][] list = { new String[0] };
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/gameserver/receive", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				requests[0]++;
				ByteArrayOutputStream gameList = new ByteArrayOutputStream();
				DataOutputStream g = new DataOutputStream(gameList);
				// The game list payload is an int, a one-byte count, then an int id and a UTF name
				// for each game; an empty list writes only the int and a zero count.
				g.writeInt(100);
				g.writeByte(list[0].length);
				for (int i = 0; i < list[0].length; i++) {
					g.writeInt(i + 1);
					g.writeUTF(list[0][i]);
				}
				ByteArrayOutputStream skinList = new ByteArrayOutputStream();
				DataOutputStream s = new DataOutputStream(skinList);
				for (int n : new int[] { 100, 1, 1, 1, 0, 7, 10 }) {
					s.writeInt(n);
				}
				s.writeUTF("坏图");
				// The preview is three bytes that are not an image, so decoding it fails.
				s.writeInt(3);
				s.write(new byte[] { 1, 2, 3 });
				s.writeUTF("说明");
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				DataOutputStream records = new DataOutputStream(body);
				records.writeByte(8);
				records.writeInt(gameList.size());
				gameList.writeTo(records);
				records.writeByte(9);
				records.writeInt(skinList.size());
				skinList.writeTo(records);
				// Every reply carries both records, so one request answers both the game and the
				// skin list.
				reply(exchange, 2, body);
			}
		});
		server.start();
		System.setProperty("game.server", "http://127.0.0.1:" + server.getAddress().getPort() + "/gameserver/receive");
		main().setState((byte) 10);
		final DownMapScreen centre = (DownMapScreen) view();
		try {
			set(centre, "gameNames", null); // lists of earlier tests are asked for again
			set(centre, "skinNames", null);
			tap(DOWN, DOWN, OK);
			waitFor("list answered", () -> requests[0] > 0 && !centre.isItemsShown());
			// After the wait, one more second without a second request shows an empty list is not
			// asked for again.
			Thread.sleep(1000);
			assertEquals("an empty list is asked for once", 1, requests[0]);
			assertEquals(0, ((String[]) TestHost.field(centre, "gameNames")).length);

			// The new list is picked up only because gameNames is cleared, which makes the centre
			// ask again.
			list[0] = new String[] { "新款" };
			set(centre, "gameNames", null);
			tap(SOFT_RIGHT, DOWN, DOWN, OK);
			waitField(centre, "gameNames", null);
			tap(OK);
			waitField(centre, "skinNames", null);
			tap(OK);
			// An undecodable preview gives errorTexts[3] and leaves the centre on its skin list.
			assertEquals(ServerScreen.errorTexts[0] + "|" + ServerScreen.errorTexts[3], message());
			assertEquals("the skin list stays", (byte) 2, TestHost.field(centre, "state"));
			tap(SOFT_LEFT);
		} finally {
			set(centre, "gameNames", null);
			set(centre, "skinNames", null);
			server.stop(0);
		}
	}
}
