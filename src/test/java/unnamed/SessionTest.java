package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Game sessions through the running program: the setup menus (10001-10005) as GameMain shows them,
 * the level and skin a new game loads, save-and-leave and "continue", the record kept in RMS, the
 * honors and the background music. Game 0 (russia) is played; its built-in skin has id 1 and its
 * stage maps have id 1.
 */
public class SessionTest {
	private static final short CONTINUE = 4, NEW_GAME = 3, HELP = 7, MODE_HELP = 9;

	/** Starts the program and answers the two sound prompts with "no", reaching the game hall. */
	@BeforeClass
	public static void boot() throws Exception {
		TestHost.start();
		final Field instance = GameMain.class.getDeclaredField("instance");
		instance.setAccessible(true);
		assertTrue(TestHost.waitFor(() -> instance.get(null) != null, 10000));
		// as the MIDlet's startApp does on a resume, in case another test left a form or a pause
		GameCanvas.getInstance().showScreen(GameCanvas.getInstance());
		assertTrue(TestHost.waitFor(() -> Display.getDisplay(GameCanvas.getInstance().getMidlet()).getCurrent()
				== GameCanvas.getInstance(), 10000));
		Thread.sleep(300);
		GameCanvas.getInstance().resume();
		assertTrue("game hall", TestHost.waitFor(() -> {
			if (!(main().view instanceof OptionsScreen)) {
				main().handleInput(new KeyEvent((byte) 2, 0L));
			}
			return main().view instanceof OptionsScreen;
		}, 20000));
	}

	/** The game loop runs, whatever pause an earlier test class left behind. */
	@Before
	public void gameLoopRuns() {
		GameCanvas.getInstance().resume();
	}

	private static GameMain main() {
		return GameMain.getInstance();
	}

	/** Picks the entries one after another, as OK on each dialog shown would. */
	private static void choose(int... values) {
		for (int i = 0; i < values.length; i++) {
			main().handleSelect((short) values[i]);
		}
	}

	/** Waits until the session runs a screen other than the one given, and returns it. */
	private static Scene running(final GameSession game, final Scene before) throws Exception {
		assertTrue("game started", TestHost.waitFor(() -> game.getScreen() != null && game.getScreen() != before
				&& game.screen.runState == 1 && GameMain.getGame(main()) == game && main().cameFromMenu(), 10000));
		return game.getScreen();
	}

	/** Skin id and level number of the running russia screen, from its own upload bytes. */
	private static int[] skinAndLevel(GameSession game) throws Exception {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(game.screen.getBytes()));
		in.skipBytes(4 + 8 + 2); // score, time, mode
		return new int[] { in.readInt(), in.readInt() };
	}

	/** Opens game 0 and goes through stage mode, new game, skin 0 and map 0 to the given level. */
	private static GameSession startStage(int level) throws Exception {
		main().startGame((byte) 0);
		GameSession game = GameMain.getGame(main());
		Scene before = game.getScreen();
		choose(0, NEW_GAME, 0, 0, level);
		running(game, before);
		return game;
	}

	@Test
	public void menusShowTheTextsAndStartTheChosenLevelWithTheChosenSkin() throws Exception {
		main().startGame((byte) 0);
		choose(MODE_HELP);
		assertNotNull("mode description shown", main().view.messageBox);
		choose(0);
		assertNull(main().view.messageBox);
		choose(HELP);
		assertNotNull("help text shown", main().view.messageBox);

		GameSession game = GameMain.getGame(main());
		Scene before = game.getScreen();
		choose(NEW_GAME, 0, 0, 2);
		assertTrue(running(game, before) instanceof BoxGameScreen);
		assertArrayEquals(new int[] { 1, 2 }, skinAndLevel(game));
	}

	@Test
	public void aMissingMapShowsAnAlertAndTheMenuStillStartsAGame() throws Exception {
		main().startGame((byte) 0);
		GameSession game = GameMain.getGame(main());
		Scene before = game.getScreen();
		choose(0, NEW_GAME, 0, 0, 9);
		assertTrue("alert", TestHost.waitFor(() -> main().view.messageBox != null, 10000));
		assertEquals("not started", 0, game.screen.runState);

		choose(1);
		running(game, before);
		assertArrayEquals(new int[] { 1, 1 }, skinAndLevel(game));
	}

	@Test
	public void saveAndLeaveThenContinueRestoresTheGame() throws Exception {
		final GameSession game = startStage(1);
		main().handleInput(new KeyEvent((byte) 7, 0L)); // leaves the hint screen
		game.getSaveState().count = 123;
		Scene saved = game.getScreen();
		main().handleInput(new KeyEvent((byte) 2, 0L));
		// the "saving" notice stays until the setup menu is rebuilt with "continue"
		assertTrue("back in the setup menu with a save", TestHost.waitFor(() -> game.hasSave() && !main().view.isItemsShown()
				&& main().view instanceof MenuDialog && ((MenuDialog) main().view).getScreenId() == 10002, 10000));

		choose(CONTINUE);
		running(game, saved);
		assertEquals("score restored", 123, game.getSaveState().count);
		assertFalse("a save resumes once", game.hasSave());
	}

	@Test
	public void aReplayAfterNextLevelStaysOnTheLevelReached() throws Exception {
		GameSession game = startStage(1);
		Scene before = game.getScreen();
		game.nextLevel();
		before = running(game, before);
		game.restart();
		running(game, before);
		assertEquals(2, skinAndLevel(game)[1]);
	}

	/** A save continued in a new run (a fresh session for game 0), lost, then retried with F1. */
	@Test
	public void aRetryAfterContinuingInANewRunReplaysTheContinuedLevel() throws Exception {
		final GameSession game = startStage(2);
		main().handleInput(new KeyEvent((byte) 7, 0L)); // leaves the hint screen
		main().handleInput(new KeyEvent((byte) 2, 0L));
		assertTrue(TestHost.waitFor(() -> game.hasSave() && !main().view.isItemsShown(), 10000));
		GameSession[] games = (GameSession[]) TestHost.field(GameSettings.getInstance(), "games");
		games[2] = new GameSession((byte) 0, ""); // game 0 is third in GameConstants.gameMenuIds

		main().startGame((byte) 0);
		final GameSession fresh = GameMain.getGame(main());
		choose(0, CONTINUE);
		Scene continued = running(fresh, null);
		fresh.screen.outcome = 2; // lost
		fresh.screen.runState = 4;
		assertTrue(TestHost.waitFor(() -> main().view instanceof GameOverView, 10000));
		main().handleInput(new KeyEvent((byte) 1, 0L)); // retry
		assertTrue("a new round runs", TestHost.waitFor(() -> fresh.screen != continued && fresh.screen.runState == 1, 10000));
		assertNull("no missing-map alert", main().view.messageBox);
		assertArrayEquals(new int[] { 1, 2 }, skinAndLevel(fresh));
	}

	/**
	 * A finished compete round of game 1 is folded into its record and persisted; the record store
	 * is then opened afresh, as at the next start.
	 */
	@Test
	public void theRecordIsKeptAcrossARestartAndTheScoreHonorUnlocks() throws Exception {
		main().setState((byte) 1);
		GameSession game = GameSettings.getInstance().getGame(1);
		int rounds = game.data.rounds;
		game.setMode((short) 1);
		TempInfo round = new TempInfo();
		round.count = 500;
		round.total = 60000L;
		game.screen = new BoxGameScreen();
		game.screen.progress = round;
		game.screen.outcome = 11;
		game.screen.runState = 4;
		HonorManager.getInstance().reset(); // as a login with another GG number does
		game.onGameOver();
		assertTrue("new record", game.isNewRecord());

		Field store = GameSession.class.getDeclaredField("gameStore");
		store.setAccessible(true);
		store.set(null, null);
		GameSession restarted = new GameSession((byte) 1, "");
		assertEquals("best score", 500, restarted.getHighScores()[0]);
		assertEquals("round counted once", rounds + 1, restarted.data.rounds);
		assertTrue(restarted.data.score >= 500);

		assertEquals("score honor of game 1", 4, restarted.data.honorId);
		assertEquals("its grade", 2, restarted.data.grade);
		DataInputStream honors = new DataInputStream(new ByteArrayInputStream(new RmsKeyValueStore("HONOR", 3).get("HONOR_KEY")));
		assertEquals("honors 3 (no rules) and 4 each stored once", 2, honors.readInt());
		honors.skipBytes(4 + 4);
		assertTrue("honor 4 stored as reached", honors.readBoolean());
		assertEquals("bar lookups outside the list", 0, HonorManager.getInstance().getValue(-1, (byte) 1));
	}

	@Test
	public void musicPlaysWhileSoundIsOnAndTheChoiceIsReadAtTheNextStart() throws Exception {
		GameSettings.soundOn = true;
		GameSettings.getInstance().saveVoice();
		assertTrue(GameSettings.musicPlaying);
		assertEquals(Player.STARTED, GameSettings.music.getPlayer().getState());

		GameSettings.stopMusic();
		GameSettings.soundOn = false;
		Constructor<GameSettings> start = GameSettings.class.getDeclaredConstructor();
		start.setAccessible(true);
		start.newInstance();
		assertTrue("saved choice read back", GameSettings.soundOn);
		assertTrue(GameSettings.musicPlaying);

		GameSettings.soundOn = false;
		GameSettings.getInstance().saveVoice();
		assertFalse(GameSettings.musicPlaying);
		assertEquals(Player.PREFETCHED, GameSettings.music.getPlayer().getState());
	}
}
