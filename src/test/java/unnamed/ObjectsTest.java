/*
 * Checks each kind of map object on map 0 in the running game, one test per object code. run hands
 * a Runnable to the display's serial queue, the thread that also runs the frames, so the changes
 * made by at, fresh and the tests never land mid-frame; until, act and gone then poll with a
 * 12-second limit. All tests share the game started once in start, so fresh clears a removed
 * actor's flag before a test that needs it back.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import game.CMIDlet;
import game.GameCanvas;
import game.Harness;

/**
 * The map objects of map 0 (one of each, see /bin/actors.bin) in the running game: the player is
 * placed between frames, kept unhurt (stun) unless a check needs it hurt, and driven by keys.
 */
public class ObjectsTest {

    /**
     * The player of the game started in start, shared by all tests and helpers.
     */
    static Player p;

    @BeforeClass
    public static void start() {
        Harness.startNewGame( );
        p = GameCanvas.levelPlayer;
    }

    /** Runs r on the event thread, which also runs the frames, so between two frames. */
    static void run(Runnable r) {
        CMIDlet.display.callSerially( r );
        // The sleep gives the queued Runnable time to run before the caller reads state.
        Harness.sleep( 200 );
    }

    /** Puts the player at x, y (pixels), facing right, unhurt and with full MP. */
    static void at(final int x, final int y) {
        run( new Runnable( ) {
            public void run() {
                p.posX = x << 8;
                p.posY = y << 8;
                p.velX = p.velY = 0;
                // A large stun keeps the player from being hurt, and thrower408 zeroes it where
                // damage is wanted; stats[3] is copied into stats[2] to fill MP.
                p.stun = 9999;
                p.stats[2] = p.stats[3];
                p.setDirection( 1 );
            }
        } );
        Harness.sleep( 200 );
    }

    static Entity e(int id) {
        return Entity.findById( id, false );
    }

    static void until(String what, Harness.Check c) {
        Harness.waitFor( what, c, 12000 );
    }

    static void act(final Entity e, final int a) {
        until( "action " + a, new Harness.Check( ) {
            public boolean ok() {
                return e.action == a;
            }
        } );
    }

    static void gone(final int id) {
        until( "actor " + id + " gone", new Harness.Check( ) {
            public boolean ok() {
                return e( id ) == null;
            }
        } );
    }

    /** Lets a removed map actor come back when in view: clears its data flag 0x02. */
    static void fresh(final int id) {
        run( new Runnable( ) {
            public void run() {
                // Writes data index 2 back with bit 0x02 cleared and the other bits kept.
                Entity.setData( id, (short) 2, ObjectTypes.actorData[ObjectTypes.actorOffsets[id] + 2] & ~2 );
            }
        } );
    }

    static boolean shown(String text) throws Exception {
        // messages is private, so it is read by reflection; only the first messageCount entries
        // are searched.
        java.lang.reflect.Field f = Hud.class.getDeclaredField( "messages" );
        f.setAccessible( true );
        String[] m = (String[]) f.get( null );
        for( int i = 0; i < Hud.messageCount; i++ ) {
            if( text.equals( m[i] ) ) return true;
        }
        return false;
    }

    @Test
    public void breakable301BreaksForGood() {
        at( 385, 208 );
        Harness.press( '5' );
        gone( 13 );
        Harness.sleep( 500 );
        assertNull( e( 13 ) );
    }

    @Test
    public void destructible406BreaksByHitAndByShot() {
        fresh( 29 );
        at( 1605, 208 );
        Harness.press( '5' );
        gone( 29 );
        fresh( 29 );
        at( 1570, 208 );
        Harness.press( '*' );
        gone( 29 );
    }

    @Test
    public void floorSwitch302OpensDoor305ThatBlocksTillThen() {
        at( 990, 208 );
        Harness.hold( '4', 600 );
        // The shut door stops a walk left from 990 at 976.
        assertEquals( 976, p.posX >> 8 );
        final Entity[] w = new Entity[1];
        run( new Runnable( ) {
            public void run() {
                // An actor of type 8 spawned at 966, inside the door, must be pushed out to 978 or
                // beyond.
                w[0] = Entity.spawn( 8, 966 << 8, 208 << 8, false );
            }
        } );
        assertTrue( "pushed out of the shut door, then free to walk", w[0].posX >> 8 >= 978 );
        at( 944, 208 );
        // Standing at 944 brings switch 18 to action 5 and door 19 to action 1; after that, moving
        // the spawned actor to 960 keeps it within 12 pixels, so the door no longer pushes.
        act( e( 18 ), 5 );
        assertEquals( 1, e( 19 ).action );
        run( new Runnable( ) {
            public void run() {
                w[0].posX = 960 << 8;
            }
        } );
        assertTrue( Math.abs( ( w[0].posX >> 8 ) - 960 ) < 12 );
        run( new Runnable( ) {
            public void run() {
                w[0].remove( false );
            }
        } );
        Harness.hold( '6', 2000 );
        assertTrue( p.posX >> 8 > 975 );
    }

    @Test
    public void hitSwitch303OpensItsDoor() {
        at( 1013, 208 );
        Harness.press( '5' );
        act( e( 20 ), 5 );
        assertEquals( 1, e( 21 ).action );
    }

    @Test
    public void lever304TogglesItselfAndItsDoor() {
        at( 1093, 208 );
        Harness.press( '5' );
        act( e( 23 ), 1 );
        assertEquals( 0, e( 22 ).action );
        Harness.press( '5' );
        act( e( 23 ), 3 );
        assertEquals( 1, e( 22 ).action );
    }

    @Test
    public void flagDoor4FollowsFlag38() {
        at( 1140, 208 );
        // Flag 38 set to 1 brings door 24 to action 0, then set to 0 brings it to action 1.
        for( int v = 1; v >= 0; v-- ) {
            final short f = (short) v;
            run( new Runnable( ) {
                public void run() {
                    FlagTable.flags[38] = f;
                }
            } );
            act( e( 24 ), 1 - v );
        }
    }

    @Test
    public void turret306FiresBurstsAndTurnsWhenHit() {
        at( 1225, 208 );
        final Entity t = e( 25 );
        until( "a burst", new Harness.Check( ) {
            public boolean ok() {
                return t.mode == 3 && t.data[3] >= 2;
            }
        } );
        // Before the hit the shots fly right with no downward speed; after -5 hits it, the turret
        // goes through action 16 back to 3 and then fires right and down.
        shot( t, false );
        Harness.press( '5' );
        act( t, 16 );
        act( t, 3 );
        shot( t, true );
    }

    /** Waits for a shot of turret t flying right, and down when down is set. */
    static void shot(final Entity t, final boolean down) {
        until( "a shot", new Harness.Check( ) {
            public boolean ok() {
                // Walks the active actor list from firstActive through nextActor until a negative
                // index, matching shots of category 49 whose parent slot holds t's id.
                for( int i = GameCanvas.firstActive; i >= 0; i = GameCanvas.nextActor[i] ) {
                    Entity b = GameCanvas.actors[i];
                    if( b.data[Monster.slotParent] == t.id && b.category == 49 && b.velX > 0 && b.velY > 0 == down ) return true;
                }
                return false;
            }
        } );
    }

    @Test
    public void platform307CarriesThePlayerBetweenItsBounds() {
        at( 1340, 166 );
        final Entity m = e( 26 );
        assertSame( m, p.grabbed );
        // dx is the player's offset from the platform in 8.8 fixed point; after the turn it may
        // drift by at most 4 << 8, that is 4 pixels, and the feet sit 8 pixels above the
        // platform's y.
        final int dx = p.posX - m.posX;
        until( "the far bound", new Harness.Check( ) {
            public boolean ok() {
                return m.velX < 0;
            }
        } );
        assertSame( m, p.grabbed );
        assertEquals( 1420, m.posX >> 8, 4 );
        assertEquals( dx, p.posX - m.posX, 4 << 8 );
        assertEquals( ( m.posY >> 8 ) - 8, p.posY >> 8 );
        // Holding '1' for 1.5 s takes the player off the platform; an unchanged x over the next
        // 400 ms shows it landed rather than riding along.
        Harness.hold( '1', 1500 );
        int x = p.posX;
        Harness.sleep( 400 );
        assertEquals( x, p.posX );
        assertTrue( p.posY >> 8 == 208 && p.grabbed == null );
    }

    @Test
    public void rollingPlatform307WaitsThenReturns() {
        at( 1440, 208 );
        final Entity m = e( 27 );
        act( m, 2 );
        // In action 2 the platform holds its y for at least half a second before returning to 176
        // in action 0.
        int y = m.posY;
        Harness.sleep( 500 );
        assertEquals( y, m.posY );
        until( "the return", new Harness.Check( ) {
            public boolean ok() {
                return m.posY == 176 << 8 && m.action == 0;
            }
        } );
    }

    @Test
    public void thrower408DropsOnThePlayerWithAMarker() {
        at( 1580, 208 );
        final Entity[] f = new Entity[1];
        until( "a falling object", new Harness.Check( ) {
            public boolean ok() {
                for( int i = GameCanvas.firstActive; i >= 0; i = GameCanvas.nextActor[i] ) {
                    Entity b = GameCanvas.actors[i];
                    // The falling object is the type with code 308 in action 1 exactly over the
                    // player's x; its data[1] holds the actor index of its marker.
                    if( ObjectTypes.codes[b.typeId] == 308 && b.action == 1 && b.posX == p.posX ) f[0] = b;
                }
                return f[0] != null;
            }
        } );
        Entity marker = GameCanvas.actors[f[0].data[1]];
        assertEquals( 5, marker.action );
        // Stun 0 lets the landing hurt the player, shake the screen and clear the marker's
        // animation.
        p.stun = 0;
        int hp = p.stats[0];
        act( f[0], 2 );
        assertTrue( Hud.shakeOffset( ) != 0 );
        assertNull( marker.animation );
        assertTrue( p.stats[0] < hp );
    }

    @Test
    public void effect501PlaysOnceAndGoes() {
        fresh( 30 );
        at( 1640, 208 );
        assertNotNull( e( 30 ) );
        gone( 30 );
    }

    @Test
    public void block601BlocksAndCanBeStoodOn() {
        at( 1675, 208 );
        Harness.hold( '6', 600 );
        assertEquals( 1684, p.posX >> 8 );
        // Placed at y 174 over block 31, the player is grabbed and set on its top at 176; placed
        // at 1703, partly inside, it is pushed out to 1716.
        at( 1700, 174 );
        assertSame( e( 31 ), p.grabbed );
        assertEquals( 176, p.posY >> 8 );
        at( 1703, 208 );
        assertEquals( 1716, p.posX >> 8 );
    }

    @Test
    public void item404ShowsItsNameAndJoinsTheItems() throws Exception {
        at( 230, 208 );
        assertEquals( 1, p.items.size( ) );
        assertTrue( shown( ( (game.Frame) p.items.elementAt( 0 ) ).getName( ) ) );
        at( 290, 208 );
        assertEquals( 1, p.specialItems.size( ) );
        assertTrue( shown( Texts.specialNames[0] ) );
    }

    @Test
    public void coin405ShowsAndAddsMoney() throws Exception {
        // protectedValues[0] may still be null before any money is taken, so the start is 0 then.
        int money = SaveGame.protectedValues[0] == null ? 0 : SaveGame.protectedValues[0].value;
        at( 200, 200 );
        assertEquals( money + 5, SaveGame.protectedValues[0].value );
        assertTrue( shown( "\u91d1\u94b1+5" ) );
    }
}
