package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the Nokia UI device API, drawing through MIDP 2.0: mirrored and rotated images with
 * Graphics.drawRegion and Sprite transforms, ARGB polygons as filled triangles.
 */
public final class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 8192;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /** Draws an image with a Nokia manipulation (flips and counter-clockwise rotations). */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        // Here a null image draws nothing, whereas Nokia's DirectGraphics throws
        // NullPointerException.
        if (img == null) {
            return;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), toSprite(manipulation), x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    /** Maps the Nokia horizontal flip and counter-clockwise rotations to a Sprite transform. */
    static int toSprite(int manipulation) {
        boolean flip = (manipulation & FLIP_HORIZONTAL) != 0;
        // This stub drops a vertical flip, which Nokia's API applies through FLIP_VERTICAL.
        switch (manipulation & 0x1FF) {
            case ROTATE_90:
                return flip ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_ROT270;
            case ROTATE_180:
                return flip ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_ROT180;
            case ROTATE_270:
                return flip ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_ROT90;
            default:
                return flip ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        }
    }

    /** Fills a convex polygon in the given ARGB colour (alpha is ignored). */
    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
        int saved = g.getColor();
        g.setColor(argbColor & 0xFFFFFF);
        for (int i = 1; i + 1 < nPoints; i++) {
            g.fillTriangle(xPoints[xOffset], yPoints[yOffset], xPoints[xOffset + i], yPoints[yOffset + i],
                    xPoints[xOffset + i + 1], yPoints[yOffset + i + 1]);
        }
        g.setColor(saved);
    }
}
