package game;

/**
 * Runs the map load in the background while the loading scene (3) paints: calls
 * GameCanvas.loadNextStep until the step count has passed 100.
 */
public final class LoaderThread extends Thread {

    public void run() {
        while( GameCanvas.loadNextStep( ) <= 100 ) {
            Thread.yield( );
        }
    }
}
