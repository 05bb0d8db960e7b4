package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Wraps text to a width (any character may break a Chinese line; Latin words break at the given
 * characters) and draws the wrapped lines.
 */
public final class TextRenderer {
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

    private TextRenderer() {
    }

    /** The lines of text wrapped to width; `\n` always breaks. */
    public static String[] wrapText(String text, Font f, int width, String breakChars) {
        Vector<String> result = new Vector<String>();
        String[] paragraphs = ResourceLoader.split(text == null ? "" : text, "\n");
        for (int p = 0; p < paragraphs.length; p++) {
            String rest = paragraphs[p];
            while (f.stringWidth(rest) > width && rest.length() > 1) {
                int end = 1;
                while (end < rest.length() && f.substringWidth(rest, 0, end + 1) <= width) {
                    end++;
                }
                // A Latin word is not cut in two when a break character stands before it.
                if (rest.charAt(end) < 0x80 && rest.charAt(end - 1) < 0x80) {
                    for (int i = end - 1; i > 0; i--) {
                        if (breakChars.indexOf(rest.charAt(i)) >= 0) {
                            end = i + 1;
                            break;
                        }
                    }
                }
                result.addElement(rest.substring(0, end));
                rest = rest.substring(end);
            }
            result.addElement(rest);
        }
        String[] lines = new String[result.size()];
        result.copyInto(lines);
        return lines;
    }

    public static int getTextHeight(String text, Font f, int width) {
        return wrapText(text, f, width, " ").length * f.getHeight();
    }

    /** Wraps text to width and draws it from y down; the anchor's horizontal part places each line. */
    public static void drawText(Graphics g, String text, int x, int y, int width, int anchor, int color, Font f) {
        drawLines(g, wrapText(text, f, width, " "), x, y, anchor, color, f);
    }

    /** Draws each entry wrapped to width, one below the other, with gap pixels between entries. */
    public static void drawWrapped(Graphics g, String[] texts, int x, int y, int width, Font f, int color, int anchor, int gap) {
        if (texts == null) {
            return;
        }
        for (int i = 0; i < texts.length; i++) {
            String[] lines = wrapText(texts[i], f, width, " ");
            drawLines(g, lines, x, y, anchor, color, f);
            y += lines.length * f.getHeight() + gap;
        }
    }

    private static int drawLines(Graphics g, String[] lines, int x, int y, int anchor, int color, Font f) {
        int horizontal = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
        if (horizontal == 0) {
            horizontal = Graphics.LEFT;
        }
        g.setColor(color);
        g.setFont(f);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], x, y, Graphics.TOP | horizontal);
            y += f.getHeight();
        }
        return y;
    }
}
