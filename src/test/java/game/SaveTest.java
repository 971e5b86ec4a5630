package game;

import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.FlagTable;
import unnamed.Player;
import unnamed.SaveGame;

/** Saving from the game menu, continuing from the title, and a new game over a save. */
public class SaveTest {

    /** A press shorter than a frame: the game sees it once. */
    static void tap(int key, int times) {
        GameCanvas c = (GameCanvas) Harness.canvas( );
        for( int i = 0; i < times; i++ ) {
            c.keyPressed( key );
            c.keyReleased( key );
            Harness.sleep( 250 );
        }
    }

    /** Moves the pause menu's cursor to entry n. */
    static void pick(int n) throws Exception {
        java.lang.reflect.Field f = GameCanvas.class.getDeclaredField( "menuCursor" );
        f.setAccessible( true );
        tap( -2, ( n - f.getInt( null ) + 4 ) % 4 );
    }

    /** From play or the game menu to the title, through the pause menu's return. */
    static void toTitle() throws Exception {
        Harness.boot( );
        for( int i = 0; i < 2 && GameCanvas.currentScene == 20; i++ ) tap( -7, 1 );
        if( GameCanvas.currentScene == 4 ) {
            tap( -6, 1 );
            tap( -1, 2 );
            tap( -5, 1 );
            pick( 2 );
            tap( -5, 2 );
        }
    }

    static void newGame() throws Exception {
        toTitle( );
        Harness.startNewGame( );
    }

    /** From play: game menu, save (entry 2), then system, return to title, confirmed. */
    static void saveAndQuit() throws Exception {
        tap( -6, 1 );
        tap( -2, 2 );
        tap( -5, 1 );
        assertEquals( "\u4fdd\u5b58\u6210\u529f", GameMenu.lines( )[0] );
        tap( -7, 2 );
        toTitle( );
        Harness.waitScene( 2, 5000 );
    }

    @Test
    public void saveAndContinue() throws Exception {
        newGame( );
        Player p = GameCanvas.levelPlayer;
        p.setPosition( 200, 200 ); // coin, persistent
        Harness.sleep( 400 );
        p.setPosition( 230, 200 ); // item
        Harness.sleep( 400 );
        p.setPosition( 150, 208 );
        Harness.sleep( 400 );
        int money = SaveGame.protectedValues[0].value, x = p.posX >> 8;
        assertEquals( 1, p.items.size( ) );
        saveAndQuit( );
        SaveGame.protectedValues[0].value = 0; // as after a restart: the save brings the money back
        tap( -2, 1 );
        tap( -5, 1 );
        Harness.waitScene( 4, 30000 );
        Harness.sleep( 300 );
        p = GameCanvas.levelPlayer;
        assertEquals( 0, GameCanvas.currentMapId );
        assertEquals( x, p.posX >> 8 );
        assertEquals( money, SaveGame.protectedValues[0].value );
        assertEquals( 1, p.items.size( ) );
        p.setPosition( 200, 200 ); // the coin stays collected
        Harness.sleep( 400 );
        assertEquals( money, SaveGame.protectedValues[0].value );
        p.setPosition( 230, 200 ); // and the item picked up
        Harness.sleep( 400 );
        assertEquals( 1, p.items.size( ) );
    }

    @Test
    public void newGameOverSave() throws Exception {
        newGame( );
        GameCanvas.levelPlayer.stats[19] = 4;
        FlagTable.flags[41] = 1;
        saveAndQuit( );
        tap( -5, 1 ); // 新游戏 asks
        assertEquals( 2, GameCanvas.currentScene );
        tap( -7, 1 ); // cancelled
        tap( -5, 1 ); // asks again
        assertEquals( 2, GameCanvas.currentScene );
        assertTrue( SaveGame.exists( ) );
        tap( -5, 1 );
        Harness.waitScene( 4, 30000 );
        assertFalse( SaveGame.exists( ) );
        assertEquals( 1, GameCanvas.levelPlayer.stats[19] );
        assertEquals( 0, FlagTable.flags[41] );
    }
}
