package unnamed;

/**
 * The sound setting. The game ships no sound, so only the choice is kept.
 */
public final class Sound {

    public static boolean enabled;
}
