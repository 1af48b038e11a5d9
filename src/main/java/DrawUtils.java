import javax.microedition.lcdui.Graphics;

final class DrawUtils {
    /**
     * Fills the rectangle with a translucent ARGB colour, one row of pixels at a time.
     */
    static void paintFrame(Graphics g, int argb, int x, int y, int w, int h) {
        int[] row = new int[w];
        for (int i = 0; i < w; ++i) {
            row[i] = argb;
        }

        for (int j = 0; j < h; ++j) {
            g.drawRGB(row, 0, w, x, y + j, w, 1, true);
        }
    }
}
