package unnamed;

/**
 * Keys as bits: 1 up, 2 down, 4 left, 8 right, 1024 '*', 2048 '#', 4096 left soft, 8192 right soft,
 * 16384 fire/5, and 32768 any other key (so that "any key" sees it). keys is the set held now, as
 * GameCanvas's keyPressed/keyReleased keep it. A key going down is latched until the next poll,
 * and poll hands it to the frame that follows: isPressed sees each press in exactly one frame (a
 * tap shorter than a frame is not lost, a key held over several frames does not repeat), plus any
 * bit the game sets in keys itself (the dialog's automatic confirm). isHeld also sees held keys,
 * for walking. (Counting held keys in isPressed too, a normal 100 ms press acted in two 80 ms
 * frames: a menu cursor moved twice and a confirming key also answered the next prompt.)
 */
public final class Input {

    public static int keys;
    private static int down;
    private static int latched;
    private static int pressed;

    public static void setKeys(int k) {
        latched |= k & ~down;
        down = k;
        keys = k;
    }

    public static int mapKey(int code) {
        switch( code ) {
            case -1: case 1: case '2': return 1;
            case -2: case 2: case '8': return 2;
            case -3: case 3: case '4': return 4;
            case -4: case 4: case '6': return 8;
            case -5: case 5: case '5': return 16384;
            case -6: case 6: return 4096;
            case -7: case 7: return 8192;
            case '1': return 5;
            case '3': return 9;
            case '*': return 1024;
            case '#': return 2048;
            default: return 32768;
        }
    }

    /** Any bit of mask pressed before this frame's poll, or set in keys by the game. */
    public static boolean isPressed(int mask) {
        return ( ( pressed | ( keys & ~down ) ) & mask ) != 0;
    }

    /** Any bit of mask held now or pressed before this frame's poll. */
    public static boolean isHeld(int mask) {
        return ( ( keys | pressed ) & mask ) != 0;
    }

    public static boolean anyKeyPressed() {
        return ( pressed | ( keys & ~down ) ) != 0;
    }

    public static void poll() {
        pressed = latched;
        latched = 0;
    }

    public static void clear() {
        keys = 0;
        down = 0;
        latched = 0;
        pressed = 0;
    }
}
