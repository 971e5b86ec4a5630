/*
 * Helpers, also statically imported by BossTest, and tests that drive map 0's monsters and the
 * player's combat through real key presses. Monsters are tuned through find and set: set writes a
 * map actor's data fields, which only take effect when that actor next spawns, so each test moves
 * the player with goTo to bring actors into view after setting them. Entities are found by their
 * behaviour code in ObjectTypes.codes and by whether they were spawned at run time. Stats are read
 * straight from the entity arrays, and the tests wait by polling.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.*;

/** The monsters of map 0 against a player who fights back, and the player's own combat. */
public class CombatTest {

    static Player p() {
        return GameCanvas.levelPlayer;
    }

    /** A new game (through the death screen and the title when one is running); the player has hp. */
    static void fresh(int hp) {
        Harness.boot( );
        // Scene 4 is play; zeroing HP kills the player so the death screen, scene 23, appears and
        // a key leaves it for the title before the new game starts.
        if( GameCanvas.currentScene == 4 ) {
            p( ).stats[0] = 0;
            Harness.waitScene( 23, 5000 );
            Harness.press( '5' );
        }
        Harness.startNewGame( );
        // Both of the first two stats get the given value.
        p( ).stats[0] = p( ).stats[1] = (short) hp;
    }

    /** The first active entity of behaviour code, spawned (actor -1) or not, in a given action (-1 any). */
    static Entity find(int code, boolean spawned, int action) {
        for( int i = GameCanvas.firstActive; i >= 0; i = GameCanvas.nextActor[i] ) {
            Entity e = GameCanvas.actors[i];
            // Spawned entities have a negative actorId, so the sign alone decides the spawned
            // match.
            if( ObjectTypes.codes[e.typeId] == code && ( e.actorId < 0 ) == spawned && ( action < 0 || e.action == action ) ) return e;
        }
        return null;
    }

    static boolean alive(Entity e) {
        // True only while e is still the first active, non-spawned entity of its code, so it reads
        // false if another such actor of that code comes earlier in the list.
        return find( ObjectTypes.codes[e.typeId], false, -1 ) == e;
    }

    static void goTo(int x, int dir) {
        // Converts whole pixels to 8.8: x 440 becomes 112640. The 300 ms sleep gives the game
        // frames to react.
        p( ).posX = x << 8;
        p( ).setDirection( dir );
        Harness.sleep( 300 );
    }

    /** Sets field n of map actor id (read when it spawns). */
    static void set(int id, int n, int v) {
        // actorOffsets gives each actor's start in the flat actorData array, so field n of actor
        // id is at that offset plus n.
        ObjectTypes.actorData[ObjectTypes.actorOffsets[id] + n] = (short) v;
    }

    /** The walker (actor 14) does not walk: only idles or does what a test sets. */
    static void still() {
        // -1 turns off the chances in fields 31 to 33; walkerWalks sets 31 to 100 so the walker
        // always walks.
        for( int n = 31; n <= 33; n++ ) set( 14, n, -1 );
    }

    static void poll(int ms) {
        Harness.sleep( ms );
    }

    @Test
    public void walkerWalks() {
        fresh( 999 );
        p( ).stun = 100000;
        for( int n = 28; n <= 30; n++ ) set( 14, n, -1 ); // no attacks
        set( 14, 31, 100 ); // always walks
        goTo( 440, 1 );
        Entity w = find( 100, false, -1 );
        int x = w.posX;
        poll( 1500 );
        // 16 px in 8.8 units is 4096, compared against the raw posX change.
        assertTrue( "walks", Math.abs( w.posX - x ) > 16 << 8 );
    }

    @Test
    public void walkerShootsTurnsIsHurtDiesAndGivesExp() {
        fresh( 999 );
        still( );
        set( 14, 28, -1 ); // no melee: rolls up to 50 shoot when the player is ahead
        set( 14, 29, 50 );
        set( 14, 37, -1 ); // never rushes when hurt
        goTo( 420, 1 );
        Entity w = find( 100, false, -1 );
        int frame = -1;
        // Polls every 10 ms, up to 1000 times, and samples the walker's frame at the first moment
        // a spawned code-500 entity exists.
        for( int t = 0; t < 1000 && frame < 0; t++, poll( 10 ) )
            if( find( 500, true, -1 ) != null ) frame = w.getFrame( );
        assertEquals( "the shot leaves on frame 5", 5, frame );
        for( int t = 0; t < 100 && p( ).stats[0] == 999; t++ ) poll( 20 );
        assertTrue( "the shot hurts", p( ).stats[0] < 999 );
        // Addition binds tighter than the shift, so this is (posX + 15360) >> 8: 60 px right of
        // the walker, facing left.
        goTo( w.posX + ( 60 << 8 ) >> 8, -1 );
        for( int t = 0; t < 100 && w.direction < 0; t++ ) poll( 20 );
        assertEquals( "turns to the player", 1, w.direction );
        int x = 0;
        // 30 is the walker's full HP here, so the loop repeats until an attack lands.
        for( int k = 0; k < 5 && w.stats[0] == 30; k++ ) { // again if its shot just hurt the player
            // 24 px to the walker's left, facing right, then '5' attacks.
            goTo( ( w.posX >> 8 ) - 24, 1 );
            x = w.posX;
            Harness.press( '5' );
        }
        assertEquals( "hurt", 0, w.action );
        poll( 160 );
        assertTrue( "knocked back", w.posX > x );
        boolean died = false;
        for( int k = 0; k < 10 && w.stats[0] > 0; k++ ) {
            goTo( ( w.posX >> 8 ) - 24, 1 );
            Harness.press( '5' );
        }
        for( int t = 0; t < 200 && alive( w ); t++, poll( 10 ) ) died |= w.action == 21;
        assertTrue( "its death animation, then gone", died && !alive( w ) );
        // The kill sets the stat at index 35 to 12.
        assertEquals( 12, p( ).stats[35] );
    }

    @Test
    public void walkerRushesFleesOrRetreatsByItsChances() {
        fresh( 999 );
        // Each row holds the chances for fields 37 to 39, then the behaviour the walker should
        // show once hurt.
        int[][] chances = { {100, -1, -1, 3}, {-1, 100, -1, 8}, {-1, -1, 100, 11}}; // rush, flee, retreat: behaviour
        for( int c = 0; c < 3; c++ ) {
            goTo( 40, 1 ); // out of view: it goes, and comes back with the new chances
            for( int n = 0; n < 3; n++ ) {
                set( 14, 28 + n, -1 ); // it never attacks by itself
                set( 14, 37 + n, chances[c][n] );
            }
            still( );
            set( 14, 41, 100 );
            goTo( 470, 1 );
            Entity w = find( 100, false, -1 );
            for( int k = 0; k < 3 && w.stats[0] == 30; k++ ) {
                goTo( ( w.posX >> 8 ) - 24, 1 );
                // 14 px higher, in 8.8 units.
                if( c > 0 ) p( ).posY -= 14 << 8; // hit from the air: knocked down, up, then the roll
                Harness.press( '5' );
            }
            boolean seen = false;
            // Up to 500 polls of 10 ms for the expected behaviour.
            for( int t = 0; t < 500 && !seen; t++, poll( 10 ) ) seen = w.behavior == chances[c][3];
            assertTrue( "behaviour " + chances[c][3], seen );
        }
        Entity w = find( 100, false, -1 );
        int x = w.posX;
        // After the last row, the retreat case, the walker should move right, away from the
        // player.
        poll( 500 );
        assertTrue( "backs away", w.posX > x );
    }

    @Test
    public void flierHoversHoldsStillShootsAndDies() {
        fresh( 999 );
        for( int n = 28; n <= 30; n++ ) set( 14, n, -1 ); // the walker neither attacks nor walks
        still( );
        goTo( 660, 1 );
        Entity f = null;
        // Up to 200 polls of 20 ms for a non-spawned flier in action 3 that has reached behaviour
        // 9.
        for( int t = 0; t < 200 && ( f == null || f.behavior != 9 ); t++, poll( 20 ) ) f = find( 102, false, 3 );
        // y grows downward, so a positive dy means the flier is above the player; both distances
        // are in whole pixels.
        int dx = Math.abs( f.posX - p( ).posX ) >> 8, dy = p( ).posY - f.posY >> 8;
        assertTrue( "beside and above: " + dx + " " + dy, dx >= 40 && dx <= 100 && dy >= 80 && dy <= 140 );
        // The flier's shot is a spawned code-102 entity in action 6.
        for( int t = 0; t < 200 && find( 102, true, 6 ) == null; t++ ) poll( 20 );
        Entity shot = find( 102, true, 6 );
        assertNotNull( "fires", shot );
        // each whole-pixel part is cut down, so a slanting shot can read up to 2 slower
        assertEquals( "as fast in any direction", 17, Collision.distance( shot.velX >> 8, shot.velY >> 8 ), 2 );
        goTo( 580, 1 );
        GameCanvas c = (GameCanvas) Harness.canvas( );
        boolean still = false;
        // Up to five tries, one second apart.
        for( int k = 0; k < 5 && !still; k++, poll( 1000 ) ) { // steering towards the player, who jumps up
            // Waits for the flier to move sideways again before the jump.
            for( int t = 0; t < 200 && f.velX == 0; t++ ) poll( 10 );
            // Jump held for 360 ms: between two samples 160 ms apart, while the player still rises
            // (velY below 0), the flier must not move at all.
            c.keyPressed( '2' );
            poll( 200 );
            int fx = f.posX, fy = f.posY;
            poll( 160 );
            c.keyReleased( '2' );
            still = p( ).velY < 0 && f.behavior == 0 && f.posX == fx && f.posY == fy;
        }
        assertTrue( "holds still while the player jumps up", still );
        for( int k = 0; k < 6 && f.stats[0] > 0; k++ ) { // jumping up at it from below, it holds still
            // 20 px to the left of the flier and 40 px below it, given Player.JUMP's speed, facing
            // right, then '5' attacks.
            p( ).posX = f.posX - ( 20 << 8 );
            p( ).posY = f.posY + ( 40 << 8 );
            p( ).velY = Player.JUMP;
            p( ).setDirection( 1 );
            Harness.press( '5' );
        }
        for( int t = 0; t < 100 && alive( f ); t++ ) poll( 20 );
        assertFalse( "dies", alive( f ) );
        // The flier kill sets the stat at index 35 to 8.
        assertEquals( 8, p( ).stats[35] );
    }

    @Test
    public void ambusherHidesUntilSeenThenChasesHitsAndBounces() {
        fresh( 999 );
        goTo( 640, 1 );
        Entity a = find( 106, false, -1 );
        poll( 500 );
        // Flag 8 stays off while the player is at x 640 and is on once the player reaches 760.
        assertFalse( "hidden", a.testFlag( 8 ) );
        goTo( 760, 1 );
        assertTrue( "seen", a.testFlag( 8 ) );
        for( int t = 0; t < 300 && a.behavior != 9; t++ ) poll( 20 );
        assertTrue( "hits", p( ).stats[0] < 999 );
        // Behaviour 9 with a positive horizontal speed.
        assertTrue( "bounces back", a.behavior == 9 && a.velX > 0 );
    }

    @Test
    public void trapHurtsOnlyWhileActiveAndSpawnerFillsToItsLimit() {
        fresh( 999 );
        set( 14, 2, 2 ); // no walker or flier meddling
        set( 16, 2, 2 );
        goTo( 540, 1 );
        Entity t = find( 300, false, -1 );
        while( t.action != 0 ) poll( 10 );
        p( ).posX = 600 << 8;
        while( t.action == 0 ) {
            assertEquals( 999, p( ).stats[0] );
            poll( 10 );
        }
        for( int k = 0; k < 50 && p( ).stats[0] == 999; k++ ) poll( 20 );
        // The first hit after the trap's action changes takes 4 HP.
        assertEquals( 995, p( ).stats[0] );
        goTo( 1680, 1 );
        Entity s = null;
        for( int k = 0; k < 500 && s == null; k++ ) {
            s = find( 100, true, -1 );
            poll( 10 );
        }
        // viewRect[0] is compared with a whole-pixel x.
        assertTrue( "spawned past the view's left edge", s.posX >> 8 < Camera.viewRect[0] );
        int n = 0;
        // Counts the code-100 entities four times, 3 s apart; only the last count, 2, is asserted.
        for( int k = 0; k < 4; k++, poll( 3000 ) ) {
            n = 0;
            for( int i = GameCanvas.firstActive; i >= 0; i = GameCanvas.nextActor[i] )
                if( ObjectTypes.codes[GameCanvas.actors[i].typeId] == 100 ) n++;
        }
        assertEquals( 2, n );
        // got[0] receives the count and got[1] any exception; callSerially runs the spawns on the
        // display's event thread.
        final Object[] got = new Object[2]; // with every slot taken a spawn gives null
        CMIDlet.display.callSerially( new Runnable( ) {
            public void run() {
                java.util.Vector v = new java.util.Vector( );
                try {
                    // Stops at the first null spawn or at 200; every entity spawned here is
                    // removed again afterwards.
                    for( Entity e; v.size( ) < 200 && ( e = Entity.spawn( 1, 0, 0, false ) ) != null; ) v.addElement( e );
                    got[0] = new Integer( v.size( ) );
                } catch (RuntimeException x) {
                    got[1] = x;
                }
                for( int i = 0; i < v.size( ); i++ ) ( (Entity) v.elementAt( i ) ).remove( false );
            }
        } );
        // A fixed 300 ms is allowed for the serial call to finish.
        poll( 300 );
        assertNull( got[1] );
        assertTrue( ( (Integer) got[0] ).intValue( ) < 160 );
    }

    @Test
    public void skillShotsCostMpHitAndAKillRaisesTheLevel() {
        fresh( 999 );
        // 29 plus the walker's 12 gives 41; the 11 asserted after the level up is what is left of
        // it.
        p( ).stats[35] = 29;
        still( );
        // n runs 28, 29, 30, then jumps by 7 to 37 and stops at 44, so exactly these four fields
        // are set to -1.
        for( int n = 28; n <= 37; n += n < 30 ? 1 : 7 ) set( 14, n, -1 ); // no attacks, no rush (stunned, shots pass)
        goTo( 460, 1 );
        Entity w = find( 100, false, -1 );
        // '*' fires the skill shot, leaving 40 in stats[2].
        Harness.press( '*' );
        assertEquals( 40, p( ).stats[2] );
        for( int t = 0; t < 50 && w.stats[0] == 30; t++ ) poll( 20 );
        assertEquals( "20 less 1 defense", 11, w.stats[0] );
        for( int t = 0; t < 100 && find( 500, true, -1 ) != null; t++ ) poll( 20 );
        Harness.press( '#' );
        // Waits for stats[19] to move from 1 to 2.
        for( int t = 0; t < 100 && p( ).stats[19] == 1; t++ ) poll( 20 );
        assertEquals( 2, p( ).stats[19] );
        assertEquals( 11, p( ).stats[35] );
        assertEquals( 60, p( ).stats[11] );
        assertEquals( 1019, p( ).stats[1] );
        assertEquals( "MP refilled", 60, p( ).stats[2] );
        // With 9, the skill shot neither spends anything nor spawns a code-500 entity in action 9.
        p( ).stats[2] = 9;
        poll( 300 );
        Harness.press( '*' );
        assertEquals( 9, p( ).stats[2] );
        assertNull( find( 500, true, 9 ) );
    }

    /** A hit does not pin the player: no new hit till it has had frames to get away, so it gets past. */
    @Test
    public void aPlayerHitByTheTrapGetsAwayPastIt() {
        fresh( 100 );
        goTo( 572, 1 );
        final Entity t = find( 300, false, -1 );
        final int[] phase = {0};
        // phase is set only after action 0 has been seen, so the wait ends as a new action-1 phase
        // starts rather than in one already under way.
        Harness.waitFor( "the spikes coming out", new Harness.Check( ) {
            public boolean ok() {
                if( t.action == 0 ) phase[0] = 1;
                return phase[0] == 1 && t.action == 1;
            }
        }, 5000 );
        GameCanvas c = (GameCanvas) Harness.canvas( );
        // '6' stays held from here on.
        c.keyPressed( '6' );
        Harness.waitFor( "the hit", new Harness.Check( ) {
            public boolean ok() {
                return p( ).stats[0] < 100;
            }
        }, 3000 );
        Harness.waitFor( "control back", new Harness.Check( ) {
            public boolean ok() {
                return p( ).action != 0;
            }
        }, 3000 );
        int hp = p( ).stats[0];
        poll( 600 ); // walking back into the spikes
        assertEquals( "no new hit while it gets away", hp, p( ).stats[0] );
        // '3' is tapped for 100 ms, then '6' is pressed again until the player is grounded beyond
        // x 632.
        c.keyPressed( '3' );
        poll( 100 );
        c.keyReleased( '3' );
        c.keyPressed( '6' );
        Harness.waitFor( "past the trap", new Harness.Check( ) {
            public boolean ok() {
                return p( ).posX >> 8 > 632 && p( ).grounded;
            }
        }, 4000 );
        c.keyReleased( '6' );
    }

    @Test
    public void dyingShowsTheDeathScreenAndAKeyReturnsToTheTitle() {
        // 5 HP, standing at the trap's x.
        fresh( 5 );
        goTo( 600, 1 );
        Harness.waitScene( 23, 10000 );
        assertTrue( Player.isDead );
        // From the death screen, '4' goes back to the title, scene 2.
        Harness.press( '4' );
        Harness.waitScene( 2, 2000 );
    }
}
