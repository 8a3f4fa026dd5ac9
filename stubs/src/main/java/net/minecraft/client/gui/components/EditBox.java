// Stand-in for Minecraft's EditBox: a one-line text field with a cursor and a selection that
// edits while focused.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.PreeditEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private int highlight;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            setValue(value);
        }
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    /**
     * Cut to the max length; the cursor goes to the end with nothing selected.
     */
    public void setValue(String value) {
        this.value = value.length() > maxLength ? value.substring(0, maxLength) : value;
        cursor = this.value.length();
        highlight = cursor;
    }

    public String getValue() {
        return value;
    }

    public void setCursorPosition(int position) {
        cursor = Math.max(0, Math.min(value.length(), position));
    }

    /**
     * The selection runs between this position and the cursor.
     */
    public void setHighlightPos(int position) {
        highlight = Math.max(0, Math.min(value.length(), position));
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!isFocused()) {
            return false;
        }
        switch (event.key()) {
            case GLFW.GLFW_KEY_BACKSPACE -> replace(cursor - 1, cursor, "");
            case GLFW.GLFW_KEY_DELETE -> replace(cursor, cursor + 1, "");
            case GLFW.GLFW_KEY_LEFT -> moveTo(cursor - 1);
            case GLFW.GLFW_KEY_RIGHT -> moveTo(cursor + 1);
            case GLFW.GLFW_KEY_HOME -> moveTo(0);
            case GLFW.GLFW_KEY_END -> moveTo(value.length());
            default -> {
                return false;
            }
        }
        return true;
    }

    /**
     * Inserts at the cursor, replacing the selection, as far as the max length allows. Control
     * characters are refused.
     */
    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!isFocused() || Character.isISOControl(event.codepoint())) {
            return false;
        }
        String text = Character.toString(event.codepoint());
        if (value.length() - Math.abs(cursor - highlight) + text.length() <= maxLength) {
            replace(cursor, cursor, text);
        }
        return true;
    }

    /**
     * A focused box takes the composing text; it is typed only once committed.
     */
    @Override
    public boolean preeditUpdated(PreeditEvent event) {
        return isFocused();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics) {
        graphics.fill(getX(), getY(), getRight(), getY() + getHeight(), isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.fill(getX() + 1, getY() + 1, getRight() - 1, getY() + getHeight() - 1, 0xFF000000);
        int textY = getY() + (getHeight() - 8) / 2;
        if (value.isEmpty() && hint != null) {
            graphics.text(font, hint.getString(), getX() + 4, textY, 0xFF707070, false);
        } else {
            graphics.text(font, value, getX() + 4, textY, 0xFFE0E0E0, true);
        }
        if (isFocused()) {
            int cursorX = getX() + 4 + font.width(value.substring(0, cursor));
            graphics.fill(cursorX, textY - 1, cursorX + 1, textY + 9, 0xFFD0D0D0);
        }
    }

    /**
     * Replaces the selection, or with none the characters from start to end, with text.
     */
    private void replace(int start, int end, String text) {
        if (cursor != highlight) {
            start = Math.min(cursor, highlight);
            end = Math.max(cursor, highlight);
        }
        start = Math.max(0, start);
        end = Math.min(value.length(), end);
        value = value.substring(0, start) + text + value.substring(end);
        moveTo(start + text.length());
    }

    private void moveTo(int position) {
        cursor = Math.max(0, Math.min(value.length(), position));
        highlight = cursor;
    }
}
