/**
 * The game state that the touch keypad reads. The game's data is missing: every value here is a
 * placeholder.
 */
public final class GameState {
    public static boolean isOnline = false;

    /**
     * The open dialog, or null when no dialog is open.
     */
    public static Object dialog = null;

    /**
     * Placeholder: a player of class 0 with no skills.
     */
    public static Player player = new Player(0, new int[0]);

    public static boolean hasMail = false;

    public static int pendingItems = 0;

    public static boolean dropPending = false;

    public static boolean hasPendingDrop() {
        return GameState.dropPending;
    }

    public static final class Player {
        public int classId;

        public int[] skills;

        public Player(final int classId, final int[] skills) {
            this.classId = classId;
            this.skills = skills;
        }

        public boolean hasSkill(final int skill) {
            // The scan stops at the first match, so a skill listed twice is harmless. The empty
            // skills array of the default player makes every call false.
            for (int i = 0; i < this.skills.length; ++i) {
                if (this.skills[i] == skill) {
                    return true;
                }
            }
            return false;
        }
    }
}
