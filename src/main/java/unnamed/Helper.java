package unnamed;

import java.util.Random;

/**
 * Created once by the canvas: it seeds the game's random source.
 */
public final class Helper {
    public static Random random = new Random();

    public Helper() {
        random = new Random(System.currentTimeMillis());
    }
}
