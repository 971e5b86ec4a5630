package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import game.GameCanvas;
import game.Harness;

/** The arena (402) of map 1, reached by the warp trigger of map 0, and the story's end past it. */
public class ArenaTest {

    @Test
    public void arena402LocksTheCameraTillItsMonstersDieThenTheEndPlays() {
        ObjectsTest.start( );
        ObjectsTest.at( 1895, 208 );
        Harness.waitMap( 1, 12000 );
        ObjectsTest.at( 300, 208 );
        Harness.hold( '6', 1500 );
        assertTrue( Camera.locked );
        assertArrayEquals( new short[] {200, 0, 920, 240}, Camera.bounds );
        ObjectsTest.at( 100, 208 );
        assertEquals( 200, Camera.x );
        ObjectsTest.at( 900, 208 ); // held in the arena: the end past it waits
        Harness.hold( '6', 800 );
        assertEquals( 920, GameCanvas.levelPlayer.posX >> 8 );
        assertEquals( 4, GameCanvas.currentScene );
        ObjectsTest.at( 500, 208 );
        ObjectsTest.run( new Runnable( ) {
            public void run() {
                for( int id = 8; id <= 9; id++ ) {
                    if( ObjectsTest.e( id ) != null ) ObjectsTest.e( id ).stats[0] = 0;
                }
            }
        } );
        ObjectsTest.until( "the unlock", new Harness.Check( ) {
            public boolean ok() {
                return !Camera.locked;
            }
        } );
        assertNull( ObjectsTest.e( 7 ) );
        ObjectsTest.at( 100, 208 );
        assertTrue( Camera.x < 200 );
        ObjectsTest.at( 900, 208 ); // beyond the arena the story ends: the intro, then the title
        Harness.hold( '6', 800 );
        Harness.waitScene( 1, 5000 );
        assertSame( "/bin/beging.bin", GameCanvas.currentResource );
        Harness.waitScene( 2, 10000 );
    }
}
