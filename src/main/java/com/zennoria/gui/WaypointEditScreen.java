/*
 * Shows an in-game form for editing one stored waypoint, found by id in the current dimension each
 * time the form is built or drawn. init fills name, color and coordinate boxes from the stored
 * waypoint. The Random and preset buttons only change the color box. The favorite and move buttons
 * write to the store at once and rebuild the form. Save checks every box, writes name, color and
 * position in turn, passes a message to the parent manager screen and returns to it. The status
 * string links the actions to drawing and is shown at the bottom of the panel.
 */
package com.zennoria.gui;

import com.zennoria.data.Waypoint;
import com.zennoria.data.WaypointStore;
import com.zennoria.data.WaypointValidator;

import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.PreeditEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public final class WaypointEditScreen extends Screen {
    private static final int PANEL_WIDTH = 560;
    /**
     * Each entry is a button label and its hex color; init lays the buttons out in this order.
     */
    private static final String[][] PRESET_COLORS = {
            {"Blue", "#74D7FF"},
            {"Green", "#80FF80"},
            {"Gold", "#FFD166"},
            {"Purple", "#B388FF"},
            {"Pink", "#FF8CC6"},
            {"Red", "#FF6B6B"}
    };
    /**
     * Pool for the Random button; its first six values match the presets.
     */
    private static final String[] RANDOM_COLORS = {
            "#74D7FF", "#80FF80", "#FFD166", "#B388FF", "#FF8CC6", "#FF6B6B",
            "#7CF6D4", "#C3FF6B", "#FFB86B", "#9DEBFF", "#D7B4FF", "#F8FFAE"
    };
    private final WaypointManagerScreen parent;
    private final WaypointStore waypointStore;
    /**
     * Only the id is kept, not the waypoint, so every build and every frame reads the waypoint's
     * current stored state.
     */
    private final String waypointId;
    /**
     * The five boxes stay null until init finds the waypoint, which is why every handler checks
     * them for null.
     */
    private EditBox nameBox;
    private EditBox colorBox;
    private EditBox xBox;
    private EditBox yBox;
    private EditBox zBox;
    /**
     * A blank status draws nothing; actions set it to report their outcome.
     */
    private String status = "";

    public WaypointEditScreen(WaypointManagerScreen parent, WaypointStore waypointStore, String waypointId) {
        super(Component.literal("Edit Waypoint"));
        this.parent = parent;
        this.waypointStore = waypointStore;
        this.waypointId = waypointId;
    }

    @Override
    protected void init() {
        // init also runs again after toggleFavorite and moveHere, so old widgets are removed first
        // to avoid stacking duplicates.
        clearWidgets();
        // Width is capped at 560 with a 14 px margin on each side; a 400 px screen gives
        // panelWidth 372 and left 14.
        int panelWidth = Math.min(PANEL_WIDTH, this.width - 28);
        int left = this.width / 2 - panelWidth / 2;
        // Centers a 256 px tall region but never higher than y 8; a 300 px screen gives top 22.
        int top = Math.max(8, this.height / 2 - 128);
        int editLeft = left + 76;
        int right = left + panelWidth;
        Optional<Waypoint> selected = this.waypointStore.findByIdInCurrentDimension(Minecraft.getInstance(), this.waypointId);
        // With no waypoint, only a Back button is added and the boxes keep their previous values,
        // which are null on the first build.
        if (selected.isEmpty()) {
            this.status = "Waypoint no longer exists.";
            this.addRenderableWidget(Button.builder(Component.literal("Back"), button -> this.onClose())
                    .bounds(this.width / 2 - 41, top + 84, 82, 20)
                    .build());
            return;
        }
        Waypoint waypoint = selected.get();
        this.nameBox = new EditBox(this.font, editLeft, top + 36, panelWidth - 92, 20, Component.literal("Waypoint name"));
        this.nameBox.setMaxLength(40);
        this.nameBox.setValue(waypoint.name);
        this.nameBox.setCursorPosition(waypoint.name.length());
        this.addRenderableWidget(this.nameBox);
        // A null or blank stored color shows as "auto", which saveAndClose accepts as automatic
        // color.
        String colorValue = waypoint.color == null || waypoint.color.isBlank() ? "auto" : waypoint.color;
        this.colorBox = new EditBox(this.font, editLeft, top + 64, 128, 20, Component.literal("Color"));
        this.colorBox.setMaxLength(12);
        this.colorBox.setValue(colorValue);
        this.colorBox.setHint(Component.literal("#RRGGBB"));
        this.addRenderableWidget(this.colorBox);
        this.addRenderableWidget(Button.builder(Component.literal("Random"), button -> this.randomColor())
                .bounds(editLeft + 138, top + 64, 74, 20)
                .build());
        int gap = 6;
        // Three boxes share the name box's width minus two 6 px gaps; panelWidth 560 gives (468 -
        // 12) / 3 = 152 each, and the 70 px minimum can make the row wider on narrow screens.
        int coordWidth = Math.max(70, (panelWidth - 92 - 12) / 3);
        this.xBox = new EditBox(this.font, editLeft, top + 94, coordWidth, 20, Component.literal("X"));
        this.yBox = new EditBox(this.font, editLeft + coordWidth + gap, top + 94, coordWidth, 20, Component.literal("Y"));
        this.zBox = new EditBox(this.font, editLeft + (coordWidth + gap) * 2, top + 94, coordWidth, 20, Component.literal("Z"));
        this.xBox.setMaxLength(16);
        this.yBox.setMaxLength(16);
        this.zBox.setMaxLength(16);
        this.xBox.setValue(formatCoordinate(waypoint.x));
        this.yBox.setValue(formatCoordinate(waypoint.y));
        this.zBox.setValue(formatCoordinate(waypoint.z));
        this.addRenderableWidget(this.xBox);
        this.addRenderableWidget(this.yBox);
        this.addRenderableWidget(this.zBox);
        // The label reflects the favorite flag at build time; toggleFavorite rebuilds the form to
        // refresh it.
        this.addRenderableWidget(Button.builder(Component.literal(waypoint.favorite ? "Favorite: ON" : "Favorite: OFF"), button -> this.toggleFavorite())
                .bounds(editLeft, top + 124, 118, 20)
                .build());
        this.addRenderableWidget(Button.builder(Component.literal("Move Here"), button -> this.moveHere())
                .bounds(editLeft + 126, top + 124, 102, 20)
                .build());
        int presetY = top + 154;
        int presetX = editLeft;
        // Buttons are 64 px wide and placed every 70 px, and a new row starts 22 px lower when the
        // next button would pass right - 12. With left 0 and panelWidth 300, the third button
        // moves presetX to 286, and 286 + 64 > 288 wraps the rest.
        for (String[] preset : PRESET_COLORS) {
            String label = preset[0];
            String color = preset[1];
            // Each lambda captures its own loop's color, so each button applies its own preset.
            this.addRenderableWidget(Button.builder(Component.literal(label), button -> this.applyColor(color))
                    .bounds(presetX, presetY, 64, 18)
                    .build());
            presetX += 70;
            if (presetX + 64 > right - 12) {
                presetX = editLeft;
                presetY += 22;
            }
        }
        this.addRenderableWidget(Button.builder(Component.literal("Save"), button -> this.saveAndClose())
                .bounds(editLeft, top + 204, 92, 20)
                .build());
        this.addRenderableWidget(Button.builder(Component.literal("Cancel"), button -> this.onClose())
                .bounds(right - 100, top + 204, 92, 20)
                .build());
        this.setInitialFocus(this.nameBox);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Repeats init's geometry so the panel lines up with the widgets; both places must change
        // together.
        int panelWidth = Math.min(PANEL_WIDTH, this.width - 28);
        int left = this.width / 2 - panelWidth / 2;
        int top = Math.max(8, this.height / 2 - 128);
        int right = left + panelWidth;
        int bottom = top + 238;
        // Dims the whole screen with translucent black, then draws the panel and its top and
        // bottom edge lines.
        graphics.fill(0, 0, this.width, this.height, 0x70000000);
        graphics.fill(left, top, right, bottom, 0xD00A0F16);
        graphics.fill(left + 1, top, right - 1, top + 1, 0x66BFEFFF);
        graphics.fill(left + 1, bottom - 1, right - 1, bottom, 0x44254455);
        graphics.centeredText(this.font, this.title, this.width / 2, top + 9, 0xFFFFFFFF);
        // Labels and the color swatch are drawn only while the waypoint still exists; the status
        // line is drawn either way.
        Optional<Waypoint> selected = this.waypointStore.findByIdInCurrentDimension(Minecraft.getInstance(), this.waypointId);
        if (selected.isPresent()) {
            Waypoint waypoint = selected.get();
            int previewColor = previewColor(waypoint);
            graphics.text(this.font, "Name", left + 18, top + 42, 0xFFC8D8E0, true);
            graphics.text(this.font, "Color", left + 18, top + 70, 0xFFC8D8E0, true);
            graphics.text(this.font, "Coords", left + 18, top + 100, 0xFFC8D8E0, true);
            graphics.text(this.font, "Tools", left + 18, top + 130, 0xFFC8D8E0, true);
            graphics.text(this.font, "Presets", left + 18, top + 160, 0xFFC8D8E0, true);
            graphics.fill(right - 36, top + 64, right - 12, top + 86, 0xAA000000);
            // previewColor returns a 24-bit RGB value, so the alpha byte is forced opaque here.
            graphics.fill(right - 32, top + 68, right - 16, top + 82, 0xFF000000 | previewColor);
        }
        if (this.status != null && !this.status.isBlank()) {
            graphics.centeredText(this.font, Component.literal(this.status), this.width / 2, bottom - 12, 0xFFFFB8B8);
        }
        // Widgets are drawn last so they appear above the panel fill.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Enter or keypad Enter saves before any box sees it, even while a box has focus. Space,
        // also a confirmation key, goes on to the boxes.
        if (event.key() == GLFW.GLFW_KEY_ENTER || event.key() == GLFW.GLFW_KEY_KP_ENTER) {
            this.saveAndClose();
            return true;
        }
        // Boxes are offered the key in the fixed order name, color, x, y, z, and the first one
        // that consumes it ends the chain.
        if (this.nameBox != null && this.nameBox.keyPressed(event)) {
            return true;
        }
        if (this.colorBox != null && this.colorBox.keyPressed(event)) {
            return true;
        }
        if (this.xBox != null && this.xBox.keyPressed(event)) {
            return true;
        }
        if (this.yBox != null && this.yBox.keyPressed(event)) {
            return true;
        }
        if (this.zBox != null && this.zBox.keyPressed(event)) {
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        // Typed characters follow the same box order as keyPressed before reaching the base
        // screen.
        if (this.nameBox != null && this.nameBox.charTyped(event)) {
            return true;
        }
        if (this.colorBox != null && this.colorBox.charTyped(event)) {
            return true;
        }
        if (this.xBox != null && this.xBox.charTyped(event)) {
            return true;
        }
        if (this.yBox != null && this.yBox.charTyped(event)) {
            return true;
        }
        if (this.zBox != null && this.zBox.charTyped(event)) {
            return true;
        }
        return super.charTyped(event);
    }

    @Override
    public boolean preeditUpdated(PreeditEvent event) {
        // Input-method composition text follows the same box order.
        if (this.nameBox != null && this.nameBox.preeditUpdated(event)) {
            return true;
        }
        if (this.colorBox != null && this.colorBox.preeditUpdated(event)) {
            return true;
        }
        if (this.xBox != null && this.xBox.preeditUpdated(event)) {
            return true;
        }
        if (this.yBox != null && this.yBox.preeditUpdated(event)) {
            return true;
        }
        if (this.zBox != null && this.zBox.preeditUpdated(event)) {
            return true;
        }
        return super.preeditUpdated(event);
    }

    @Override
    public void onClose() {
        // Returns to the manager screen rather than leaving the GUI; Cancel and Back use this path
        // and write nothing to the store.
        Minecraft.getInstance().setScreen(this.parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean isInGameUi() {
        return true;
    }

    /**
     * Changes only the box; nothing is stored until Save.
     */
    private void applyColor(String color) {
        if (this.colorBox != null) {
            this.colorBox.setValue(color);
        }
        this.status = "";
    }

    /**
     * Draws from the pool and redraws up to six more times while the pick equals the current box
     * value, ignoring case, so a repeat is still possible.
     */
    private void randomColor() {
        String previous = this.colorBox == null ? "" : this.colorBox.getValue().trim();
        String next = RANDOM_COLORS[ThreadLocalRandom.current().nextInt(RANDOM_COLORS.length)];
        int attempts = 0;
        while (RANDOM_COLORS.length > 1 && next.equalsIgnoreCase(previous) && attempts < 6) {
            next = RANDOM_COLORS[ThreadLocalRandom.current().nextInt(RANDOM_COLORS.length)];
            attempts++;
        }
        if (this.colorBox != null) {
            this.colorBox.setValue(next);
        }
        this.status = "";
    }

    private void toggleFavorite() {
        // Writes the toggle to the store at once, without Save. The rebuild reloads every box from
        // the store, so unsaved typing is replaced. status is set before init so the message
        // survives the rebuild.
        if (this.waypointStore.toggleFavoriteByIdInCurrentDimension(Minecraft.getInstance(), this.waypointId)) {
            this.status = "Favorite toggled.";
            clearWidgets();
            init();
        } else {
            this.status = "Favorite failed.";
        }
    }

    private void moveHere() {
        // Writes the new position at once. The rebuild then shows the new coordinates, and like
        // toggleFavorite it replaces unsaved typing.
        if (this.waypointStore.moveByIdToCurrentLocation(Minecraft.getInstance(), this.waypointId)) {
            this.status = "Waypoint moved to your current location.";
            clearWidgets();
            init();
        } else {
            this.status = "Move failed.";
        }
    }

    /**
     * Checks the name, then the color, then the coordinates, and the first failure sets status and
     * returns before any store write.
     */
    private void saveAndClose() {
        String name = this.nameBox == null ? "" : this.nameBox.getValue();
        String colorText = this.colorBox == null ? "auto" : this.colorBox.getValue();
        Optional<String> cleanName = WaypointValidator.cleanName(name);
        String normalizedColor = colorText == null ? "" : colorText.trim();
        // Empty text or "auto", "default" or "none" in any case all mean automatic color and are
        // stored as "auto".
        boolean auto = normalizedColor.isEmpty()
                || normalizedColor.equalsIgnoreCase("auto")
                || normalizedColor.equalsIgnoreCase("default")
                || normalizedColor.equalsIgnoreCase("none");
        boolean validColor = auto || WaypointValidator.cleanColor(normalizedColor).isPresent();
        if (cleanName.isEmpty()) {
            this.status = "Invalid name.";
            return;
        }
        if (!validColor) {
            this.status = "Invalid color.";
            return;
        }
        Double x = parseCoordinate(this.xBox == null ? "" : this.xBox.getValue());
        Double y = parseCoordinate(this.yBox == null ? "" : this.yBox.getValue());
        Double z = parseCoordinate(this.zBox == null ? "" : this.zBox.getValue());
        if (x == null || y == null || z == null || !WaypointValidator.isValidCoordinate(x, y, z)) {
            this.status = "Invalid coords.";
            return;
        }
        // The three writes are separate calls, so if a later one fails the earlier ones stay
        // applied while the screen stays open with "Save failed.".
        boolean renameOk = this.waypointStore.renameByIdInCurrentDimension(Minecraft.getInstance(), this.waypointId, cleanName.get());
        boolean colorOk = this.waypointStore.setColorByIdInCurrentDimension(Minecraft.getInstance(), this.waypointId, auto ? "auto" : normalizedColor);
        boolean moveOk = this.waypointStore.moveByIdToCoordinatesInCurrentDimension(Minecraft.getInstance(), this.waypointId, x, y, z);
        if (!renameOk || !colorOk || !moveOk) {
            this.status = "Save failed.";
            return;
        }
        // The parent shows this message after the screen switches back to it.
        this.parent.setStatusFromChild("Updated " + cleanName.get() + ".");
        this.onClose();
    }

    private static Double parseCoordinate(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            // Double.parseDouble also accepts forms such as "1e3", "NaN" and "Infinity"; range
            // checks are left to isValidCoordinate.
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    private static String formatCoordinate(double value) {
        // Values within 0.001 of a whole number show as integers, so 12.0004 becomes "12" and -3.5
        // becomes "-3.50". Locale.ROOT keeps a dot as the decimal mark whatever the user's locale
        // is.
        if (Math.abs(value - Math.rint(value)) < 0.001D) {
            return Long.toString(Math.round(value));
        }
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /**
     * The swatch follows the live box text when cleanColor accepts it: the first character of the
     * cleaned text is dropped and the rest is parsed as hex, so "#74D7FF" gives 0x74D7FF. "auto"
     * or unaccepted text falls back to the stored waypoint's display color.
     */
    private int previewColor(Waypoint waypoint) {
        if (this.colorBox != null) {
            Optional<String> clean = WaypointValidator.cleanColor(this.colorBox.getValue());
            if (clean.isPresent()) {
                return Integer.parseInt(clean.get().substring(1), 16);
            }
        }
        return WaypointStore.displayColor(waypoint);
    }
}
