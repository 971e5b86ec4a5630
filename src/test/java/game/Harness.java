package game;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

import unnamed.Input;

/**
 * Boots the real game in MicroEmulator's Headless host in this JVM (once) and drives it by keys,
 * the way a player does, waiting for what the game shows.
 */
public final class Harness {

    private static boolean booted;

    /** Starts the MIDlet and waits for the title (scene 2) past the splash and sound question. */
    public static synchronized void boot() {
        if( !booted ) {
            booted = true;
            Headless.main( new String[] {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "320",
                    "240", "game.CMIDlet"} );
        }
        waitFor( "the sound question", new Check( ) {
            public boolean ok() {
                return !SplashScreen.active && canvas( ) instanceof GameCanvas;
            }
        }, 10000 );
    }

    public static Canvas canvas() {
        return (Canvas) CMIDlet.display.getCurrent( );
    }

    /** A key press and release, with a frame or two between them. */
    public static void press(int keyCode) {
        GameCanvas c = (GameCanvas) canvas( );
        c.keyPressed( keyCode );
        sleep( 100 );
        c.keyReleased( keyCode );
        sleep( 200 );
    }

    /** Holds a key for ms milliseconds. */
    public static void hold(int keyCode, int ms) {
        GameCanvas c = (GameCanvas) canvas( );
        c.keyPressed( keyCode );
        sleep( ms );
        c.keyReleased( keyCode );
        sleep( 100 );
    }

    public static void sleep(int ms) {
        try {
            Thread.sleep( ms );
        } catch (InterruptedException e) {
            throw new RuntimeException( e );
        }
    }

    public interface Check {
        boolean ok();
    }

    public static void waitFor(String what, Check check, int ms) {
        long end = System.currentTimeMillis( ) + ms;
        while( !check.ok( ) ) {
            if( System.currentTimeMillis( ) > end ) throw new AssertionError( "timed out waiting for " + what
                    + " (scene " + GameCanvas.currentScene + ")" );
            sleep( 20 );
        }
    }

    public static void waitScene(final int scene, int ms) {
        waitFor( "scene " + scene, new Check( ) {
            public boolean ok() {
                return GameCanvas.currentScene == scene;
            }
        }, ms );
    }

    /** Play (scene 4) on map id. */
    public static void waitMap(final int map, int ms) {
        waitFor( "map " + map, new Check( ) {
            public boolean ok() {
                return GameCanvas.currentMapId == map && GameCanvas.currentScene == 4;
            }
        }, ms );
    }

    /** From the sound question or anywhere on the title: the title menu with its cursor on entry 0. */
    public static void toTitleMenu() {
        if( GameCanvas.currentScene == 22 ) press( -7 );
        waitScene( 2, 5000 );
        press( '0' );
        Input.clear( );
    }

    /** From the sound question or the title: a new game (deleting any save), waiting for the map. */
    public static void startNewGame() {
        boot( );
        toTitleMenu( );
        press( -5 );
        if( GameCanvas.currentScene == 2 ) press( -5 );
        waitScene( 4, 30000 );
        sleep( 300 );
    }
}
