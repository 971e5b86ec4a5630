package game;

/**
 * Counts the active actors: spawnActor adds one, despawnActor takes one away.
 */
public final class ActorStats {

    public static int count;

    public static void added() {
        count++;
    }
}
