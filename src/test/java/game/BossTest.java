package game;

import static game.CombatTest.*;
import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.*;

/** The flying boss (code 105) of map 1, reached by the warp trigger of map 0. */
public class BossTest {

    @Test
    public void bossChargesFliesPassesLandsAndDiesWithTheFlash() {
        fresh( 9999 );
        goTo( 1898, 1 );
        for( int t = 0; t < 1000 && ( GameCanvas.currentMapId != 1 || GameCanvas.currentScene != 4 ); t++ ) poll( 20 );
        set( 9, 16, 10 ); // 10 HP: one skill shot
        p( ).stats[0] = p( ).stats[1] = 9999;
        find( 100, false, -1 ).setEnabled( false ); // the boss walker keeps out of the fight
        goTo( 560, 1 );
        Entity b = find( 105, false, -1 );
        assertTrue( "the boss bar", Hud.bossShown );
        boolean[] seen = new boolean[40];
        boolean shot = false;
        for( int t = 0; t < 6000 && !( seen[6] && seen[31] && shot ); t++, poll( 10 ) ) {
            seen[b.action] = true;
            shot |= find( 105, true, 32 ) != null || find( 105, true, 33 ) != null;
        }
        assertTrue( "charges, flies a pass that shoots, lands", seen[6] && seen[26] && shot && seen[31] );
        for( int k = 0; k < 30 && b.stats[0] > 0; k++ ) {
            for( int t = 0; t < 500 && b.behavior != 0; t++ ) poll( 10 );
            goTo( ( b.posX >> 8 ) - 40, 1 );
            Harness.press( '*' );
            p( ).stats[2] = 50;
        }
        for( int t = 0; t < 50 && GameCanvas.flashTimer <= 0; t++ ) poll( 10 );
        assertTrue( "the red flash", GameCanvas.flashTimer > 0 && GameCanvas.flashColor == 0xff0000 );
        assertTrue( "the player waits", GameFlags.dialogOpen );
        for( int t = 0; t < 300 && alive( b ); t++ ) poll( 20 );
        poll( 1500 );
        assertFalse( alive( b ) || Hud.bossShown || GameFlags.dialogOpen );
    }
}
