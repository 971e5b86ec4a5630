/*
 * Boots to the title menu with a space-padded link property, confirms the prompt of scene 25 with
 * '5', then polls up to two seconds for Host to report the app destroyed; exactly one request, the
 * property without its spaces, must then be recorded.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.Sound;

/** 更多游戏, confirmed: requests the `link-url` app property (trimmed) and ends the game. */
public class MoreGamesTest {

    @Test
    public void confirmingRequestsTheLinkAndEnds() {
        Host.watch( " http://games.example/more " );
        Sound.enabled = true;
        Harness.toTitleMenu( );
        assertFalse( "right soft turns sound off", Sound.enabled );
        Host.choose( 2, -6 );
        Harness.waitScene( 25, 1000 );
        Harness.press( '5' );
        Harness.waitFor( "destroyApp", new Harness.Check( ) {
            public boolean ok() {
                return Host.destroyed;
            }
        }, 2000 );
        assertEquals( 1, Host.requests.size( ) );
        assertEquals( "http://games.example/more", Host.requests.elementAt( 0 ) );
    }
}
