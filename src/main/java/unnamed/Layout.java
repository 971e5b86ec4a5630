package unnamed;

import javax.microedition.lcdui.Graphics;

import game.GameCanvas;
import game.Util;

/**
 * UI rects by (group, element), each {x, y, w, h} with a fill color (-1 none) and a border color
 * (-1 none), from /bin/layout.bin: a count, then per rect "group element x y w h fill border".
 * Group 8 is the dialog (1 panel of type 1, 2 panel, 3/4 text with/without portrait, 5 text of
 * type 1, 6 portrait), group 10 the HUD (1..3 panels and bars, 4 HP, 5 MP, 6 EXP bar, 7 level).
 */
public final class Layout {

    private static short[][][] rects = new short[16][][];
    private static int[][][]   colors = new int[16][][];

    public Layout() {
        load( null );
    }

    /** Loads the groups listed (all when null). */
    public static void load(int[] groups) {
        DataReader r = new DataReader( "/bin/layout.bin" );
        int n = r.nextInt( );
        for( int i = 0; i < n; i++ ) {
            int group = r.nextInt( ), element = r.nextInt( );
            short[] rect = r.shorts( 4 );
            int fill = r.nextInt( ), border = r.nextInt( );
            if( groups != null && !listed( groups, group ) ) continue;
            if( rects[group] == null || rects[group].length <= element ) {
                short[][] grown = new short[element + 1][];
                int[][] grownColors = new int[element + 1][];
                if( rects[group] != null ) {
                    System.arraycopy( rects[group], 0, grown, 0, rects[group].length );
                    System.arraycopy( colors[group], 0, grownColors, 0, colors[group].length );
                }
                rects[group] = grown;
                colors[group] = grownColors;
            }
            rects[group][element] = rect;
            colors[group][element] = new int[] {fill, border};
        }
    }

    private static boolean listed(int[] groups, int g) {
        for( int i = 0; i < groups.length; i++ ) {
            if( groups[i] == g ) return true;
        }
        return false;
    }

    public static short[] getRect(int group, int element) {
        return rects[group][element];
    }

    /** Fills and borders the rect; color -1 keeps the loaded fill color. */
    public static void draw(Graphics g, int group, int element, int color) {
        short[] r = rects[group][element];
        int[] c = colors[group][element];
        g.setClip( 0, 0, 320, 240 );
        int fill = color != -1 ? color : c[0];
        if( fill != -1 ) {
            g.setColor( fill );
            g.fillRect( r[0], r[1], r[2], r[3] );
        }
        if( c[1] != -1 ) {
            g.setColor( c[1] );
            g.drawRect( r[0], r[1], r[2] - 1, r[3] - 1 );
        }
    }

    /** Draws text at (dx, dy) inside the rect. */
    public static void drawText(Graphics g, String text, int group, int element, int dy, int color, int outline, int dx) {
        short[] r = rects[group][element];
        g.setClip( 0, 0, 320, 240 );
        Util.drawText( g, text, r[0] + dx, r[1] + dy, Graphics.TOP | Graphics.LEFT, color, outline );
    }

    /** Restores the full-screen clip of the current paint. */
    public static void reset() {
        if( GameCanvas.graphics != null ) GameCanvas.graphics.setClip( 0, 0, 320, 240 );
    }
}
