/*
 * Stand-in for the Nokia UI API's DirectGraphics, over a MIDP 2.0 Graphics: image flips and
 * rotation go through drawRegion, and polygons take an ARGB colour whose alpha is kept when
 * filling.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 8192;
    public static final int ROTATE_90 = 90;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /** manipulation: 0 as is, FLIP_HORIZONTAL or ROTATE_90 (90 degrees counter-clockwise). */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int transform;
        switch (manipulation) {
            case FLIP_HORIZONTAL:
                transform = Sprite.TRANS_MIRROR;
                break;
            case ROTATE_90:
                transform = Sprite.TRANS_ROT270;
                break;
            // Any other value, including combined flags, draws the image unturned here, while the
            // Nokia API accepts flips and rotations combined.
            default:
                transform = Sprite.TRANS_NONE;
                break;
        }
        if (anchor == 0) {
            anchor = Graphics.TOP | Graphics.LEFT;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    /** Fills the polygon by drawing an ARGB image of its bounding box, so the alpha blends. */
    public void fillPolygon(int[] xs, int xOffset, int[] ys, int yOffset, int n, int argb) {
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
        for (int i = 0; i < n; i++) {
            minX = Math.min(minX, xs[xOffset + i]);
            maxX = Math.max(maxX, xs[xOffset + i]);
            minY = Math.min(minY, ys[yOffset + i]);
            maxY = Math.max(maxY, ys[yOffset + i]);
        }
        int width = maxX - minX;
        int height = maxY - minY;
        if (width <= 0 || height <= 0) {
            return;
        }
        int[] pixels = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                if (inside(xs, xOffset, ys, yOffset, n, minX + col, minY + row)) {
                    pixels[row * width + col] = argb;
                }
            }
        }
        g.drawImage(Image.createRGBImage(pixels, width, height, true), minX, minY, Graphics.TOP | Graphics.LEFT);
    }

    public void drawPolygon(int[] xs, int xOffset, int[] ys, int yOffset, int n, int argb) {
        int color = g.getColor();
        g.setColor(argb & 0xFFFFFF);
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            g.drawLine(xs[xOffset + i], ys[yOffset + i], xs[xOffset + j], ys[yOffset + j]);
        }
        g.setColor(color);
    }

    // even-odd rule, sampled at the pixel's top-left corner with half-open edges
    private static boolean inside(int[] xs, int xOffset, int[] ys, int yOffset, int n, int x, int y) {
        boolean in = false;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            int xi = xs[xOffset + i], yi = ys[yOffset + i], xj = xs[xOffset + j], yj = ys[yOffset + j];
            if ((yi > y) != (yj > y) && x < xi + (long) (xj - xi) * (y - yi) / (double) (yj - yi)) {
                in = !in;
            }
        }
        return in;
    }
}
