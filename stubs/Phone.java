/*
 * Stand-in for the touch phone: not the phone's platform, only enough of it to run the game's
 * canvas. It reads touches and screen changes from standard input and prints the keys that the
 * game sees pressed and released.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads one command a line and runs 10 frames after each:
 * <ul>
 * <li>screen N: the game shows screen N, standing in for the game's own screen changes;</li>
 * <li>down X Y, move X Y, up X Y: a finger goes down, moves or lifts at (X, Y) in the phone's
 * portrait frame, 480 wide and 800 high.</li>
 * </ul>
 * Prints "frame F: press K" or "frame F: release K" for each frame in which the held key changes.
 */
public final class Phone {
    public static void main(final String[] args) throws IOException {
        final GameCanvas canvas = new GameCanvas();
        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        int frame = 0;
        String line;
        while ((line = in.readLine()) != null) {
            final String[] words = line.trim().split("\\s+");
            try {
                if (words.length == 2 && words[0].equals("screen")) {
                    GameCanvas.currentScreen = Integer.parseInt(words[1]);
                }
                else if (words.length == 3 && words[0].equals("down")) {
                    canvas.pointerPressed(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
                }
                else if (words.length == 3 && words[0].equals("move")) {
                    canvas.pointerDragged(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
                }
                else if (words.length == 3 && words[0].equals("up")) {
                    canvas.pointerReleased(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
                }
                else {
                    throw new NumberFormatException();
                }
            }
            catch (final NumberFormatException e) {
                System.out.println("cannot read, skipped: " + line);
                continue;
            }
            for (int i = 0; i < 10; ++i) {
                final int held = GameCanvas.heldKey;
                canvas.tick();
                ++frame;
                if (GameCanvas.heldKey != held) {
                    if (held != -1) {
                        System.out.println("frame " + frame + ": release " + held);
                    }
                    if (GameCanvas.heldKey != -1) {
                        System.out.println("frame " + frame + ": press " + GameCanvas.heldKey);
                    }
                }
            }
        }
    }
}
