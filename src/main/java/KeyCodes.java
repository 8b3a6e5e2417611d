import javax.microedition.lcdui.Canvas;

/**
 * Turns the phone's raw key codes into the numbers the handlers compare: Canvas.UP (1), DOWN (6),
 * LEFT (2), RIGHT (5), FIRE (8), CONFIRM for the left soft key and CANCEL for the right one. Any other code,
 * digits included, comes back unchanged, so a mapped value maps to itself.
 */
public final class KeyCodes {

    // No key sends these codes, so toAction(CONFIRM) stays CONFIRM.
    public static final int CONFIRM = 20;
    public static final int CANCEL = 21;
    // The menu and the SMS shop compare with these names for the same two keys.
    public static final int KEY_OK = CONFIRM, SELECT = CONFIRM;
    public static final int KEY_BACK = CANCEL, BACK = CANCEL;

    // Raw codes, MicroEmulator's defaults; GameData.loadGameConfig replaces them from keyset.txt.
    public static int up = -1;
    public static int down = -2;
    public static int left = -3;
    public static int right = -4;
    public static int confirm = -5;
    public static int leftSoft = -6;
    public static int rightSoft = -7;

    public static int toAction(int raw) {
        if (raw == CONFIRM || raw == CANCEL) {
            return raw;
        }
        if (raw == leftSoft) {
            return CONFIRM;
        }
        if (raw == rightSoft) {
            return CANCEL;
        }
        if (raw == up) {
            return Canvas.UP;
        }
        if (raw == down) {
            return Canvas.DOWN;
        }
        if (raw == left) {
            return Canvas.LEFT;
        }
        if (raw == right) {
            return Canvas.RIGHT;
        }
        if (raw == confirm) {
            return Canvas.FIRE;
        }
        return raw;
    }
}
