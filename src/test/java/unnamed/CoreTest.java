/*
 * Boots the MIDlet through TestHost and checks the key path from GameCanvas to the game, the keys
 * that work in every state, and pausing a running game. It presses keys on the real canvas and
 * reads private fields by reflection to see where a key went. The canvas reference is shared by
 * every test, so boot must finish first. tap returns only after the loop has taken the key, so the
 * asserts that follow see its effect. Tests that leave the splash rely on the state the earlier
 * ones left, and the pause test ends with the game paused.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Core: keys from the canvas to GameMain, the keys that work in every state (* vibration, # sound,
 * both stored), and the left soft key pausing and resuming a running game.
 */
public class CoreTest {
	/**
	 * Set once in boot; every helper reads the canvas's private fields through it.
	 */
	private static GameCanvas canvas;

	@BeforeClass
	public static void boot() throws Exception {
		TestHost.start();
		canvas = GameCanvas.getInstance();
		assertNotNull("the MIDlet made no canvas", canvas);
		// The key queue and the loop exist from the first paint on.
		assertTrue("the canvas never painted", TestHost.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Boolean.valueOf(field(canvas, "keyQueue") != null && field(canvas, "screen") != null);
			}
		}, 10000));
	}

	/**
	 * getDeclaredField looks only at fields declared on the object's own runtime class, not on its
	 * superclasses, so each name must be declared there.
	 */
	private static Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	private static byte state() throws Exception {
		// The state field is read through Byte, so it must be declared as a byte; 0 is the splash
		// and 2 a running game in these tests.
		return ((Byte) field(field(canvas, "screen"), "state")).byteValue();
	}

	/** A press and release as the device gives them; waits until the loop has taken the key. */
	private static void tap(int keyCode) throws Exception {
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
		// An empty eventBuffer shows that the loop has taken the key, and the 200 ms sleep gives
		// it time to act on the key before the caller asserts.
		final ObjectList buffer = (ObjectList) field(field(canvas, "keyQueue"), "eventBuffer");
		assertTrue("the key was never taken", TestHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Boolean.valueOf(buffer.size() == 0);
			}
		}, 5000));
		Thread.sleep(200);
	}

	private static boolean waitState(final int wanted, long ms) throws Exception {
		return TestHost.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Boolean.valueOf(state() == wanted);
			}
		}, ms);
	}

	/** Leaves the splash (first run asks for sound and tips; the right soft key answers no). */
	private static void leaveSplash() throws Exception {
		// At most 40 taps of the right soft key, stopping as soon as the state leaves 0.
		for (int i = 0; i < 40 && state() == 0; i++) {
			tap(-7);
		}
		assertTrue(state() != 0);
	}

	@Test
	public void aTapIsDeliveredOnceAndOnlyAHeldKeyRepeats() throws Exception {
		KeyEventQueue queue = new KeyEventQueue();
		// A key only just pressed yields nothing yet; flushPending turns it into a single tap, so
		// 49 arrives once as game key 11.
		queue.onKey(49, 0);
		assertNull("a key just pressed is not yet a hold", queue.poll());
		queue.flushPending();
		assertEquals(11, queue.poll().getKeyCode());
		assertNull("a tap arrives once", queue.poll());

		queue.onKey(50, 0);
		// Key 50 is still down after 250 ms, so each poll gives game key 12 until reset clears it.
		Thread.sleep(250);
		assertEquals(12, queue.poll().getKeyCode());
		assertEquals("a held key repeats", 12, queue.poll().getKeyCode());
		queue.reset();
		assertNull(queue.poll());
	}

	@Test
	public void deviceKeysMapToGameKeys() {
		KeyEventQueue queue = new KeyEventQueue();
		// Each row holds a device code, the second argument passed to onKey, and the expected game
		// key; for example 42 gives 20, and the unmapped 1000 gives 99.
		int[][] cases = { { 42, 0, 20 }, { 35, 0, 21 }, { 48, 0, 10 }, { -6, 0, 1 }, { -7, 0, 2 },
				{ -1, 1, 3 }, { -2, 6, 4 }, { -3, 2, 5 }, { -4, 5, 6 }, { -5, 8, 7 }, { 1000, 0, 99 } };
		for (int i = 0; i < cases.length; i++) {
			queue.onKey(cases[i][0], cases[i][1]);
			queue.flushPending();
			assertEquals("key " + cases[i][0], cases[i][2], queue.poll().getKeyCode());
		}
	}

	@Test
	public void starAndHashToggleOnceAndAreKeptAfterARestart() throws Exception {
		leaveSplash();
		boolean vibrate = GameSettings.getInstance().getVibrate();
		tap(42);
		assertEquals("* flips vibration exactly once", !vibrate, GameSettings.getInstance().getVibrate());
		boolean sound = GameSettings.soundOn;
		tap(35);
		assertEquals("# flips sound exactly once", !sound, GameSettings.soundOn);

		// Each setting is stored as one byte: 1 when on, 0 when off.
		assertEquals(!vibrate ? 1 : 0, new RmsKeyValueStore("vibratedbName", 3).get("vibrateState")[0]);
		assertEquals(!sound ? 1 : 0, new RmsKeyValueStore("voice", 3).get("VoiceOpen")[0]);
		// A restart reads both back from the record stores.
		GameSettings.soundOn = sound;
		// Calling the private constructor by reflection acts as a restart of the settings.
		Constructor<GameSettings> ctor = GameSettings.class.getDeclaredConstructor();
		ctor.setAccessible(true);
		assertEquals(!vibrate, ctor.newInstance().getVibrate());
		assertEquals(!sound, GameSettings.soundOn);

		// The second pair of taps restores both settings for the tests that follow.
		tap(42);
		tap(35);
		assertEquals(vibrate, GameSettings.getInstance().getVibrate());
		assertEquals(sound, GameSettings.soundOn);
	}

	@Test
	public void aKeyPressedWhileAResponseWaitsIsNotLost() throws Exception {
		leaveSplash();
		boolean vibrate = GameSettings.getInstance().getVibrate();
		ObjectList responses = (ObjectList) field(HttpWorker.getInstance(), "responses");
		// The loop must take this packet and still handle the key; the second tap shows that the
		// first one was not counted twice.
		responses.addElement(new CommandPacket()); // command 0: taken and dropped by the loop
		tap(42);
		assertEquals(!vibrate, GameSettings.getInstance().getVibrate());
		tap(42);
		assertEquals(vibrate, GameSettings.getInstance().getVibrate());
	}

	@Test
	public void leftSoftKeyPausesAGameAndResumesWhereItWas() throws Exception {
		leaveSplash();
		assertEquals(1, state());
		GameMain main = GameMain.getInstance();
		main.startGame((byte) 0);
		main.handleSelect((short) 2); // casual mode
		main.handleSelect((short) 3); // new game
		main.handleSelect((short) 0); // first skin: the level starts
		assertTrue("the game never started", waitState(2, 10000));
		final GameSession game = (GameSession) field(main, "game");
		tap(-5); // the first key closes the tip
		assertTrue("the game never ran", TestHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Boolean.valueOf(!game.isIdle());
			}
		}, 5000));

		// These references are kept so that the resume check can tell the same screen and counter
		// from freshly loaded ones.
		Scene screen = game.getScreen();
		ProgressCounter counter = game.getSaveState();
		tap(-6);
		assertTrue("left soft key pauses", game.isPaused());
		boolean sound = GameSettings.soundOn;
		tap(35);
		assertEquals("# works in a game too", !sound, GameSettings.soundOn);
		tap(35);
		tap(-6);
		assertFalse("left soft key again resumes", game.isPaused());
		assertSame(screen, game.getScreen());
		assertSame("the level was not loaded again", counter, game.getSaveState());
		assertEquals(2, state());
		tap(-6); // left paused for the tests that follow
	}

	@Test
	public void sineAndCosineHaveTheirValuesAndSignsUpTo180() {
		// getInstance is called before the static lookups; the results are scaled by 100000, so
		// sin(30) is 50000 and cos(120) is -50000.
		TrigTable.getInstance();
		assertEquals(50000, TrigTable.sin(30));
		assertEquals(100000, TrigTable.sin(90));
		assertEquals(50000, TrigTable.sin(150));
		assertEquals(100000, TrigTable.cos(0));
		assertEquals(50000, TrigTable.cos(60));
		assertEquals(-50000, TrigTable.cos(120));
	}

	@Test
	public void aGradientBetweenEqualColoursFillsItsWidthWithThatColour() {
		javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(10, 2);
		GradientPainter.fillGradient(image.getGraphics(), 0x336699, 0x336699, 0, 0, 10, 2, 256);
		int[] pixels = new int[20];
		// getRGB returns opaque ARGB, so every pixel of 0x336699 reads back as 0xFF336699.
		image.getRGB(pixels, 0, 10, 0, 0, 10, 2);
		for (int i = 0; i < pixels.length; i++) {
			assertEquals(0xFF336699, pixels[i]);
		}
	}
}
