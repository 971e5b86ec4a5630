package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * The one reader of the game's data files: UTF-8 text of whitespace-separated tokens (numbers, and
 * strings without spaces). A '#' starts a comment that runs to the end of the line. In a string
 * token '_' stands for a space.
 */
public final class DataReader {

    private final String text;
    private int pos;

    public DataReader(String path) {
        text = readAll( path );
    }

    private static String readAll(String path) {
        InputStream in = DataReader.class.getResourceAsStream( path );
        if( in == null ) throw new RuntimeException( "missing resource " + path );
        try {
            byte[] buf = new byte[4096];
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream( );
            int n;
            while( ( n = in.read( buf ) ) > 0 ) out.write( buf, 0, n );
            in.close( );
            return new String( out.toByteArray( ), "UTF-8" );
        } catch (IOException e) {
            throw new RuntimeException( path + ": " + e );
        }
    }

    public boolean hasNext() {
        skip( );
        return pos < text.length( );
    }

    private void skip() {
        while( pos < text.length( ) ) {
            char c = text.charAt( pos );
            if( c == '#' ) {
                while( pos < text.length( ) && text.charAt( pos ) != '\n' ) pos++;
            } else if( c <= ' ' ) {
                pos++;
            } else {
                break;
            }
        }
    }

    public String next() {
        skip( );
        int start = pos;
        while( pos < text.length( ) && text.charAt( pos ) > ' ' ) pos++;
        if( start == pos ) throw new RuntimeException( "data ends early" );
        return text.substring( start, pos ).replace( '_', ' ' );
    }

    public int nextInt() {
        String s = next( );
        if( s.startsWith( "0x" ) ) return (int) Long.parseLong( s.substring( 2 ), 16 );
        return Integer.parseInt( s );
    }

    /** n numbers. */
    public short[] shorts(int n) {
        short[] a = new short[n];
        for( int i = 0; i < n; i++ ) a[i] = (short) nextInt( );
        return a;
    }

    /** A count, then that many numbers. */
    public short[] shortList() {
        return shorts( nextInt( ) );
    }

    /** A count, then that many strings. */
    public String[] stringList() {
        String[] a = new String[nextInt( )];
        for( int i = 0; i < a.length; i++ ) a[i] = next( );
        return a;
    }
}
