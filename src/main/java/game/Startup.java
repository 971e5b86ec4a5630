package game;

/**
 * Runs first, from GameCanvas's static initializer: seeds the shared random source and clears the
 * actor count left from an earlier run in the same VM.
 */
public final class Startup {

    public static void init() {
        Util.random.setSeed( System.currentTimeMillis( ) );
        ActorStats.count = 0;
    }
}
