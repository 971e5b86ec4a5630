/*
 * Plays the scripted scenes of map 0 in one running game and checks them both through game state
 * and through the pixels of the emulated display. count and near test screen colours with a
 * per-channel tolerance, until and OPEN wait on the dialog box, and put, talk and toChoice bring
 * the player to the NPC and through its first two pages to the question. Each test starts from
 * play (scene 4) and ends back there, because all of them share the game started once in start.
 */
package game;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

import unnamed.*;

/** Map 0: the NPC's dialog, choice and branches (demo, credits, leave), and the trigger's cutscene. */
public class ScriptScenesTest {

    /**
     * Runs once for the class, so later tests inherit the map, flags and NPC positions left by
     * earlier ones.
     */
    @BeforeClass
    public static void start() {
        Harness.startNewGame( );
    }

    /** Pixels near colour rgb (text is smoothed) on the screen in [x0, x1) x [y0, y1). */
    static int count(int x0, int y0, int x1, int y1, int rgb) {
        // Reads the emulator's current display image directly, so the count reflects the last
        // painted frame, not game state.
        BufferedImage b = (BufferedImage) ( (J2SEMutableImage) DeviceFactory.getDevice( ).getDeviceDisplay( )
                .getDisplayImage( ) ).getImage( );
        int n = 0;
        for( int y = y0; y < y1; y++ )
            for( int x = x0; x < x1; x++ )
                if( near( b.getRGB( x, y ), rgb, 16 ) && near( b.getRGB( x, y ), rgb, 8 ) && near( b.getRGB( x, y ), rgb, 0 ) ) n++;
        return n;
    }

    static boolean near(int c, int rgb, int shift) {
        return Math.abs( ( c >> shift & 255 ) - ( rgb >> shift & 255 ) ) < 48;
    }

    static void until(String what, Harness.Check c) {
        Harness.waitFor( what, c, 8000 );
    }

    static final Harness.Check OPEN = new Harness.Check( ) {
        public boolean ok() {
            return Hud.boxOpen;
        }
    };

    static Entity npc() {
        return Entity.findById( 1, false );
    }

    /** Puts the player at x, and lets a frame or two of play pass. */
    static void put(int x) {
        // Positions are 8.8 fixed point, so x 112 is stored as 28672; the write is repeated after
        // each sleep while a frame left the player more than a pixel away.
        do {
            GameCanvas.levelPlayer.posX = x << 8;
            Harness.sleep( 250 );
        } while( Math.abs( ( GameCanvas.levelPlayer.posX >> 8 ) - x ) > 1 );
    }

    /** Beside the NPC, 5: its dialog opens. */
    static void talk() {
        Harness.waitScene( 4, 20000 );
        put( 112 );
        Harness.press( -5 );
        Harness.waitScene( 15, 2000 );
    }

    static void toChoice() {
        talk( );
        until( "the box", OPEN );
        // Two presses turn the NPC's two dialog pages, after which the question arrives in scene
        // 18.
        Harness.press( -5 );
        Harness.press( -5 );
        Harness.waitScene( 18, 3000 );
        until( "the choice", OPEN );
    }

    @Test
    public void dialogOpensWithPortraitStyleAndSpeakerActionAndPages() {
        talk( );
        assertTrue( "grows open", Hud.dialogBox[6] < Hud.dialogBox[3] );
        until( "the box", OPEN );
        until( "the portrait", new Harness.Check( ) {
            public boolean ok() {
                // The region is 8 by 10 pixels, so 80 means every pixel of it shows the portrait
                // colour.
                return count( 40, 190, 48, 200, 0xe6be96 ) == 80;
            }
        } );
        until( "the styled words", new Harness.Check( ) {
            public boolean ok() {
                return count( 80, 164, 304, 200, 0xffff00 ) > 20;
            }
        } );
        assertEquals( "the marked character's action", 1, npc( ).action );
        Harness.press( -5 );
        assertEquals( "a second page", 15, GameCanvas.currentScene );
        until( "the action of page 2", new Harness.Check( ) {
            public boolean ok() {
                return npc( ).action == 0;
            }
        } );
        Harness.press( -5 );
        Harness.waitScene( 18, 3000 );
        until( "the choice", OPEN );
        // One -1 press from the opening cursor lands on the answer recorded as 3.
        Harness.press( -1 );
        Harness.press( -5 );
        Harness.waitScene( 4, 2000 );
        assertEquals( "the answer leave ends the script", 3, ObjectTypes.choiceResults[0] );
    }

    @Test
    public void choiceScrollsAndPagesThenTheDemoScrollsWalksActsAndPlaysACutscene() {
        toChoice( );
        // Top of the choice box, centred on 123: with a line height of 16 the box is max(56, 48) =
        // 56 high, so top is 95.
        final int lh = Style.lineHeight, top = 123 - Math.max( lh * 3 + 8, 48 ) / 2;
        Harness.press( -2 );
        Harness.press( -2 );
        Harness.press( -2 );
        until( "the cursor on the last row, scrolled", new Harness.Check( ) {
            public boolean ok() {
                // Colour 0x00ffff in the third row band shows that three down presses left the
                // cursor on the last visible row.
                return count( 50, top + 2 * lh, 270, top + 3 * lh, 0xffff ) > 0;
            }
        } );
        until( "row 4 of the question", new Harness.Check( ) {
            public boolean ok() {
                return count( 10, 173 + 3 * lh, 310, 173 + 4 * lh, 0xffff ) > 0;
            }
        } );
        Harness.press( -4 );
        until( "page 2 of the question, of three rows", new Harness.Check( ) {
            public boolean ok() {
                // dialogFirstChar above 0 means the question text now starts past its first
                // character, and an empty fourth row band means this page has only three rows.
                return ( (Integer) Host.get( "dialogFirstChar" ) ).intValue( ) > 0
                        && count( 10, 173 + 3 * lh, 310, 173 + 4 * lh, 0xffff ) == 0;
            }
        } );
        Harness.press( -2 );
        Harness.press( -5 );
        Harness.waitScene( 17, 2000 );
        // Choosing the demo answer sets flag 38 and variable 0 before the script moves to scene
        // 17.
        assertEquals( 1, FlagTable.flags[38] );
        assertEquals( 1, FlagTable.variables[0] );
        until( "the camera there", new Harness.Check( ) {
            public boolean ok() {
                return Camera.x == 240;
            }
        } );
        until( "the NPC walking while play waits", new Harness.Check( ) {
            public boolean ok() {
                return GameCanvas.currentScene == 4 && npc( ).moving && Camera.x == 0;
            }
        } );
        until( "its action at the end of the walk", new Harness.Check( ) {
            public boolean ok() {
                return npc( ).posX >> 8 == 170 && npc( ).animating;
            }
        } );
        until( "the letterboxed cutscene", new Harness.Check( ) {
            public boolean ok() {
                // 320 * 24 means every pixel of the top 24 rows is black.
                return GameCanvas.currentScene == 19 && count( 0, 0, 320, 24, 0 ) == 320 * 24;
            }
        } );
        until( "the NPC on its track", new Harness.Check( ) {
            public boolean ok() {
                return npc( ).posX >> 8 >= 205;
            }
        } );
        Harness.waitScene( 15, 8000 );
        Harness.waitScene( 4, 8000 );
        assertEquals( "walked back", 120, npc( ).posX >> 8 );
        assertEquals( "map flags again", 0, ObjectTypes.modeFlags );
    }

    /** The credits scroll up and end by themselves, and again the second time; right soft skips them. */
    @Test
    public void creditsScrollAndEndAndPlayAgainAndTheRightSoftKeySkipsThem() {
        for( int i = 0; i < 2; i++ ) {
            toChoice( );
            Harness.press( -2 );
            Harness.press( -5 );
            // The credits run in scene 1; topWhite falling by more than 10 from its first reading
            // shows the text rising.
            Harness.waitScene( 1, 3000 );
            until( "the credits", new Harness.Check( ) {
                public boolean ok() {
                    return topWhite( ) < 200;
                }
            } );
            final int first = topWhite( );
            until( "the credits higher", new Harness.Check( ) {
                public boolean ok() {
                    return topWhite( ) < first - 10;
                }
            } );
            // Only the first pass waits for the credits to end by themselves; the second is cut
            // short by the -7 press after the loop.
            if( i == 0 ) Harness.waitScene( 4, 15000 );
        }
        Harness.press( -7 );
        Harness.waitScene( 4, 3000 );
    }

    static int topWhite() {
        // Scans rows 0 to 219 over x 0 to 279 and returns the first row holding a near-white
        // pixel, or 999 when none does.
        for( int y = 0; y < 220; y++ )
            if( count( 0, y, 280, y + 1, 0xffffff ) > 0 ) return y;
        return 999;
    }

    @Test
    public void theTriggerPlaysItsCutsceneAndLeftSoftSkipsIt() {
        Harness.waitScene( 4, 20000 );
        put( 1770 );
        // Holding -4 from x 1770 walks into the trigger, which starts script 1 and sets modeFlags
        // to 8.
        Harness.hold( -4, 800 );
        final Entity villager = Entity.findById( 36, false );
        assertEquals( 1, GameCanvas.activeScript );
        assertEquals( "letterbox: no HUD, no menu", 8, ObjectTypes.modeFlags );
        assertTrue( "on its track", villager.posX >> 8 < 1910 );
        Harness.press( -6 );
        assertEquals( -1, GameCanvas.activeScript );
        assertEquals( 4, GameCanvas.currentScene );
        // Skipping does not leave the villager mid-track: it is placed at 1850 and the map flags
        // go back to 0.
        assertEquals( 1850, villager.posX >> 8 );
        assertEquals( 0, ObjectTypes.modeFlags );
    }
}
