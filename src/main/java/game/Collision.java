package game;

/**
 * Integer math of the game, with what CLDC 1.1 has (no Math.round or Math.atan2). Angles run
 * 0..255 for a full turn, 0 = +x, 64 = +y (down). Rects are short[4] {left, top, right, bottom}.
 */
public final class Collision {

    /** sin of 0..64 (a quarter turn) scaled by 1024. */
    private static final short[] SIN = new short[65];

    static {
        for( int i = 0; i <= 64; i++ ) {
            SIN[i] = (short) ( Math.sin( i * Math.PI / 128 ) * 1024 + 0.5 );
        }
    }

    private static int sin1024(int a) {
        a &= 255;
        if( a <= 64 ) return SIN[a];
        if( a <= 128 ) return SIN[128 - a];
        if( a <= 192 ) return -SIN[a - 128];
        return -SIN[256 - a];
    }

    /** r * cos(a). */
    public static int cos(int r, int a) {
        return r * sin1024( a + 64 ) / 1024;
    }

    /** r * sin(a). */
    public static int sin(int r, int a) {
        return r * sin1024( a ) / 1024;
    }

    /**
     * The angle 0..255 of the vector (dx, dy), to the nearest step: within a quarter turn, the
     * first step a whose half-step further angle a + 1/2 reaches it (sin(a) + sin(a+1) over
     * cos(a) + cos(a+1) is tan(a + 1/2)).
     */
    public static int angle(int dx, int dy) {
        if( dx == 0 && dy == 0 ) return 0;
        long ax = Math.abs( (long) dx ), ay = Math.abs( (long) dy );
        int a = 0;
        while( a < 64 && ( SIN[a] + SIN[a + 1] ) * ax < ( SIN[64 - a] + SIN[63 - a] ) * ay ) a++;
        if( dx < 0 ) a = 128 - a;
        if( dy < 0 ) a = -a;
        return a & 255;
    }

    public static int distance(int dx, int dy) {
        return (int) Math.sqrt( (double) dx * dx + (double) dy * dy );
    }

    /** A random int from lo to hi, both included. */
    public static int random(int lo, int hi) {
        if( hi <= lo ) return lo;
        return lo + Math.abs( Util.random.nextInt( ) % ( hi - lo + 1 ) );
    }

    public static boolean rectsOverlap(short[] a, short[] b) {
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }
}
