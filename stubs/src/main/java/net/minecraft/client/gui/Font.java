// Stand-in for Minecraft's Font: every character is 6 pixels wide, lines are 9 high.
package net.minecraft.client.gui;

public class Font {
    public int width(String text) {
        return 6 * text.codePointCount(0, text.length());
    }
}
