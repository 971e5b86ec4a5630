package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.Util;

/**
 * Draws a TileMap through one back buffer of the screen's size: update redraws it when the view
 * moved or dirty is set; paint copies it to the screen. The background layer is the image
 * /scene&lt;mapId&gt;.png, scrolled at a quarter of the view's speed, over the map's background
 * color.
 */
public final class MapView {

    public static boolean  dirty = true;
    private static Image   buffer;
    private static Image   scene;

    public TileMap         map;
    private int            lastX = -1, lastY = -1;

    public MapView(TileMap map) {
        this.map = map;
    }

    public static void init() {
        buffer = Image.createImage( 320, 240 );
    }

    public static void loadScenes(int mapId) {
        scene = Util.loadImage( "scene" + mapId );
        dirty = true;
    }

    public static void release() {
        scene = null;
        dirty = true;
    }

    public void update(int x, int y, boolean first) {
        if( !first && !dirty && x == lastX && y == lastY ) return;
        lastX = x;
        lastY = y;
        dirty = false;
        Graphics g = buffer.getGraphics( );
        g.setColor( map.background );
        g.fillRect( 0, 0, 320, 240 );
        if( scene != null ) {
            int w = scene.getWidth( );
            int sx = -( ( x / 4 ) % w );
            for( ; sx < 320; sx += w ) g.drawImage( scene, sx, 240 - scene.getHeight( ), Graphics.TOP | Graphics.LEFT );
        }
        Image sheet = TileMap.tileImages == null ? null : TileMap.tileImages[0];
        for( int row = y >> 4; row <= ( y + 239 ) >> 4; row++ ) {
            for( int col = x >> 4; col <= ( x + 319 ) >> 4; col++ ) {
                int t = map.tileAt( col, row );
                if( t <= 0 || row < 0 || row >= map.rows || col < 0 || col >= map.cols ) continue;
                int dx = ( col << 4 ) - x, dy = ( row << 4 ) - y;
                if( sheet != null && t * 16 <= sheet.getWidth( ) ) {
                    g.setClip( dx, dy, 16, 16 );
                    g.drawImage( sheet, dx - ( t - 1 ) * 16, dy, Graphics.TOP | Graphics.LEFT );
                    g.setClip( 0, 0, 320, 240 );
                } else {
                    g.setColor( 0x806040 );
                    g.fillRect( dx, dy, 16, 16 );
                }
            }
        }
    }

    public void paint(Graphics g, int x, int y) {
        g.setClip( 0, 0, 320, 240 );
        g.drawImage( buffer, 0, 0, Graphics.TOP | Graphics.LEFT );
    }
}
