/*
 * Plays a new game into map 1 and follows the flying boss through a charge, a shooting pass and a
 * landing, then brings it down with skill shots fired while it is on the ground. Checks the red
 * flash, the dialog that holds the player, and the removal of both the boss and its bar.
 */
package game;

import static game.CombatTest.*;
import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.*;

/** The flying boss (code 105) of map 1, reached by the warp trigger of map 0. Waits on what the game shows. */
public class BossTest {

    @Test
    public void bossChargesFliesPassesLandsAndDiesWithTheFlash() {
        fresh( 9999 );
        // Standing on map 0's warp trigger starts the change to map 1.
        goTo( 1898, 1 );
        Harness.waitMap( 1, 30000 );
        set( 9, 16, 10 ); // 10 HP: one skill shot
        p( ).stats[0] = p( ).stats[1] = 9999;
        find( 100, false, -1 ).setEnabled( false ); // the boss walker keeps out of the fight
        goTo( 560, 1 );
        final Entity b = find( 105, false, -1 );
        assertTrue( "the boss bar", Hud.bossShown );
        // seen is indexed by the boss's action, so its actions must stay below 40; shot is a
        // one-element array so the anonymous Check can set it.
        final boolean[] seen = new boolean[40], shot = {false};
        Harness.waitFor( "a charge, a pass that shoots, a landing", new Harness.Check( ) {
            public boolean ok() {
                seen[b.action] = true;
                shot[0] |= find( 105, true, 32 ) != null || find( 105, true, 33 ) != null;
                return seen[6] && seen[26] && shot[0] && seen[31];
            }
        }, 120000 );
        // At most 30 rounds: each waits for behaviour 0, shoots from 40 px to the boss's left
        // facing right, and puts MP back to 50 so the next shot can be paid for.
        for( int k = 0; k < 30 && b.stats[0] > 0; k++ ) {
            Harness.waitFor( "the boss on the ground", new Harness.Check( ) {
                public boolean ok() {
                    return b.behavior == 0 || b.stats[0] <= 0;
                }
            }, 30000 );
            if( b.stats[0] <= 0 ) break;
            goTo( ( b.posX >> 8 ) - 40, 1 );
            Harness.press( '*' );
            p( ).stats[2] = 50;
            Harness.waitFor( "the shot gone", new Harness.Check( ) {
                public boolean ok() {
                    return find( 500, true, -1 ) == null;
                }
            }, 5000 );
        }
        Harness.waitFor( "the red flash", new Harness.Check( ) {
            public boolean ok() {
                return GameCanvas.flashTimer > 0 && GameCanvas.flashColor == 0xff0000;
            }
        }, 2000 );
        // Checked just after the flash, while the dialog is still open.
        assertTrue( "the player waits", GameFlags.dialogOpen );
        Harness.waitFor( "the boss gone, its bar hidden, the player free", new Harness.Check( ) {
            public boolean ok() {
                return !alive( b ) && !Hud.bossShown && !GameFlags.dialogOpen;
            }
        }, 10000 );
    }
}
