package game;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Camera;
import unnamed.Monster;
import unnamed.ObjectTypes;
import unnamed.Player;

/**
 * Map 0 through the real game: a new game into map 0, the player's moves on its tiles (a 2-tile
 * wall at column 20, a ceiling ledge at columns 30-33 row 9, a ledge at columns 44-47 row 10) and
 * the actors the view spawns and despawns. Monsters are paused so that they do not hurt the player.
 */
public class WorldTest {

    private static GameCanvas c;
    private static Player p;

    @BeforeClass
    public static void newGame() {
        Harness.startNewGame( );
        c = (GameCanvas) Harness.canvas( );
        p = GameCanvas.levelPlayer;
        Monster.paused = true;
    }

    private static int x() {
        return p.posX >> 8;
    }

    private static int y() {
        return p.posY >> 8;
    }

    /** Puts the player on the ground at x between frames (again when a frame overwrote it). */
    private static void place(int x) {
        for( int i = 0; i < 5 && !( x( ) == x && p.grounded ); i++ ) {
            p.setPosition( x, 208 );
            p.velX = p.velY = 0;
            Harness.sleep( 300 );
        }
        assertEquals( x, x( ) );
    }

    private static void land() {
        Harness.waitFor( "landing", new Harness.Check( ) {
            public boolean ok() {
                return p.grounded && p.velY == 0;
            }
        }, 5000 );
    }

    /** Holds key ('4' or '6') until x, jumps twice (up, then again in the air) and lands. */
    private static void doubleJump(final int key, final int x) {
        c.keyPressed( key );
        Harness.waitFor( "x " + x, new Harness.Check( ) {
            public boolean ok() {
                return key == '6' ? x( ) >= x : x( ) <= x;
            }
        }, 5000 );
        Harness.press( '2' );
        Harness.press( '2' );
        land( );
        c.keyReleased( key );
    }

    /** The lowest feet y over ms milliseconds. */
    private static int peak(int ms) {
        int min = y( );
        for( long end = System.currentTimeMillis( ) + ms; System.currentTimeMillis( ) < end; Harness.sleep( 10 ) ) {
            min = Math.min( min, y( ) );
        }
        return min;
    }

    @Test
    public void walksJumpsCrouchesAndSlides() {
        place( 60 );
        Harness.hold( '6', 500 );
        int x = x( );
        assertTrue( x > 70 );
        Harness.hold( -3, 300 );
        assertTrue( x( ) < x );
        assertEquals( -1, p.direction );
        Harness.hold( -4, 300 );
        assertEquals( 1, p.direction );

        Harness.press( -1 );
        int y = y( );
        assertTrue( y < 208 );
        Harness.press( '2' );
        assertEquals( 9, p.action );
        assertTrue( y( ) < y );
        land( );
        assertEquals( 208, y( ) );

        x = x( );
        Harness.press( '3' );
        land( );
        assertTrue( x( ) - x > 40 );
        x = x( );
        Harness.press( '1' );
        land( );
        assertTrue( x - x( ) > 40 );

        c.keyPressed( '8' );
        Harness.sleep( 200 );
        assertEquals( 5, p.action );
        x = x( );
        Harness.press( '6' );
        Harness.sleep( 500 );
        assertEquals( 5, p.action );
        assertTrue( x( ) - x > 32 );
        c.keyReleased( '8' );
        Harness.sleep( 200 );
        assertEquals( 1, p.action );
    }

    @Test
    public void tilesStopTheBody() {
        place( 290 );
        Harness.hold( '6', 800 );
        assertEquals( 312, x( ) );

        place( 508 );
        c.keyPressed( '2' );
        assertEquals( 190, peak( 800 ) );
        c.keyReleased( '2' );
        land( );
        assertEquals( 208, y( ) );

        place( 670 );
        doubleJump( '6', 670 );
        assertEquals( 160, y( ) );
    }

    @Test
    public void theViewSpawnsAndDespawnsActors() {
        place( 200 );
        assertTrue( GameCanvas.actorSlots[1] >= 0 );
        assertEquals( -1, GameCanvas.actorSlots[14] );
        doubleJump( '6', 296 );
        assertTrue( x( ) > 336 );
        assertEquals( -1, GameCanvas.actorSlots[1] );
        assertTrue( GameCanvas.actorSlots[14] >= 0 );

        doubleJump( '4', 372 );
        Harness.hold( '4', 800 );
        assertTrue( x( ) < 300 );
        assertTrue( GameCanvas.actorSlots[1] >= 0 );
        assertEquals( -1, GameCanvas.actorSlots[14] );
        // item 11 (x 230), taken on the way, stays away while its rect is in view
        assertEquals( -1, GameCanvas.actorSlots[11] );
        assertTrue( ( ObjectTypes.actorData[ObjectTypes.actorOffsets[11] + 2] & 2 ) != 0 );
        assertTrue( Camera.x < 278 );
    }
}
