/*
 * Holds a key code and a time value, both fixed at construction; Menu.handleKey and
 * Panel.handleEvent branch on the key code.
 */
package unnamed;

// A key code with a time value

public final class KeyEvent {

    private byte keyCode;
    private long time;

    private int count;

    public KeyEvent (final byte key, final long time) {
        keyCode = key;
        this.time = time;
    }

    public final byte getKeyCode () {
        return keyCode;
    }

    public final long getTime () {
        return time;
    }



    public final int getDelayReduction () {
        count++;
        return 0;
    }
}
