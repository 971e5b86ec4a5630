package unnamed;

import javax.microedition.lcdui.Image;

import game.Util;

/**
 * A loaded sprite sheet, and the loader of animation files (/bin/animation.bin, and the menu files
 * /bin/loading.bin, /bin/res.bin, /bin/beging.bin). Format, tokens:
 * <pre>
 * sheets N   then per sheet: imageName
 * anims M    then per animation:
 *   sheet ox oy w h  body(4) action(4) sight(4)  actionCount
 *   per action: frames time keyMask vx vy bits  [body(4) action(4) when bits has 1]
 *   (bits: 1 the action replaces the body and action boxes, 2 its motion is set even when 0)
 * </pre>
 */
public final class AnimationStore {

    public static AnimationStore[] current;

    public Image image;

    public void release() {
        image = null;
    }

    /** Loads the animations named by indexes into anims, and the sheets they draw from into sheets. */
    public static void load(String path, int[] indexes, Animation[] anims, AnimationStore[] sheets) {
        DataReader r = new DataReader( path );
        r.next( );
        String[] names = new String[r.nextInt( )];
        for( int i = 0; i < names.length; i++ ) names[i] = r.next( );
        r.next( );
        int count = r.nextInt( );
        for( int a = 0; a < count; a++ ) {
            Animation def = new Animation( );
            def.sheet = (short) r.nextInt( );
            def.frame = r.shorts( 4 );
            short[] base = r.shorts( 12 );
            int n = r.nextInt( );
            def.actions = new short[n][];
            def.boxes = new short[n][];
            for( int i = 0; i < n; i++ ) {
                def.actions[i] = r.shorts( 6 );
                def.boxes[i] = base;
                if( ( def.actions[i][5] & 1 ) != 0 ) {
                    short[] b = new short[12];
                    System.arraycopy( r.shorts( 8 ), 0, b, 0, 8 );
                    System.arraycopy( base, 8, b, 8, 4 );
                    def.boxes[i] = b;
                }
            }
            if( contains( indexes, a ) && a < anims.length ) {
                anims[a] = def;
                if( sheets[def.sheet] == null ) {
                    AnimationStore s = new AnimationStore( );
                    s.image = Util.loadImage( names[def.sheet] );
                    sheets[def.sheet] = s;
                }
            }
        }
    }

    private static boolean contains(int[] a, int v) {
        if( a == null ) return false;
        for( int i = 0; i < a.length; i++ ) {
            if( a[i] == v ) return true;
        }
        return false;
    }

    /** Releases the animations named by indexes, then every sheet that no loaded animation uses. */
    public static void unload(int[] indexes, Animation[] anims, AnimationStore[] sheets) {
        if( indexes == null || anims == null ) return;
        for( int i = 0; i < indexes.length; i++ ) {
            if( indexes[i] < anims.length && anims[indexes[i]] != null ) {
                anims[indexes[i]].release( );
                anims[indexes[i]] = null;
            }
        }
        for( int s = 0; s < sheets.length; s++ ) {
            boolean used = false;
            for( int a = 0; a < anims.length; a++ ) {
                if( anims[a] != null && anims[a].sheet == s ) used = true;
            }
            if( !used && sheets[s] != null ) {
                sheets[s].release( );
                sheets[s] = null;
            }
        }
    }

    /** The animations map mapId uses. */
    public static int[] indicesForMap(int mapId) {
        short[] list = ObjectTypes.mapAnimations[mapId];
        int[] result = new int[list.length];
        for( int i = 0; i < list.length; i++ ) result[i] = list[i];
        return result;
    }
}
