package game;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Style;

/**
 * Images, text drawing and small helpers shared by the scenes. An outline color of -1 draws no
 * outline.
 */
public final class Util {

    public static Random random = new Random( );

    /** Loads /name.png; null when it is missing. */
    public static Image loadImage(String name) {
        try {
            return Image.createImage( "/" + name + ".png" );
        } catch (IOException e) {
            System.out.println( "no image " + name );
            return null;
        }
    }

    public static void drawText(Graphics g, String text, int x, int y, int anchor, int color, int outline) {
        if( text == null ) return;
        if( outline != -1 ) {
            g.setColor( outline );
            g.drawString( text, x + 1, y, anchor );
            g.drawString( text, x - 1, y, anchor );
            g.drawString( text, x, y + 1, anchor );
            g.drawString( text, x, y - 1, anchor );
        }
        g.setColor( color );
        g.drawString( text, x, y, anchor );
    }

    /** Draws the text centered in the rect {x, y, w, h}. */
    public static void drawTextInRect(Graphics g, String text, int x, int y, int w, int h, int color, int outline) {
        drawText( g, text, x + w / 2, y + ( h - g.getFont( ).getHeight( ) ) / 2, Graphics.HCENTER | Graphics.TOP,
                color, outline );
    }

    /** Lines 28 px apart from y down, on the Graphics of the current paint. */
    public static void drawLines(String[] lines, int x, int y, int color, int outline, int anchor) {
        Graphics g = GameCanvas.graphics;
        for( int i = 0; i < lines.length; i++ ) {
            drawText( g, lines[i], x, y + i * 28, anchor, color, outline );
        }
    }

    /** A bordered panel {x, y, w, h} with the soft key labels at its bottom corners. */
    public static void drawFrame(Graphics g, int[] r, String left, String right, int color, int outline) {
        g.setClip( 0, 0, 320, 240 );
        g.setColor( 0x202040 );
        g.fillRect( r[0], r[1], r[2], r[3] );
        g.setColor( color );
        g.drawRect( r[0], r[1], r[2] - 1, r[3] - 1 );
        g.drawRect( r[0] + 2, r[1] + 2, r[2] - 5, r[3] - 5 );
        int y = r[1] + r[3] - g.getFont( ).getHeight( ) - 3;
        if( left != null ) drawText( g, left, r[0] + 5, y, Graphics.TOP | Graphics.LEFT, color, outline );
        if( right != null ) drawText( g, right, r[0] + r[2] - 5, y, Graphics.TOP | Graphics.RIGHT, color, outline );
    }

    /** A centered frame with the message and the soft key labels. */
    public static void drawMessageBox(Graphics g, String text, String left, String right, int color, int outline) {
        int[] r = {40, 70, 240, 100};
        drawFrame( g, r, left, right, color, outline );
        String[] lines = wrapText( text, g.getFont( ), r[2] - 16 );
        for( int i = 0; i < lines.length; i++ ) {
            drawText( g, lines[i], 160, r[1] + 12 + i * Style.lineHeight, Graphics.HCENTER | Graphics.TOP, color,
                    outline );
        }
    }

    /** Splits text into lines no wider than width; '|' and '&' also break a line. */
    public static String[] wrapText(String text, Font font, int width) {
        Vector lines = new Vector( );
        StringBuffer line = new StringBuffer( );
        for( int i = 0; i < text.length( ); i++ ) {
            char c = text.charAt( i );
            if( c == '|' || c == '&' ) {
                lines.addElement( line.toString( ) );
                line.setLength( 0 );
                continue;
            }
            if( line.length( ) > 0 && font.stringWidth( line.toString( ) ) + font.charWidth( c ) > width ) {
                lines.addElement( line.toString( ) );
                line.setLength( 0 );
            }
            line.append( c );
        }
        if( line.length( ) > 0 ) lines.addElement( line.toString( ) );
        String[] result = new String[lines.size( )];
        lines.copyInto( result );
        return result;
    }

    /** box is {x1, y1, x2, y2}. */
    public static boolean contains(int x, int y, short[] box) {
        return x >= box[0] && x < box[2] && y >= box[1] && y < box[3];
    }

    /** True when [from, to] overlaps the x span of the view rect. */
    public static boolean inView(short[] rect, int from, int to) {
        return from < rect[2] && to >= rect[0];
    }
}
