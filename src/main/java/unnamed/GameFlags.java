package unnamed;

/**
 * dialogOpen holds the player's input (set while a boss dies).
 */
public final class GameFlags {

    public static boolean dialogOpen;
}
