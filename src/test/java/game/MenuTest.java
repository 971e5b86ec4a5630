package game;

import static game.SaveTest.tap;
import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.ObjectTypes;
import unnamed.SaveGame;
import unnamed.Sound;
import unnamed.Texts;

/** The game menu's pages, the pause menu's return to the title, and leaving the app. */
public class MenuTest {

    static void touch(int x, int y) {
        GameCanvas c = (GameCanvas) Harness.canvas( );
        c.pointerPressed( x, y );
        Harness.sleep( 200 );
        c.pointerReleased( x, y );
        Harness.sleep( 200 );
    }

    @Test
    public void gameMenuPages() throws Exception {
        SaveTest.newGame( );
        GameCanvas.levelPlayer.setPosition( 230, 200 ); // picks up an item
        Harness.sleep( 400 );
        touch( 300, 230 ); // touch in play: the right soft key
        assertEquals( 20, GameCanvas.currentScene );
        assertEquals( Texts.taskNames[0], GameMenu.lines( )[0] );
        tap( -7, 1 );
        assertEquals( 4, GameCanvas.currentScene );
        tap( -6, 1 );
        tap( -1, 2 );
        assertEquals( 4, GameMenu.selection );
        tap( -2, 2 );
        tap( -5, 1 );
        assertArrayEquals( new String[] {"\u7b49\u7ea7 1", "HP 150/150", "MP 50/50", "EXP 0/30", "\u91d1\u94b1 0"},
                GameMenu.lines( ) );
        tap( -7, 1 );
        touch( 160, 85 ); // items
        assertArrayEquals( new String[] {Texts.itemNames[0]}, GameMenu.lines( ) );
        tap( -7, 1 );
        touch( 160, 132 ); // sound settings
        assertEquals( 21, GameCanvas.currentScene );
        boolean on = Sound.enabled;
        tap( -2, 1 );
        tap( -5, 1 );
        assertEquals( !on, Sound.enabled );
        assertEquals( 20, GameCanvas.currentScene );
        touch( 160, 180 ); // back to play
        assertEquals( 4, GameCanvas.currentScene );
    }

    /** A touch released before the next frame still acts once: at the top of the screen in play, a jump. */
    @Test
    public void aQuickTouchActs() throws Exception {
        SaveTest.newGame( );
        GameCanvas c = (GameCanvas) Harness.canvas( );
        c.pointerPressed( 160, 40 );
        c.pointerReleased( 160, 40 );
        Harness.waitFor( "a jump", new Harness.Check( ) {
            public boolean ok() {
                return GameCanvas.levelPlayer.posY >> 8 < 200;
            }
        }, 1000 );
    }

    @Test
    public void pauseMenuReturn() throws Exception {
        SaveTest.newGame( );
        tap( -6, 1 );
        tap( -1, 2 );
        tap( -5, 1 );
        assertEquals( 7, GameCanvas.currentScene );
        touch( 100, 195 ); // below the four entries: no entry chosen
        assertEquals( 0, Host.cursor( ) );
        SaveTest.pick( 1 );
        tap( -5, 1 ); // help, and back
        assertEquals( 9, GameCanvas.currentScene );
        tap( -7, 1 );
        SaveTest.pick( 3 );
        tap( -5, 1 ); // the fourth entry does nothing
        assertEquals( 7, GameCanvas.currentScene );
        SaveTest.pick( 2 );
        tap( -5, 1 ); // asks
        tap( -7, 1 ); // cancelled
        tap( -5, 1 ); // asks again
        assertEquals( 7, GameCanvas.currentScene );
        tap( -5, 1 );
        assertEquals( 2, GameCanvas.currentScene );
        assertNull( ObjectTypes.actorData );
    }

    @Test
    public void suspend() throws Exception {
        SaveTest.toTitle( );
        Harness.toTitleMenu( );
        ( (GameCanvas) Harness.canvas( ) ).hideNotify( );
        tap( '1', 1 );
        assertTrue( GameCanvas.suspended );
        tap( -5, 1 );
        assertFalse( GameCanvas.suspended );
        assertEquals( 2, GameCanvas.currentScene );
        SaveTest.newGame( );
        ( (GameCanvas) Harness.canvas( ) ).hideNotify( );
        Harness.sleep( 200 );
        assertEquals( 20, GameCanvas.currentScene );
        assertEquals( 0, GameMenu.page );
    }
}
