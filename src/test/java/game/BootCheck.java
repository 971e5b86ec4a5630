package game;

import org.junit.Test;

public class BootCheck {
    @Test
    public void boots() {
        Harness.boot( );
        System.out.println( "scene " + GameCanvas.currentScene );
        Harness.press( -7 );
        Harness.waitScene( 2, 5000 );
        Harness.press( '0' );
        Harness.press( -5 );
        Harness.waitScene( 3, 5000 );
        Harness.waitScene( 4, 20000 );
        System.out.println( "player at " + ( GameCanvas.levelPlayer.posX >> 8 ) + "," + ( GameCanvas.levelPlayer.posY >> 8 ) );
        Harness.hold( -4, 2000 );
        System.out.println( "player at " + ( GameCanvas.levelPlayer.posX >> 8 ) + "," + ( GameCanvas.levelPlayer.posY >> 8 ) );
    }
}
