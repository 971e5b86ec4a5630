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
 * Up/down and 5 or the left soft key choose, the right soft key goes back.
 */
public final class GameMenu {

    public static int       selection;
    public static Player    player;
    public static Animation animation;
    private static int      page;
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
        if( page == 0 ) {
            if( Input.isPressed( 1 ) ) {
                selection = ( selection + ENTRIES.length - 1 ) % ENTRIES.length;
                Input.clear( );
            } else if( Input.isPressed( 2 ) ) {
                selection = ( selection + 1 ) % ENTRIES.length;
                Input.clear( );
            } else if( Input.isPressed( 20480 ) ) {
                Input.clear( );
                choose( selection );
            } else if( Input.isPressed( 8192 ) ) {
                Input.clear( );
                GameCanvas.setScene( 4 );
            }
        } else if( Input.isPressed( 8192 | 20480 ) ) {
            Input.clear( );
            if( page == 11 ) GameCanvas.setScene( 4 );
            else page = 0;
        }
    }

    private static void choose(int entry) {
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

    public static void paint(Graphics g) {
        GameCanvas.fillScreen( g, 0 );
        g.setFont( Style.fontNormal );
        Util.drawFrame( g, new int[] {20, 20, 280, 200}, null, Style.softKeyLabels[1], 16764672, 9262607 );
        int y = 40;
        switch( page ) {
            case 0:
                for( int i = 0; i < ENTRIES.length; i++ ) {
                    Util.drawText( g, ENTRIES[i], 160, BOXES[i][1] + 2, Graphics.HCENTER | Graphics.TOP,
                            i == selection ? 0xffffff : 16764672, 9262607 );
                }
                break;
            case 1: {
                short[] s = player.stats;
                int money = SaveGame.protectedValues[0] == null ? 0 : SaveGame.protectedValues[0].value;
                String[] lines = {"\u7b49\u7ea7 " + s[19], "HP " + s[0] + "/" + s[1], "MP " + s[2] + "/" + s[3],
                    "EXP " + s[35] + "/" + s[11], "\u91d1\u94b1 " + money};
                for( int i = 0; i < lines.length; i++ ) {
                    Util.drawText( g, lines[i], 60, y + i * 24, Graphics.LEFT | Graphics.TOP, 0xffffff, 0 );
                }
                break;
            }
            case 2:
                for( int i = 0; i < player.items.size( ) + player.specialItems.size( ); i++ ) {
                    Frame f = (Frame) ( i < player.items.size( ) ? player.items.elementAt( i )
                            : player.specialItems.elementAt( i - player.items.size( ) ) );
                    Util.drawText( g, f.getName( ), 60, y + i * 20, Graphics.LEFT | Graphics.TOP, 0xffffff, 0 );
                }
                break;
            case 3:
                Util.drawText( g, result, 160, 110, Graphics.HCENTER | Graphics.TOP, 0xffffff, 0 );
                break;
            default: {
                int task = FlagTable.variables[0];
                String text = task >= 0 && task < Texts.taskNames.length ? Texts.taskNames[task] : "";
                String[] lines = Util.wrapText( text, Style.fontNormal, 240 );
                for( int i = 0; i < lines.length; i++ ) {
                    Util.drawText( g, lines[i], 40, y + i * 20, Graphics.LEFT | Graphics.TOP, 0xffffff, 0 );
                }
                break;
            }
        }
    }

    /** A touch on an entry selects it, a second touch chooses it; the bottom right goes back. */
    public static void pointerPressed(int x, int y) {
        if( x >= 240 && y >= 200 ) {
            GameCanvas.pressKey( 7 );
            return;
        }
        if( page != 0 ) return;
        int entry = hitTest( x, y, BOXES );
        if( entry < 0 ) return;
        if( entry == selection ) choose( entry );
        else selection = entry;
    }

    /** The value (field 4) of the box {x1, y1, x2, y2, value} hit, or -1. */
    public static int hitTest(int x, int y, short[][] boxes) {
        for( int i = 0; i < boxes.length; i++ ) {
            if( Util.contains( x, y, boxes[i] ) ) return boxes[i][4];
        }
        return -1;
    }
}
