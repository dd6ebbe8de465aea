/*
 * Turns raw key presses into KeyEvents with small type codes and paces them for the game loop.
 * onKey keeps at most one pending event: it drops presses that follow within the current delay,
 * and it flushes the pending event to a FIFO buffer when a later press arrives. keyReleased also
 * flushes it. poll, called once per frame, drains the buffer first and otherwise offers the
 * pending event once it has been held long enough. reset empties both and runs on screen changes.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class KeyEventQueue {
    private long repeatDelay = 120L;
    private long holdTimeout = 200L;

    /**
     * Takes repeatDelay's 120 ms because field initialisers run in order.
     */
    private long currentDelay = this.repeatDelay;

    private ObjectList eventBuffer = new ObjectList(10, 10);

    private KeyEvent pendingEvent;

    public final void onKey(int keyCode, int gameAction) {
        // 99 marks a key with no mapping. Digits map to 10..19, star to 20, pound to 21,
        // directions to 3..6, fire to 7, and the listed device codes to 2 or 1.
        int type = 99;
        // number keys first, then game actions, then device specific key codes
        switch (keyCode) {
            case Canvas.KEY_POUND: type = 21; break;
            case Canvas.KEY_STAR: type = 20; break;
            case Canvas.KEY_NUM0: type = 10; break;
            case Canvas.KEY_NUM1: type = 11; break;
            case Canvas.KEY_NUM2: type = 12; break;
            case Canvas.KEY_NUM3: type = 13; break;
            case Canvas.KEY_NUM4: type = 14; break;
            case Canvas.KEY_NUM5: type = 15; break;
            case Canvas.KEY_NUM6: type = 16; break;
            case Canvas.KEY_NUM7: type = 17; break;
            case Canvas.KEY_NUM8: type = 18; break;
            case Canvas.KEY_NUM9: type = 19; break;
            default:
                switch (gameAction) {
                    case Canvas.UP: type = 3; break;
                    case Canvas.LEFT: type = 5; break;
                    case Canvas.RIGHT: type = 6; break;
                    case Canvas.DOWN: type = 4; break;
                    case Canvas.FIRE: type = 7; break;
                    default:
                        switch (keyCode) {
                            case -203: case -22: case -11: case -7: case 22: type = 2; break;
                            case -202: case -21: case -10: case -6: case 21: type = 1; break;
                            default: break;
                        }
                        break;
                }
                break;
        }


        long now = System.currentTimeMillis();
        KeyEvent event = new KeyEvent((byte)type, now);

        if (this.pendingEvent == null) {
            this.pendingEvent = event;
        }
        else if (event.getTime() - this.pendingEvent.getTime() >= this.currentDelay) {
            flushPending();
            this.pendingEvent = event;
        }
    }

    public final void flushPending() {
        if (this.pendingEvent == null) return;

        this.eventBuffer.add(this.pendingEvent);

        this.pendingEvent = null;
    }

    /**
     * Removes and returns the buffer head. Otherwise it returns the pending key once it
     * has been held over 200 ms; a key pressed at t and polled at t+250 is returned. The repeat
     * delay is shortened by the returned key's reduction and restored when nothing is returned.
     */
    public final KeyEvent poll() {
        KeyEvent key = null;

        if (this.eventBuffer.size() != 0) {

            key = (KeyEvent) this.eventBuffer.removeAt(0);
        } else if (this.pendingEvent != null) {
            long delta = System.currentTimeMillis() - this.pendingEvent.getTime();

            // The pending key is returned but stays pending, so each later poll past the timeout
            // returns it again until it is flushed or reset.
            if (delta > this.holdTimeout) key = this.pendingEvent;
        }
        if (key == null) {
            this.currentDelay = this.repeatDelay;
            return null;
        }
        // A key with a reduction of 40 narrows the next acceptance window in onKey to 80 ms.
        this.currentDelay = this.repeatDelay - key.getDelayReduction();

        return key;
    }

    public final void reset() {
        this.pendingEvent = null;
        this.currentDelay = this.repeatDelay;
        this.eventBuffer.clear();
    }
}
