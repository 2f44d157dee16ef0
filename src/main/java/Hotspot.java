/**
 * A touch hotspot of the game. TouchKeypad only holds the type and calls none of its members; the
 * game's hotspots are not in this project.
 */
public final class Hotspot {
}
