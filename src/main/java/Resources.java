/**
 * The game's resource sizes. Placeholder values: the game's own are missing.
 */
public final class Resources {
    /**
     * Height of a row in an option list. It stays under the list's 68 px pitch.
     */
    public static int itemHeight = 60;
}
