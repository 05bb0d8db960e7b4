package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Region, box, number and outlined-text drawing. Region drawing clips: the clip is set to the
 * destination rectangle, the whole image is drawn offset by the source corner, and the previous clip
 * comes back, so a source region may run past the image and a width may be 0.
 */
public final class DrawUtil {

    private DrawUtil() {
    }

    public static void drawRegion(Image img, int x, int y, int w, int h, int sx, int sy, Graphics g) {
        if (img == null || w <= 0 || h <= 0) {
            return;
        }
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(x, y, w, h);
        g.drawImage(img, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
        g.setClip(cx, cy, cw, ch);
    }

    /** A region placed by an anchor (HCENTER/RIGHT, VCENTER/BOTTOM shift the destination). */
    public static void drawRegionAnchored(Image img, int x, int y, int w, int h, int sx, int sy, int anchor, Graphics g) {
        drawRegion(img, anchorX(x, w, anchor), anchorY(y, h, anchor), w, h, sx, sy, g);
    }

    /** A region with a transform (Sprite.TRANS_*); the region must lie inside the image. */
    public static void drawRegionAnchored(Image img, int x, int y, int w, int h, int sx, int sy, int transform, int anchor, Graphics g) {
        if (img == null || w <= 0 || h <= 0) {
            return;
        }
        g.drawRegion(img, sx, sy, w, h, transform, x, y, anchor);
    }

    private static int anchorX(int x, int w, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            return x - w / 2;
        }
        return (anchor & Graphics.RIGHT) != 0 ? x - w : x;
    }

    private static int anchorY(int y, int h, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            return y - h / 2;
        }
        return (anchor & Graphics.BOTTOM) != 0 ? y - h : y;
    }

    /**
     * A 9-piece box: corners, edges tiled along the sides, the centre tiled inside. Pieces 0-2 are
     * the top row, 3-5 the middle, 6-8 the bottom.
     */
    public static void drawImageBox(Image[] p, int x, int y, int w, int h, Graphics g) {
        if (p == null || p[0] == null) {
            return;
        }
        int cornerW = p[0].getWidth();
        int cornerH = p[0].getHeight();
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(x + cornerW, y + cornerH, w - 2 * cornerW, h - 2 * cornerH);
        for (int i = x + cornerW; i < x + w - cornerW; i += p[4].getWidth()) {
            for (int j = y + cornerH; j < y + h - cornerH; j += p[4].getHeight()) {
                g.drawImage(p[4], i, j, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
        g.clipRect(x + cornerW, y, w - 2 * cornerW, h);
        for (int i = x + cornerW; i < x + w - cornerW; i += p[1].getWidth()) {
            g.drawImage(p[1], i, y, Graphics.TOP | Graphics.LEFT);
            g.drawImage(p[7], i, y + h, Graphics.BOTTOM | Graphics.LEFT);
        }
        g.setClip(clipX, clipY, clipW, clipH);
        g.clipRect(x, y + cornerH, w, h - 2 * cornerH);
        for (int j = y + cornerH; j < y + h - cornerH; j += p[3].getHeight()) {
            g.drawImage(p[3], x, j, Graphics.TOP | Graphics.LEFT);
            g.drawImage(p[5], x + w, j, Graphics.TOP | Graphics.RIGHT);
        }
        g.setClip(clipX, clipY, clipW, clipH);
        g.drawImage(p[0], x, y, Graphics.TOP | Graphics.LEFT);
        g.drawImage(p[2], x + w, y, Graphics.TOP | Graphics.RIGHT);
        g.drawImage(p[6], x, y + h, Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(p[8], x + w, y + h, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /** A number from a strip of ten digits 0..9; the anchor places the whole number. */
    public static void drawNumber(Graphics g, int value, int x, int y, Image digits, int dw, int dh, int anchor) {
        String text = String.valueOf(value < 0 ? 0 : value);
        int width = dw * text.length();
        int left = anchorX(x, width, anchor);
        int top = anchorY(y, dh, anchor);
        for (int i = 0; i < text.length(); i++) {
            drawRegion(digits, left + i * dw, top, dw, dh, (text.charAt(i) - '0') * dw, 0, g);
        }
    }

    /** `value` and `max` on either side of a slash image centred at x. */
    public static void drawBar(Graphics g, int value, int max, Image digits, Image slash, int x, int y) {
        int dw = digits.getWidth() / 10;
        int dh = digits.getHeight();
        g.drawImage(slash, x, y, Graphics.TOP | Graphics.HCENTER);
        drawNumber(g, value, x - slash.getWidth() / 2, y, digits, dw, dh, Graphics.TOP | Graphics.RIGHT);
        drawNumber(g, max, x + slash.getWidth() / 2, y, digits, dw, dh, Graphics.TOP | Graphics.LEFT);
    }

    /** Text with a one-pixel outline. */
    public static void drawText(String text, int x, int y, int color, int outlineColor, int anchor, Graphics g) {
        g.setFont(TextRenderer.font);
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }
}
