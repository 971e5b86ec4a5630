package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the one GameCanvas, which runs every scene.
 */
public class CMIDlet extends MIDlet {

    public static CMIDlet   instance;
    public static Display   display;
    private GameCanvas      canvas;

    protected void startApp() {
        instance = this;
        display = Display.getDisplay( this );
        // The canvas shows first (its first paint opens the splash); on a resume the splash keeps
        // the display until it ends.
        if( canvas == null ) {
            canvas = new GameCanvas( );
            display.setCurrent( canvas );
        } else if( !SplashScreen.active ) {
            display.setCurrent( canvas );
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed( );
    }
}
