package unnamed;

import javax.microedition.lcdui.Graphics;

import game.Util;

/**
 * What is drawn over the map: the boss bar, messages, the screen shake, the letterbox of a cutscene
 * (mode 0; 3 is play) and the dialog boxes. A box record is int[8]: x, y, w, h, speed (px a frame
 * it grows by), style (border color), open (its current height), state (0 opening, 1 open,
 * 2 closing). boxOpen is true once every box is fully open.
 */
public final class Hud {

    public static int      frameTime;
    private static long    lastTick;

    public static boolean  boxOpen;
    public static int      boxStyle = 0xc0a060;
    public static int[]    dialogBox;
    public static int[]    choiceBox;
    private static int[][] boxes = new int[2][];

    public static int      messageCount;
    public static int      messageTimer;
    private static String[] messages = new String[4];

    public static boolean  slowScript;
    private static int     mode = 3;
    private static int     mapModeFlags;

    public static boolean  bossShown;
    private static int     bossMax, bossValue, bossHideTicks;

    private static int     shakeSize;
    private static long    shakeEnd;

    /** Milliseconds since the last call. */
    public static int tick() {
        long now = System.currentTimeMillis( );
        int dt = lastTick == 0 ? 0 : (int) ( now - lastTick );
        lastTick = now;
        return dt;
    }

    /** A new box that grows open by speed px a frame; a box still closing gives way to it. */
    public static int[] createBox(int x, int y, int w, int h, int speed, int style, int slot) {
        int[] box = {x, y, w, h, speed, style, 0, 0};
        for( int i = 0; i < boxes.length; i++ ) {
            if( boxes[i] != null && boxes[i][7] == 2 ) boxes[i] = null;
        }
        for( int i = 0; i < boxes.length; i++ ) {
            if( boxes[i] == null ) {
                boxes[i] = box;
                break;
            }
        }
        boxOpen = false;
        return box;
    }

    public static void closeBox(int[] box) {
        if( box != null ) box[7] = 2;
        boxOpen = false;
    }

    public static void freeBox(int[] box) {
        for( int i = 0; i < boxes.length; i++ ) {
            if( boxes[i] == box ) boxes[i] = null;
        }
        if( box == dialogBox ) dialogBox = null;
        if( box == choiceBox ) choiceBox = null;
        boxOpen = false;
    }

    public static void showMessage(String text) {
        if( messageCount == messages.length ) {
            System.arraycopy( messages, 1, messages, 0, messages.length - 1 );
            messageCount--;
        }
        messages[messageCount++] = text;
        messageTimer = 25;
    }

    /**
     * 0 the letterbox of a cutscene: while it lasts the map runs with mode flag 8 (no HUD, no game
     * menu, so the left soft key skips the cutscene); 3 play gives the map its own flags back and
     * drops the keys held (a skip does not go on into play).
     */
    public static void setMode(int m) {
        if( m == 0 && mode != 0 ) {
            mapModeFlags = ObjectTypes.modeFlags;
            ObjectTypes.modeFlags |= 8;
        } else if( m != 0 && mode == 0 ) {
            ObjectTypes.modeFlags = mapModeFlags;
            Input.clear( );
        }
        mode = m;
        slowScript = false;
    }

    /** Shakes the view by size px for ms milliseconds. */
    public static void shake(int size, int ms) {
        shakeSize = size;
        shakeEnd = System.currentTimeMillis( ) + ms;
    }

    static int shakeOffset() {
        if( shakeSize == 0 || System.currentTimeMillis( ) > shakeEnd ) return 0;
        return ( ( System.currentTimeMillis( ) / 40 & 1 ) == 0 ) ? shakeSize : -shakeSize;
    }

    public static void showBossBar(int max) {
        bossShown = true;
        bossMax = Math.max( 1, max );
        bossValue = max;
        bossHideTicks = 0;
    }

    public static void updateBossBar(int value) {
        bossValue = Math.max( 0, value );
    }

    /** Sets the boss bar to value and hides it after frames frames. */
    public static void setBar(int value, int frames) {
        bossValue = value;
        bossHideTicks = frames;
    }

    /** Grows and shrinks the boxes, counts the message and boss bar timers. */
    public static void update() {
        int open = 0, live = 0;
        for( int i = 0; i < boxes.length; i++ ) {
            int[] b = boxes[i];
            if( b == null ) continue;
            if( b[7] == 0 && ( b[6] += b[4] ) >= b[3] ) {
                b[6] = b[3];
                b[7] = 1;
            } else if( b[7] == 2 && ( b[6] -= b[4] ) <= 0 ) {
                boxes[i] = null;
                continue;
            }
            live++;
            if( b[7] == 1 ) open++;
        }
        boxOpen = live > 0 && open == live;
        if( messageTimer > 0 && --messageTimer == 0 && messageCount > 0 ) {
            System.arraycopy( messages, 1, messages, 0, messages.length - 1 );
            if( --messageCount > 0 ) messageTimer = 25;
        }
        if( bossHideTicks > 0 && --bossHideTicks == 0 ) bossShown = false;
    }

    public static void paint(Graphics g) {
        g.setClip( 0, 0, 320, 240 );
        if( mode == 0 ) {
            g.setColor( 0 );
            g.fillRect( 0, 0, 320, 24 );
            g.fillRect( 0, 216, 320, 24 );
        }
        if( bossShown ) {
            g.setColor( 0x400000 );
            g.fillRect( 60, 222, 200, 8 );
            g.setColor( 0xff2020 );
            g.fillRect( 60, 222, 200 * Math.min( bossValue, bossMax ) / bossMax, 8 );
            g.setColor( 0xffffff );
            g.drawRect( 59, 221, 201, 9 );
        }
        for( int i = 0; i < messageCount; i++ ) {
            Util.drawText( g, messages[i], 160, 40 + i * ( Style.lineHeight + 2 ), Graphics.HCENTER | Graphics.TOP,
                    0xffff00, 0 );
        }
    }

    /** The dialog boxes, growing from their middle. */
    public static void paintOverlay(Graphics g) {
        g.setClip( 0, 0, 320, 240 );
        for( int i = 0; i < boxes.length; i++ ) {
            int[] b = boxes[i];
            if( b == null ) continue;
            int top = b[1] + ( b[3] - b[6] ) / 2;
            g.setColor( 0x101030 );
            g.fillRect( b[0], top, b[2], b[6] );
            g.setColor( b[5] );
            g.drawRect( b[0], top, b[2] - 1, Math.max( 0, b[6] - 1 ) );
        }
    }

    public static void release() {
        boxes = new int[2][];
        dialogBox = null;
        choiceBox = null;
        boxOpen = false;
    }

    public static void reset() {
        release( );
        messageCount = 0;
        messageTimer = 0;
        bossShown = false;
        shakeSize = 0;
        mode = 3;
        slowScript = false;
        Entity.cameraLock = 0;
    }
}
