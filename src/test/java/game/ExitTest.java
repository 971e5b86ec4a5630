/*
 * Reaches the exit confirmation through the title menu, presses the left soft key twice, and
 * checks that only the second press ends the MIDlet, after exactly one platform request for the
 * expected address.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.Sound;

/** 退出, confirmed: the closing screen, whose left soft key requests the link and ends the game. */
public class ExitTest {

    @Test
    public void closingScreenLeftSoftVisitsTheLinkAndEnds() {
        // With null, the link-url property is answered by the real host, not by the proxy.
        Host.watch( null );
        // -6 is the left soft key; here it answers the sound question.
        Harness.press( -6 );
        Harness.waitScene( 2, 2000 );
        assertTrue( "left soft turns sound on", Sound.enabled );
        Host.choose( 5, -5 );
        Harness.waitScene( 8, 1000 );
        // The first press only sets exitConfirm; nothing is requested and the game keeps running.
        Harness.press( -6 );
        assertEquals( Boolean.TRUE, Host.get( "exitConfirm" ) );
        Harness.sleep( 300 );
        assertFalse( Host.destroyed );
        assertTrue( Host.requests.isEmpty( ) );
        Harness.press( -6 );
        Harness.waitFor( "destroyApp", new Harness.Check( ) {
            public boolean ok() {
                return Host.destroyed;
            }
        }, 2000 );
        assertEquals( "http://portal.example/channel", Host.requests.elementAt( 0 ) );
        assertEquals( 1, Host.requests.size( ) );
    }
}
