package unnamed;

import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Online jobs against the stand-ins in stubs/ (run as subprocesses on free loopback ports): every
 * request goes GameDownloader -> HttpWorker -> ResponseDecoder -> stand-in, and every reply back
 * through GameCanvas.run to the reply handlers of the screen on show (the main hall).
 */
public class NetTest {
	private static String serverUrl;

	@BeforeClass
	public static void boot() throws Exception {
		serverUrl = TestHost.server();

		TestHost.start();
		final GameCanvas canvas = GameCanvas.getInstance();
		assertTrue("the loop never started", TestHost.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Boolean.valueOf(TestHost.field(canvas, "keyQueue") != null && GameMain.getInstance() != null);
			}
		}, 10000));
		// The splash asks for sound and tips; the right soft key answers no.
		for (int i = 0; i < 40 && state() == 0; i++) {
			canvas.keyPressed(-7);
			canvas.keyReleased(-7);
			Thread.sleep(300);
		}
	}

	/** Every test starts in the main hall with no dialog up. */
	@Before
	public void toHall() throws Exception {
		System.setProperty("game.server", serverUrl);
		if (state() != 1) {
			GameMain.getInstance().setState((byte) 1);
		}
		view().dismissMessage();
		view().hideItems();
	}

	private static byte state() throws Exception {
		return ((Byte) TestHost.field(GameMain.getInstance(), "state")).byteValue();
	}

	private static ServerScreen view() {
		return GameMain.getInstance().view;
	}

	/** Waits for the message box of the screen on show; returns "title|text" and closes it. */
	private static String message() throws Exception {
		final ServerScreen view = view();
		assertTrue("no message shown", TestHost.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return (Boolean) TestHost.field(view, "messageShown");
			}
		}, 15000));
		// Records of one reply are handled in one frame; let the rest of it arrive.
		Thread.sleep(300);
		StringBuffer text = new StringBuffer().append(TestHost.field(view, "title")).append('|');
		String[] lines = (String[]) TestHost.field(view.messageBox, "lines");
		for (int i = 0; i < lines.length; i++) {
			text.append(lines[i]);
		}
		view.dismissMessage();
		return text.toString();
	}

	@Test
	public void registerGivesAStoredGGNumberThatLoginChecksWithTheTeam() throws Exception {
		ServerScreen.account.setGgNumber(0); // a phone with no GG number yet
		view().register("13800001234", "1001", " xm ");
		String shown = message();
		Account account = ServerScreen.account;
		int gg = account.getGgNumber();
		String password = (String) TestHost.field(account, "password");
		assertTrue(shown, gg != 0 && shown.startsWith("提示|") && shown.indexOf(String.valueOf(gg)) > 0 && shown.indexOf(password) > 0);
		assertTrue(account.isLoggedIn() && account.isRegistered());
		assertArrayEquals(new String[] { "xm", "13800001234", "1001", String.valueOf(gg), password },
				account.getProfileValues(new short[] { 0, 1, 2, 3, 4 }));

		// The store outlives the program: a fresh read of RMS gives the same account.
		Account.init();
		assertArrayEquals(account.getProfileValues(new short[] { 0, 1, 2, 3, 4 }),
				Account.getInstance().getProfileValues(new short[] { 0, 1, 2, 3, 4 }));
		ServerScreen.account = Account.getInstance();

		// Reply 3 then reply 18: the login is confirmed and the team the server knows is kept.
		view().loginWithAccount("13800001234", "1002", "xm", String.valueOf(gg), password);
		assertTrue(message().startsWith("提示|"));
		assertEquals(1002, ServerScreen.account.getTeam());

		view().loginWithAccount("13800001234", "7", "xm", String.valueOf(gg), password);
		assertEquals(ServerScreen.errorTexts[0] + "|" + ServerScreen.errorTexts[5], message());
		assertEquals("an unknown team is not stored", 1002, ServerScreen.account.getTeam());

		// A refused login with an unknown team tells only of the password; the next login checks the team again.
		view().loginWithAccount("13800001234", "7", "xm", String.valueOf(gg), password + "9");
		assertEquals(ServerScreen.errorTexts[0] + "|GG号或密码错误，请检查后再试", message());
		assertEquals("a refused login keeps the account", password, TestHost.field(ServerScreen.account, "password"));
		view().loginWithAccount("13800001234", "7", "xm", String.valueOf(gg), password);
		assertEquals(ServerScreen.errorTexts[0] + "|" + ServerScreen.errorTexts[5], message());
	}

	@Test
	public void anotherGGNumberDropsThePreviousGameData() throws Exception {
		if (!ServerScreen.account.isLoggedIn()) {
			view().register("13800001234", "1001", "xm");
			message();
		}
		int before = ServerScreen.account.getGgNumber();
		ServerScreen.account.addScore(500);
		ServerScreen.account.addTime(60000L);
		ServerScreen.account.setPrizes(new String[] { "prize" });
		view().register("13900001111", "", "other");
		message();
		assertTrue(ServerScreen.account.getGgNumber() != before);
		assertEquals(0, ServerScreen.account.getTotalScore());
		assertEquals(0L, ServerScreen.account.getTotalTime());
		assertNull(ServerScreen.account.getAwards());
	}

	@Test
	public void updateCheckSaysTheVersionIsTheLatest() throws Exception {
		view().onAction((byte) 27);
		assertEquals("更新检测|您使用的已经是最新版本。谢谢！", message());
	}

	@Test
	public void aDownServerGivesTheNetworkErrorAfterTheRetries() throws Exception {
		System.setProperty("game.server", "http://127.0.0.1:" + TestHost.freePort() + "/gameserver/receive");
		view().onAction((byte) 27);
		assertEquals(ServerScreen.errorTexts[0] + "|" + ServerScreen.errorTexts[4], message());
		assertFalse("the waiting overlay is closed", view().isItemsShown());
	}

	@Test
	public void recommendAFriendSendsTheTextToTheNumberOnlyWithBothFilled() throws Exception {
		// The phone's messaging (stubs/wma) shows each message it receives on the standard output.
		final java.io.ByteArrayOutputStream sent = new java.io.ByteArrayOutputStream();
		java.io.PrintStream out = System.out;
		System.setOut(new java.io.PrintStream(sent, true));
		try {
			recommend(sent);
		} finally {
			System.setOut(out);
		}
	}

	private void recommend(final java.io.ByteArrayOutputStream sent) throws Exception {
		ServerScreen view = view();
		view.onAction((byte) 1);
		final Form form = (Form) TestHost.field(view, "inputForm");
		// Pressed only once the phone shows the form: the host hides the screen it replaces afterwards.
		final Display display = Display.getDisplay(GameCanvas.getInstance().getMidlet());
		assertTrue(TestHost.waitFor(() -> display.getCurrent() == form, 10000));
		String text = ((TextField) TestHost.field(view, "valueField")).getString();
		// No number: the form stays and nothing is sent.
		view.commandAction(new Command("确定", Command.OK, 1), form);
		assertNotNull(TestHost.field(view, "inputForm"));
		((TextField) TestHost.field(view, "numberField")).setString("13900002222");
		view.commandAction(new Command("确定", Command.OK, 1), form);
		assertNull("the form closes once sent", TestHost.field(view, "inputForm"));
		final String expected = "SMS to 13900002222: " + text;
		assertTrue(TestHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Boolean.valueOf(sent.toString().contains(expected));
			}
		}, 10000));
		assertEquals(1, sent.toString().split("SMS to ").length - 1);
	}

	@Test
	public void readBytesFillsTheBufferFromTheOffset() throws Exception {
		byte[] buffer = { 9, 0, 0 };
		assertEquals(2, new DataReader(new byte[] { 1, 2 }).readBytes(buffer, 1, 2));
		assertArrayEquals(new byte[] { 9, 1, 2 }, buffer);
	}

	@Test
	public void submitSendsTheRequestTypeItIsGiven() throws Exception {
		GameDownloader.sendHello();
		Request request = GameDownloader.submit(serverUrl, (byte) 2, null, (byte) 1);
		assertEquals(2, request.getType());
		assertEquals("更新检测|您使用的已经是最新版本。谢谢！", message());
	}

	@Test
	public void aScheduledTaskRunsOnceAfterItsDelay() throws Exception {
		final int[] runs = new int[1];
		TaskScheduler.getInstance().schedule(new Runnable() {
			public void run() {
				runs[0]++;
			}
		}, 500);
		Thread.sleep(100);
		assertEquals("not before the delay", 0, runs[0]);
		assertTrue(TestHost.waitFor(() -> runs[0] > 0, 5000));
		Thread.sleep(300);
		assertEquals(1, runs[0]);
	}
}
