/*
 * Maps each digit key to a fixed negative code from -1 to -5 and returns every other code
 * unchanged, so callers see one set of direction and fire codes.
 */
package unnamed;

/**
 * Digit keys 2/8/4/6/5 act as up/down/left/right/fire; every other key passes through.
 */
public final class KeyMapper {

    private KeyMapper() {
    }

    public static int map(int keyCode) {
        // Cases match character codes, so key '2' (code 50) yields -1.
        switch (keyCode) {
            case '2':
                return -1;
            case '8':
                return -2;
            case '4':
                return -3;
            case '6':
                return -4;
            case '5':
                return -5;
            default:
                return keyCode;
        }
    }
}
