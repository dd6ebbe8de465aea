/*
 * Runs the game on a MIDP canvas. The constructor reads device settings from a resource; the first
 * paint creates the key queue and starts a loop thread; run then ticks the current screen about
 * every 50 ms until stop is called. Each unpaused frame either hands one queued key event to the
 * screen or parses one network packet into sub-commands for screen.onData, then calls screen.run
 * and repaint. The paused and running flags are shared between UI callbacks and that thread, and
 * initialize supplies the network worker the loop reads.
 */
package unnamed;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.MediaException;

import midlet.Midlet;

public final class GameCanvas extends Canvas implements Runnable {
    private static Logger logger = Logger.forTag("Main");

    /* ═══ singleton ══════════════════════════════════════════════════════ */

    private static GameCanvas instance;

    /* ═══ parent ═════════════════════════════════════════════════════════ */

    private final Midlet midlet;
    private final Display  display;

    /* ═══ game‑loop state ════════════════════════════════════════════════ */

    private volatile boolean running;
    /**
     * Starts true, so the loop idles in one-second sleeps until showNotify or resume clears it. It
     * is volatile because UI callbacks write it while the loop thread reads it.
     */
    private volatile boolean paused        = true;
    private boolean fullScreen    = true;
    /**
     * Guards the one-time setup done in paint.
     */
    private boolean started;

    /* ═══ input ══════════════════════════════════════════════════════════ */

    private KeyEventQueue   keyQueue;

    /* ═══ screens ════════════════════════════════════════════════════════ */

    private GameMain          screen;        // currently displayed
    private GameMain                     defaultScreen;  // first screen shown on first paint

    /** Device profile read from the config file, 2 if it can't be parsed. */
    public  static byte profile;

    /**
     * Holds "10001" until newSessionId replaces it.
     */
    public static String   sessionId = "10001";

    public static    String platform;

    public HttpWorker network;

    private GameDownloader downloader;

    /**
     * Configured screen size, passed to Screen in place of the canvas's own size.
     */
    private int height;
    private int width;

    /* ═════════════════════════════════════════════════════════════════════
       CONSTRUCTION
       ════════════════════════════════════════════════════════════════════ */

    public GameCanvas(Midlet midlet, Display display) {
        this.midlet  = midlet;
        this.display = display;

        // Set first because paint starts the loop thread on instance, and other code reaches the
        // canvas through getInstance.
        instance = this;
        
        // loadConfig always returns four strings, falling back to built-in defaults, so the
        // indexes below exist.
        String[] values = loadConfig("/MobileInfo.txt");
        platform = values[0];

        // If either number fails to parse, width becomes 176 even when it parsed, and height takes
        // the canvas's reported height.
        try { this.width  = Integer.parseInt(values[1]); this.height = Integer.parseInt(values[2]); }
        catch (NumberFormatException ex) { this.width = 176; this.height = getHeight(); }
        try { profile = Byte.parseByte(values[3]); } catch (NumberFormatException ex) { profile    = 2; }
    }

    public static GameCanvas getInstance() { return instance; }

    public final void initialize() {
        // run calls network on every unpaused frame, so this has to be set before the loop can do
        // real work.
        this.network = HttpWorker.getInstance();

        if (this.downloader == null) {
            this.downloader = new GameDownloader(this);
        }

        // showScreen also clears queued keys, so it is skipped when the canvas is already current.
        if (!this.isShown()) {
            this.showScreen(this);
        }

        this.applyFullScreen(fullScreen);
    }

    protected final void hideNotify() { this.paused = true; }

    /**
     * Music restarts only on a paused-to-shown change with sound enabled. A MediaException is
     * printed and the canvas still resumes.
     */
    protected final void showNotify() {
        if (this.paused) {
            this.paused = false;
            try {
                if (GameSettings.soundOn && GameSettings.getInstance().music != null) GameSettings.getInstance().music.play();
            } catch (MediaException e) { e.printStackTrace(); }
        }
    }

    public final void pause()       { this.paused  = true;  }
    public final void resume()      { this.paused = false; }
    public final boolean isPaused() { return paused;  }
    public final void stop()        { this.running = false; }
    /**
     * A null displayable fails here instead of reaching Display. Pending and buffered keys are
     * dropped on every switch; keyQueue is null until the first paint, hence the check.
     */
    public final void showScreen(Displayable displayable) { 
        if (displayable == null)
            throw new NullPointerException("setCurrent()  displayable = null");
        if (this.keyQueue != null) this.keyQueue.reset(); 
        this.display.setCurrent(displayable);
    }

    /* canvas */

    private void applyFullScreen(boolean fullScreenMode) {
        super.setFullScreenMode(fullScreenMode);
        // The screen size comes from the configured width and height, not from the canvas's
        // reported size.
        Screen.setScreenWidth(this.width);
        Screen.setScreenHeight(this.height);
    }

    /**
     * The first call does the setup: full-screen mode and sizes, a new key queue, and the loop
     * thread, which polls keyQueue and so needs it to exist first.
     */
    protected final void paint(Graphics graphics) {
        if (!this.started) {
            this.applyFullScreen(this.fullScreen);

            this.keyQueue = new KeyEventQueue();

            /* start the game‑loop thread */
            this.running  = true;
            new Thread(instance).start();

            this.started  = true;

            // Falls back to the GameMain singleton when no default screen was set.
            if (this.defaultScreen == null)
                this.defaultScreen = GameMain.getInstance();

            // Switching to the default screen clears the key queue so earlier presses don't reach
            // it.
            if (this.defaultScreen != null && (this.screen == null || ! this.screen.equals(this.defaultScreen))) {
                this.screen = this.defaultScreen;
                this.keyQueue.reset();
            }
        }

        if (this.screen != null) {
            this.screen.paint(graphics);
        }
    }

    /**
     * getGameAction may throw for a code that is not a valid key. The action then stays 0, which
     * matches no Canvas game action, so KeyEventQueue falls back to the raw key code.
     */
    protected final void keyPressed(int keyCode) {
        int gameAction = 0;
        try {
            gameAction = getGameAction(keyCode);
        }
        catch (RuntimeException e) {
            e.printStackTrace();
        }

        this.keyQueue.onKey(keyCode, gameAction);
    }

    /**
     * Moves a held key into the buffer, so a press released before the hold timeout is still
     * delivered.
     */
    protected final void keyReleased(int keyCode) {
        this.keyQueue.flushPending();
    }

    public final void resetKeys() {
        this.keyQueue.reset();
    }

    public final void run() {
        Request request;
        DataReader stream;

        while (this.running) {
            try {
                // Idle frames sleep one second before checking again.
                if (this.paused || this.screen == null) {
                    sleepMillis(1000L);
                } else {
                    final long frameStart = System.currentTimeMillis();

                    // Input reaches the screen only on frames where no response is waiting. On
                    // other frames, at most one packet is handled instead.
                    if (this.network.responsesEmpty()) {
                        KeyEvent event = this.keyQueue.poll();
                        if (event != null) this.screen.handleInput(event);
                    } else {
                        CommandPacket packet;
                        if ((packet = this.network.takeResponse()) != null) {
                            request = packet.getOwner();
                            switch (packet.getCommand()) {

                                case 1:     // server response
                                    // A response whose request was cancelled is dropped unparsed.
                                    if (request != null && request.isCancelled()) break;
                                    stream = null;
                                    try {
                                        byte[] msg = packet.getPayload();
                                        // A null payload only leaves the switch; the finally block
                                        // still runs with stream null.
                                        if (msg == null) break;
                                        stream = new DataReader(msg);
                                        int flag = stream.readInt();
                                        // The header is a 4-byte magic int, a 4-byte int, a 1-byte
                                        // command count and a 4-byte body length, 13 bytes in all.
                                        // Any mismatch throws into the retry path below.
                                        if (flag != 460817)
                                            throw new Exception("301");

                                        int packetId  = stream.readInt();
                                        byte cmdNums   = stream.readByte();
                                        // cmdNums is a signed byte, so only counts 1 to 127 pass.
                                        if (cmdNums <= 0)
                                            throw new Exception("500");
                                        
                                        int length   = stream.readInt();
                                        
                                        // The body must fit after the 13-byte header: a 113-byte
                                        // message allows a length of at most 100.
                                        if (length < 0 || length > msg.length - 13)
                                            throw new Exception("500");

                                        byte[] body   = new byte[length];
                                        stream.readFully(body);
                                        this.dispatchResponses(cmdNums, body);
                                    }
                                    catch (Exception e) {
                                        // Any failure here, including one thrown by screen.onData
                                        // inside dispatchResponses, re-enqueues the request when
                                        // it allows a retry. Without an owner the packet is simply
                                        // dropped.
                                        if (request != null && request.canRetry()) this.network.enqueue(request);
                                    } finally { if (stream != null) stream.close(); }
                                    break;
                                case 3:
                                case 4:
                                case 5:
                                    // Commands 3, 4 and 5 carry no data and reach the screen as
                                    // code -99 with a null body.
                                    this.screen.onData((byte) -99, null);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }

                    // The screen advances every frame, whether or not input or a packet was
                    // handled.
                    this.screen.run();

                    repaint();

                    final long elapsed = System.currentTimeMillis() - frameStart;

                    // Aims for 50 ms frames. A frame that took 30 ms sleeps 20, and one that took
                    // 50 ms or more does not sleep.
                    sleepMillis(50L - elapsed);
                }
            } catch (Exception e) { }
        }

        // Reached only after stop clears running; the loop then asks the midlet to quit.
        Midlet.quit();
    }

    private static void sleepMillis(long millis) {
        // Zero or negative waits return at once, and an interruption just ends the sleep early.
        if (millis <= 0) return;
        try { java.lang.Thread.sleep(millis); }
        catch (InterruptedException e) { }
    }

    /**
     * The body holds count records, each a command byte, a 4-byte length and that many bytes,
     * passed in order to screen.onData. For count 2, the 12 bytes 5, 0,0,0,2, a, b, 7, 0,0,0,0
     * give onData(5, {a,b}) then onData(7, {}). Any read, length or handler error is rethrown as
     * "302".
     */
    private void dispatchResponses(int count, byte[] data) throws Exception {
        DataReader stream = new DataReader(data);
        try{
                        
            try {
                for (int idx = 0; idx < count; idx++) {
                    byte cmd = stream.readByte();
                    int len = stream.readInt();

                    if (len < 0 || len > data.length)
                        throw new Exception("302");

                    byte[] body = new byte[len];

                    stream.readFully(body);

                    this.screen.onData(cmd, body);
                }
            } catch (Exception e) {
                throw new Exception("302");
            }
        } finally {
            stream.close();
        }
    }

    public final Midlet getMidlet() {
        return this.midlet;
    }

    /**
     * Reads the resource twice: once byte by byte to learn its size, then into a buffer of that
     * size. Four fields are taken in order, each ending at a "|", so "nokia|176|220|1|" fills all
     * four. A missing resource keeps every default. A missing separator makes substring throw,
     * returning the fields parsed so far with defaults for the rest.
     */
    private String[] loadConfig(String path) {
        String[] values = {
            "nokia", "176", "220", "1"
        };
        InputStream stream;
        int pos = 0;
        int size = 0;

        try {
            stream = getClass().getResourceAsStream(path);
            while (stream.read() != -1) {
                size++;
            }
            stream.close();
        }
        catch (Exception ex) {
            return values;
        }

        byte[] data = new byte[size];

        try {
            stream = getClass().getResourceAsStream(path);
            stream.read(data);
            stream.close();

            String raw = new String(data, "UTF-8");
            for (int i = 0; i < values.length; i++) {
                int sep = raw.indexOf("|", pos);
                values[i] = raw.substring(pos, sep);
                pos       = sep + 1;
            }
        }
        catch (Exception ex) {
            return values;
        }

        return values;
    }

    public static String newSessionId() {
        // Builds "millis_n", where n comes from a random long reduced modulo 100000. The result is
        // stored in the static sessionId and returned.
        sessionId  = System.currentTimeMillis() + "_";
        sessionId += Math.abs(new Random().nextLong()) % 100000L;
        return sessionId;
    }

    public final void vibrate(int millis) {
        // Vibrates only when the settings allow it.
        if (GameSettings.getInstance().getVibrate()) this.display.vibrate(millis);
    }

    /**
     * The select sound plays only when the settings enable sound.
     */
    public final void playSelectSound() {
        if (GameSettings.soundOn) AlertType.CONFIRMATION.playSound(this.display);
    }
}
