package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A `.map` tile map: a back and a front layer of square tiles from a one-row strip, and the camera
 * (scrollX, scrollY). width and height are in pixels.
 */
public class TileMap {
    public int width;
    public int height;
    public int scrollX = 0;
    public int scrollY = 0;
    private int size;
    private int[][] back;
    private int[][] front;
    private Image tiles;

    /** file and its tile strip are taken under dir unless they start with `/`; loadTiles false keeps no image. */
    public TileMap(String file, String dir, boolean loadTiles) {
        String text = ResourceLoader.readText(file.startsWith("/") ? file : dir + file);
        size = Integer.parseInt(ResourceLoader.parseValue(text, "size").trim());
        back = ResourceLoader.parseMatrix(text, "back", "backEnd", "=");
        front = ResourceLoader.parseMatrix(text, "front", "frontEnd", "=");
        width = back[0].length * size;
        height = back.length * size;
        String tile = ResourceLoader.parseValue(text, "tile");
        if (loadTiles) {
            tiles = ResourceLoader.loadImage(tile.startsWith("/") ? tile : dir + tile);
        }
    }

    /** Centres the camera on a point, kept inside the map. */
    public void scrollTo(int x, int y) {
        scrollX = Math.max(0, Math.min(x - Constants.CENTER_X, width - Constants.SCREEN_WIDTH));
        scrollY = Math.max(0, Math.min(y - Constants.CENTER_Y, height - Constants.SCREEN_HEIGHT));
    }

    public void renderBackground(Graphics g) {
        render(g, back);
    }

    public void renderForeground(Graphics g) {
        render(g, front);
    }

    private void render(Graphics g, int[][] layer) {
        if (tiles == null || layer == null) {
            return;
        }
        int firstCol = Math.max(0, scrollX / size);
        int lastCol = Math.min(layer[0].length - 1, (scrollX + Constants.SCREEN_WIDTH) / size);
        int firstRow = Math.max(0, scrollY / size);
        int lastRow = Math.min(layer.length - 1, (scrollY + Constants.SCREEN_HEIGHT) / size);
        for (int row = firstRow; row <= lastRow; row++) {
            for (int col = firstCol; col <= lastCol; col++) {
                int tile = layer[row][col];
                if (tile > 0) {
                    DrawUtil.drawRegion(tiles, col * size - scrollX, row * size - scrollY, size, size, (tile - 1) * size, 0, g);
                }
            }
        }
    }

    public void release() {
        tiles = null;
    }
}
