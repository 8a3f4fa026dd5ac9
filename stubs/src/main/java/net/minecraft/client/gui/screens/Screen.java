// Stand-in for Minecraft's Screen: a titled set of widgets with one focused, sized and built by
// Minecraft.setScreen, drawn over the HUD.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.PreeditEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public abstract class Screen {
    protected final Component title;
    public int width;
    public int height;
    protected Font font;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private AbstractWidget focused;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    /**
     * Called by Minecraft.setScreen: sizes the screen, gives it the font and builds its widgets.
     */
    public final void init(Font font, int width, int height) {
        this.font = font;
        this.width = width;
        this.height = height;
        clearWidgets();
        init();
    }

    protected void init() {
    }

    protected void clearWidgets() {
        setFocused(null);
        widgets.clear();
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    public List<AbstractWidget> children() {
        return Collections.unmodifiableList(widgets);
    }

    protected void setInitialFocus(AbstractWidget widget) {
        setFocused(widget);
    }

    public void setFocused(AbstractWidget widget) {
        if (focused != null) {
            focused.setFocused(false);
        }
        focused = widget;
        if (widget != null) {
            widget.setFocused(true);
        }
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget widget : widgets) {
            widget.extractRenderState(graphics);
        }
    }

    /**
     * Escape closes the screen; other keys go to the focused widget. True when the key was taken.
     */
    public boolean keyPressed(KeyEvent event) {
        if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
            onClose();
            return true;
        }
        return focused != null && focused.keyPressed(event);
    }

    public boolean charTyped(CharacterEvent event) {
        return focused != null && focused.charTyped(event);
    }

    public boolean preeditUpdated(PreeditEvent event) {
        return focused != null && focused.preeditUpdated(event);
    }

    /**
     * Focuses the active widget at the point and clicks it; false when there is none.
     */
    public boolean mouseClicked(double x, double y) {
        for (AbstractWidget widget : widgets) {
            if (widget.active && widget.isMouseOver(x, y)) {
                setFocused(widget);
                widget.onClick();
                return true;
            }
        }
        return false;
    }

    public void onClose() {
        Minecraft.getInstance().setScreen(null);
    }

    public boolean isPauseScreen() {
        return true;
    }

    public boolean isInGameUi() {
        return false;
    }
}
