// Stand-in for Minecraft's GuiGraphicsExtractor: draws rectangles and text with java.awt into
// an image, blending by the colour's alpha.
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import net.minecraft.network.chat.Component;

public class GuiGraphicsExtractor {
    private static final java.awt.Font AWT_FONT = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 10);

    private final BufferedImage image;
    private final Graphics2D graphics;

    public GuiGraphicsExtractor(BufferedImage image) {
        this.image = image;
        this.graphics = image.createGraphics();
        graphics.setFont(AWT_FONT);
    }

    public int guiWidth() {
        return image.getWidth();
    }

    /**
     * Fills the rectangle between the two corners, the second one excluded.
     */
    public void fill(int x1, int y1, int x2, int y2, int argb) {
        graphics.setColor(new Color(argb, true));
        graphics.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    /**
     * Draws text with its top left at x, y; the shadow is the colour at a quarter brightness one
     * pixel down and right.
     */
    public void text(Font font, String text, int x, int y, int argb, boolean shadow) {
        if (shadow) {
            drawString(text, x + 1, y + 1, (argb & 0xFF000000) | ((argb & 0xFCFCFC) >> 2));
        }
        drawString(text, x, y, argb);
    }

    public void centeredText(Font font, Component text, int x, int y, int argb) {
        String value = text.getString();
        text(font, value, x - font.width(value) / 2, y, argb, true);
    }

    private void drawString(String text, int x, int y, int argb) {
        graphics.setColor(new Color(argb, true));
        graphics.drawString(text, x, y + 8);
    }
}
