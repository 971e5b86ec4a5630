package unnamed;

import javax.microedition.lcdui.Image;

import game.Util;

/**
 * A map's tiles, 16 px each. /bin/map.bin holds every map: maps N, then per map
 * "map id cols rows backgroundColor" and rows x cols tile numbers (0 empty). Tile n is drawn from
 * column n of the tile sheet /tiles.png. width and height are in pixels. Outside the map, the sides
 * and the bottom are solid and the sky above is empty.
 */
public final class TileMap {

    public static Image[] tileImages;

    public int      width;
    public int      height;
    public int      cols;
    public int      rows;
    public int      background;
    private short[] tiles;

    public static TileMap create() {
        return new TileMap( );
    }

    public void load(int mapId, String path) {
        DataReader r = new DataReader( path );
        r.next( );
        int count = r.nextInt( );
        for( int m = 0; m < count; m++ ) {
            r.next( );
            int id = r.nextInt( );
            int columnCount = r.nextInt( );
            int rowCount = r.nextInt( );
            int bg = r.nextInt( );
            short[] t = r.shorts( columnCount * rowCount );
            if( id == mapId ) {
                cols = columnCount;
                rows = rowCount;
                background = bg;
                tiles = t;
                width = columnCount * 16;
                height = rowCount * 16;
            }
        }
        if( tileImages == null ) tileImages = new Image[] {Util.loadImage( "tiles" )};
    }

    public int tileAt(int col, int row) {
        if( tiles == null ) return 0;
        if( col < 0 || col >= cols || row >= rows ) return 1;
        if( row < 0 ) return 0;
        return tiles[row * cols + col];
    }

    /** Drops the tiles; all also drops the tile sheet. */
    public void release(boolean all) {
        tiles = null;
        if( all ) tileImages = null;
    }
}
