package game;

import javax.microedition.lcdui.Graphics;

import unnamed.Animation;
import unnamed.FlagTable;
import unnamed.Input;
import unnamed.Player;
import unnamed.SaveGame;
import unnamed.Style;
import unnamed.Texts;

/**
 * The game menu (scene 20). Page 0 lists status, items, save, sound settings (scene 21), system
 * (the pause menu, scene 7) and back to play; pages 1 and 2 show the status and the items, page 3
 * the result of a save; page 11 is the task page (Texts.taskNames[FlagTable.variables[0]]).
 * Up/down and 5 or the left soft key choose, the right soft key goes back (Input reports each press
 * once). A touch on an entry chooses it.
 */
public final class GameMenu {

    public static int       selection;
    public static Player    player;
    public static Animation animation;
    static int              page;
    private static String   result;

    private static final String[] ENTRIES = {"\u72b6\u6001", "\u7269\u54c1", "\u4fdd\u5b58", "\u97f3\u4e50\u8bbe\u7f6e",
        "\u7cfb\u7edf", "\u8fd4\u56de\u6e38\u620f"};

    /** Each is {x1, y1, x2, y2, entry}. */
    private static final short[][] BOXES = new short[ENTRIES.length][];

    static {
        for( int i = 0; i < ENTRIES.length; i++ ) {
            BOXES[i] = new short[] {100, (short) ( 50 + i * 24 ), 220, (short) ( 72 + i * 24 ), (short) i};
        }
    }

    public static void open(int p) {
        page = p;
        selection = 0;
    }

    public static void update() {
        int pressed = 0;
        for( int bit = 1; bit <= 16384; bit <<= 1 ) {
            if( Input.isPressed( bit ) ) pressed |= bit;
        }
        if( page == 0 ) {
            if( ( pressed & 1 ) != 0 ) {
                selection = ( selection + ENTRIES.length - 1 ) % ENTRIES.length;
            } else if( ( pressed & 2 ) != 0 ) {
                selection = ( selection + 1 ) % ENTRIES.length;
            } else if( ( pressed & 20480 ) != 0 ) {
                choose( selection );
            } else if( ( pressed & 8192 ) != 0 ) {
                Input.clear( );
                GameCanvas.setScene( 4 );
            }
        } else if( ( pressed & ( 8192 | 20480 ) ) != 0 ) {
            if( page == 11 ) {
                Input.clear( );
                GameCanvas.setScene( 4 );
            } else page = 0;
        }
    }

    private static void choose(int entry) {
        Input.clear( );
        switch( entry ) {
            case 0:
                page = 1;
                break;
            case 1:
                page = 2;
                break;
            case 2:
                result = SaveGame.save( SaveGame.NAME ) ? "\u4fdd\u5b58\u6210\u529f" : "\u4fdd\u5b58\u5931\u8d25";
                page = 3;
                break;
            case 3:
                GameCanvas.setScene( 21 );
                break;
            case 4:
                GameCanvas.setScene( 7 );
                break;
            default:
                GameCanvas.setScene( 4 );
                break;
        }
    }

    /** The text lines of pages 1, 2, 3 and 11. */
    static String[] lines() {
        switch( page ) {
            case 1: {
                short[] s = player.stats;
                int money = SaveGame.protectedValues[0] == null ? 0 : SaveGame.protectedValues[0].value;
                return new String[] {"\u7b49\u7ea7 " + s[19], "HP " + s[0] + "/" + s[1], "MP " + s[2] + "/" + s[3],
                    "EXP " + s[35] + "/" + s[11], "\u91d1\u94b1 " + money};
            }
            case 2: {
                int n = player.items.size( );
                String[] names = new String[n + player.specialItems.size( )];
                for( int i = 0; i < names.length; i++ ) {
                    names[i] = ( (Frame) ( i < n ? player.items.elementAt( i )
                            : player.specialItems.elementAt( i - n ) ) ).getName( );
                }
                return names;
            }
            case 3:
                return new String[] {result};
            default: {
                int task = FlagTable.variables[0];
                String text = task >= 0 && task < Texts.taskNames.length ? Texts.taskNames[task] : "";
                return Util.wrapText( text, Style.fontNormal, 240 );
            }
        }
    }

    public static void paint(Graphics g) {
        GameCanvas.fillScreen( g, 0 );
        g.setFont( Style.fontNormal );
        Util.drawFrame( g, new int[] {20, 20, 280, 200}, null, Style.softKeyLabels[1], 16764672, 9262607 );
        if( page == 0 ) {
            for( int i = 0; i < ENTRIES.length; i++ ) {
                Util.drawText( g, ENTRIES[i], 160, BOXES[i][1] + 2, Graphics.HCENTER | Graphics.TOP,
                        i == selection ? 0xffffff : 16764672, 9262607 );
            }
            return;
        }
        String[] lines = lines( );
        for( int i = 0; i < lines.length; i++ ) {
            Util.drawText( g, lines[i], page == 3 ? 160 : 60, page == 3 ? 110 : 40 + i * 22,
                    ( page == 3 ? Graphics.HCENTER : Graphics.LEFT ) | Graphics.TOP, 0xffffff, 0 );
        }
    }

    /** A touch on an entry chooses it (as 5 does, in the game thread); the bottom right goes back. */
    public static void pointerPressed(int x, int y) {
        if( x >= 240 && y >= 200 ) {
            GameCanvas.pressKey( 7 );
            return;
        }
        if( page != 0 ) return;
        int entry = hitTest( x, y, BOXES );
        if( entry < 0 ) return;
        selection = entry;
        GameCanvas.pressKey( 5 );
    }

    /** The value (field 4) of the box {x1, y1, x2, y2, value} hit, or -1. */
    public static int hitTest(int x, int y, short[][] boxes) {
        for( int i = 0; i < boxes.length; i++ ) {
            if( Util.contains( x, y, boxes[i] ) ) return boxes[i][4];
        }
        return -1;
    }
}
