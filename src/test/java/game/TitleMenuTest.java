/*
 * Walks the title menu of one booted game from screen to screen, reading its inner state through
 * Host.get by name and its cursor through Host.cursor. Tests run in name order because each starts
 * where the previous one left the title (scene 2), the first needs the fresh boot, and z_ closes
 * the app.
 */
package game;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.Sound;

/** The title menu's screens. The sound question comes once per boot, so its test runs first. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest {

    @Test
    public void a_soundQuestionThenTitle() {
        Harness.boot( );
        assertEquals( 22, GameCanvas.currentScene );
        Harness.press( '5' );
        Harness.waitScene( 2, 2000 );
        assertTrue( Sound.enabled );
        // The intro is still pending after the sound answer; the particles are read as int rows
        // whose second value is y, summed over three of them.
        assertEquals( Boolean.TRUE, Host.get( "introPending" ) );
        int[][] p = (int[][]) Host.get( "particles" );
        int y = p[0][1] + p[1][1] + p[2][1];
        Harness.sleep( 200 );
        assertTrue( "particles fall", p[0][1] + p[1][1] + p[2][1] != y );
        Harness.press( -2 );
        assertEquals( Boolean.FALSE, Host.get( "introPending" ) );
        assertEquals( "any key only opens the menu", 0, Host.cursor( ) );
    }

    @Test
    public void b_menuWrapsBothWays() {
        Host.choose( 0, '0' );
        int[] keys = {-3, -4, -1, -2, '4', '6'};
        // Keys go in pairs: the first of each pair moves the cursor from 0 back to 5, the second
        // from 5 forward to 0, so the six entries wrap both ways.
        int[] back = {5, 0, 5, 0, 5, 0};
        for( int i = 0; i < keys.length; i++ ) {
            Harness.press( keys[i] );
            assertEquals( "key " + keys[i], back[i], Host.cursor( ) );
        }
        assertEquals( 2, GameCanvas.currentScene );
    }

    @Test
    public void c_helpTurnsPagesAndGoesBack() {
        Host.choose( 3, -5 );
        Harness.waitScene( 9, 1000 );
        // Help has more than one page; -4 turns forward to page 1 and -3 back to page 0.
        assertTrue( ( (Integer) Host.get( "pageCount" ) ).intValue( ) > 1 );
        Harness.press( -4 );
        assertEquals( 1, ( (Integer) Host.get( "pageIndex" ) ).intValue( ) );
        Harness.press( -3 );
        assertEquals( 0, ( (Integer) Host.get( "pageIndex" ) ).intValue( ) );
        Harness.press( -7 );
        Harness.waitScene( 2, 1000 );
    }

    @Test
    public void d_aboutScrollsAndGoesBack() {
        Host.choose( 4, -6 );
        Harness.waitScene( 10, 1000 );
        // textScroll must grow within 300 ms on its own, with no key pressed.
        int s = ( (Integer) Host.get( "textScroll" ) ).intValue( );
        Harness.sleep( 300 );
        assertTrue( ( (Integer) Host.get( "textScroll" ) ).intValue( ) > s );
        Harness.press( -7 );
        Harness.waitScene( 2, 1000 );
    }

    @Test
    public void e_exitAndMoreGamesAskAndGoBack() {
        // Entry 5 opens scene 8 and entry 2 opens scene 25; -7 leaves either one back to the
        // title.
        Host.choose( 5, -6 );
        Harness.waitScene( 8, 1000 );
        Harness.press( -7 );
        Harness.waitScene( 2, 1000 );
        Host.choose( 2, -5 );
        Harness.waitScene( 25, 1000 );
        Harness.press( -7 );
        Harness.waitScene( 2, 1000 );
    }

    @Test
    public void f_continueWithoutSaveSaysSo() {
        // With no save, entry 1 opens the box behind deleteConfirmOpen instead of loading; -7
        // closes it and the title stays.
        Host.choose( 1, -5 );
        assertEquals( Boolean.TRUE, Host.get( "deleteConfirmOpen" ) );
        Harness.press( -7 );
        assertEquals( Boolean.FALSE, Host.get( "deleteConfirmOpen" ) );
        assertEquals( 2, GameCanvas.currentScene );
    }

    /** Ends the game, so it runs last: right soft on the closing screen ends with no request; a
     *  key held over several frames (press holds 100 ms) must not also take the link. */
    @Test
    public void z_closingScreenRightSoftEnds() {
        Host.watch( null );
        Host.choose( 5, '5' );
        Harness.waitScene( 8, 1000 );
        // The first '5' only sets exitConfirm; the app stays alive until -7.
        Harness.press( '5' );
        assertEquals( Boolean.TRUE, Host.get( "exitConfirm" ) );
        assertFalse( Host.destroyed );
        Harness.press( -7 );
        Harness.waitFor( "destroyApp", new Harness.Check( ) {
            public boolean ok() {
                return Host.destroyed;
            }
        }, 2000 );
        // With Host.watch(null) set at the start, ending from here must leave Host.requests empty.
        assertTrue( Host.requests.isEmpty( ) );
    }
}
