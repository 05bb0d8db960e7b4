package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Reads the game's resources: UTF-8 text in `key=value` lines and named sections, PNG images and
 * animations. A missing file or section gives null.
 */
public final class ResourceLoader {

    private ResourceLoader() {
    }

    /** The whole resource as UTF-8 text, or null when it is missing. */
    public static String readText(String path) {
        InputStream in = ResourceLoader.class.getResourceAsStream(path);
        if (in == null) {
            System.out.println("missing resource " + path);
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Splits on a separator, keeping empty pieces. */
    public static String[] split(String text, String sep) {
        Vector<String> parts = new Vector<String>();
        int start = 0;
        int at;
        while ((at = text.indexOf(sep, start)) >= 0) {
            parts.addElement(text.substring(start, at));
            start = at + sep.length();
        }
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    private static String[] lines(String text) {
        String[] lines = split(text, "\n");
        for (int i = 0; i < lines.length; i++) {
            lines[i] = lines[i].trim();
        }
        return lines;
    }

    /** The value of the first `key=value` line, or null. */
    public static String parseValue(String text, String key) {
        if (text == null) {
            return null;
        }
        String[] lines = lines(text);
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith(key + "=")) {
                return lines[i].substring(key.length() + 1);
            }
        }
        return null;
    }

    public static int[] parseInts(String text, String key) {
        return toInts(parseValue(text, key));
    }

    public static byte parseFlag(String text, String key) {
        String value = parseValue(text, key);
        return value == null ? 0 : (byte) Integer.parseInt(value.trim());
    }

    /** The raw lines between a line holding only `name` and the next line holding only `end`. */
    public static String[] readSection(String text, String name, String end) {
        if (text == null) {
            return null;
        }
        String[] lines = lines(text);
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].equals(name)) {
                Vector<String> body = new Vector<String>();
                for (int j = i + 1; j < lines.length && !lines[j].equals(end); j++) {
                    if (lines[j].length() > 0) {
                        body.addElement(lines[j]);
                    }
                }
                String[] result = new String[body.size()];
                body.copyInto(result);
                return result;
            }
        }
        return null;
    }

    /** The entries of a section: each line's text after its first separator. */
    public static String[] parseStrings(String text, String name, String end, String sep) {
        String[] lines = readSection(text, name, end);
        if (lines == null) {
            return null;
        }
        for (int i = 0; i < lines.length; i++) {
            int at = lines[i].indexOf(sep);
            lines[i] = lines[i].substring(at + sep.length());
        }
        return lines;
    }

    /** A section's entries split on `,` into ints. */
    public static int[][] parseMatrix(String text, String name, String end, String sep) {
        String[] rows = parseStrings(text, name, end, sep);
        if (rows == null) {
            return null;
        }
        int[][] result = new int[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            result[i] = toInts(rows[i]);
        }
        return result;
    }

    /** A section's entries split on `,` into strings. */
    public static String[][] readRoleTable(String text, String name, String end, String sep) {
        String[] rows = parseStrings(text, name, end, sep);
        if (rows == null) {
            return null;
        }
        String[][] result = new String[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            result[i] = split(rows[i], ",");
        }
        return result;
    }

    private static int[] toInts(String value) {
        if (value == null) {
            return null;
        }
        String[] parts = split(value, ",");
        int[] result = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            result[i] = Integer.parseInt(parts[i].trim());
        }
        return result;
    }

    /** Reads a PNG (`.png` or `.ps`), or null when it cannot be read. */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            System.out.println("missing image " + path);
            return null;
        }
    }

    /** The nine pieces `prefix0.png` .. `prefix8.png` of a box. */
    public static Image[] loadImageSet(String prefix) {
        Image[] pieces = new Image[9];
        for (int i = 0; i < pieces.length; i++) {
            pieces[i] = loadImage(prefix + i + ".png");
        }
        return pieces;
    }

    public static Animation loadAnimation(boolean loop, String file, String dir, byte action, int frame, int x, int y) {
        Animation animation = new Animation(file, dir);
        animation.setMode((byte) (loop ? 0 : 1));
        animation.setAction(action);
        animation.setFrame(frame);
        animation.setPosition(x, y);
        return animation;
    }

    /** A random int from min to max, both included. */
    public static int randomInt(int min, int max) {
        return min + Math.abs(Helper.random.nextInt()) % (max - min + 1);
    }

    /** A random index from 0 to maxIndex, both included. */
    public static int randomIndex(int maxIndex) {
        return randomInt(0, maxIndex);
    }

    public static int getUrlId(int id) {
        return id;
    }

    public static int[] appendInt(int[] array, int value) {
        int length = array == null ? 0 : array.length;
        int[] result = new int[length + 1];
        if (array != null) {
            System.arraycopy(array, 0, result, 0, length);
        }
        result[length] = value;
        return result;
    }

    /** array (null counts as empty) copied into result, which is one longer, with item last. */
    public static Object[] append(Object[] array, Object[] result, Object item) {
        if (array != null) {
            System.arraycopy(array, 0, result, 0, array.length);
        }
        result[result.length - 1] = item;
        return result;
    }

    /** array without its entry index, copied into result, which is one shorter. */
    public static Object[] remove(Object[] array, Object[] result, int index) {
        System.arraycopy(array, 0, result, 0, index);
        System.arraycopy(array, index + 1, result, index, result.length - index);
        return result;
    }

    public static int[][] appendRow(int[][] array, int[] row) {
        return (int[][]) append(array, new int[array == null ? 1 : array.length + 1][], row);
    }

    /** The rows without row index; null once none is left. */
    public static int[][] removeRow(int[][] array, int index) {
        return array == null || array.length <= 1 ? null : (int[][]) remove(array, new int[array.length - 1][], index);
    }

    public static Image[] appendImage(Image[] array, Image image) {
        return (Image[]) append(array, new Image[array == null ? 1 : array.length + 1], image);
    }

    public static Animation[] appendAnim(Animation[] array, Animation animation) {
        return (Animation[]) append(array, new Animation[array == null ? 1 : array.length + 1], animation);
    }
}
