/*
 * Follows the player from map 0 to map 1 and back in the running game, checking what the map
 * records keep across loads. dataFlags reads the flag word of a map actor's record, the entry two
 * past its offset in actorData, where bit 0x80 marks a coin taken or a block broken for good.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.*;

/** Map 0 to map 1 through the NPC's answer, and back through map 1's warp trigger at its left edge. */
public class WarpTest {

    static int dataFlags(int id) {
        return ObjectTypes.actorData[ObjectTypes.actorOffsets[id] + 2];
    }

    @Test
    public void aCollectedCoinAndABrokenBlockStayAndType2FlagsReset() {
        Harness.startNewGame( );
        ScriptScenesTest.put( 200 );
        Harness.waitFor( "the coin collected", new Harness.Check( ) {
            public boolean ok() {
                return ( dataFlags( 9 ) & 0x80 ) != 0;
            }
        }, 3000 );
        ScriptScenesTest.put( 370 );
        // Up to eight -5 presses, stopping as soon as the block's 0x80 bit is set.
        for( int i = 0; i < 8 && ( dataFlags( 13 ) & 0x80 ) == 0; i++ )
            Harness.press( -5 );
        assertTrue( "the block broken for good", ( dataFlags( 13 ) & 0x80 ) != 0 );
        ScriptScenesTest.toChoice( );
        // Two down presses select the answer that sets flag 40 and leads to map 1 through scenes 3
        // and 4.
        Harness.press( -2 );
        Harness.press( -2 );
        Harness.press( -5 );
        Harness.waitFor( "the last dialog", ScriptScenesTest.OPEN, 3000 );
        assertEquals( 1, FlagTable.flags[40] );
        Harness.press( -5 );
        Harness.waitScene( 3, 2000 );
        Harness.waitScene( 4, 30000 );
        assertEquals( 1, GameCanvas.currentMapId );
        assertEquals( 40, GameCanvas.levelPlayer.posX >> 8 );
        assertEquals( "flag of type 2 reset on load", 0, FlagTable.flags[40] );
        assertEquals( 16, ObjectTypes.modeFlags );
        ( (GameCanvas) Harness.canvas( ) ).keyPressed( -3 ); // the left edge leads back
        Harness.waitMap( 0, 30000 );
        ( (GameCanvas) Harness.canvas( ) ).keyReleased( -3 );
        assertEquals( 1860, GameCanvas.levelPlayer.posX >> 8 );
        Entity coin = Entity.findById( 9, false );
        assertTrue( "still collected", ( dataFlags( 9 ) & 0x80 ) != 0 );
        // testFlag(8) false on the coin and the block means neither is shown, while coin 10, never
        // touched, keeps its 0x80 bit clear.
        assertFalse( "not shown", coin.testFlag( 8 ) );
        assertFalse( "the block still broken", Entity.findById( 13, false ).testFlag( 8 ) );
        assertFalse( "a coin never taken is there", ( dataFlags( 10 ) & 0x80 ) != 0 );
    }

    /** Walking on into the warp while the trigger's cutscene plays: map 1 is drawn and played. */
    @Test
    public void aWarpDuringTheTriggersCutsceneLeavesItBehind() throws Exception {
        SaveTest.newGame( );
        ScriptScenesTest.put( 1770 );
        GameCanvas c = (GameCanvas) Harness.canvas( );
        c.keyPressed( -4 );
        Harness.waitFor( "the cutscene", new Harness.Check( ) {
            public boolean ok() {
                return GameCanvas.activeScript == 1;
            }
        }, 5000 );
        c.keyReleased( -4 );
        // A fresh press is needed because the cutscene dropped the first one; holding it carries
        // the player into the warp.
        c.keyPressed( -4 ); // the trigger's script scene let go of the held key
        Harness.waitMap( 1, 30000 );
        c.keyReleased( -4 );
        Harness.waitFor( "map 1 drawn with the player", new Harness.Check( ) {
            public boolean ok() {
                // Any pixel near 0x2878ff anywhere on the 320 by 240 screen counts as map 1 drawn
                // with the player.
                return ScriptScenesTest.count( 0, 0, 320, 240, 0x2878ff ) > 0;
            }
        }, 3000 );
    }
}
