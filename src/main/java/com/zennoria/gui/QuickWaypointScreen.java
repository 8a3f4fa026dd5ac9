/*
 * In-game form that creates a manual waypoint, with editable name, colour and coordinates. The
 * constructor captures the suggested name, dimension and player position once, and init lays out
 * widgets from the current screen size. save validates the fields and hands them to
 * WaypointStore.addManualWaypointAt. Any rejection sets a status line at the bottom of the panel
 * and keeps the form open, while success returns to the parent screen.
 */
package com.zennoria.gui;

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

public final class QuickWaypointScreen extends Screen {
	private static final int PANEL_WIDTH = 560;
	/**
	 * Each row pairs a button label with the colour that button writes into the colour box.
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
	 * Pool used for the initial colour and the Different button; its first six entries match the
	 * presets.
	 */
	private static final String[] RANDOM_COLORS = {
			"#74D7FF", "#80FF80", "#FFD166", "#B388FF", "#FF8CC6", "#FF6B6B",
			"#7CF6D4", "#C3FF6B", "#FFB86B", "#9DEBFF", "#D7B4FF", "#F8FFAE"
	};

	private final Screen parent;
	private final WaypointStore waypointStore;
	private final String defaultName;
	private final String dimension;
	private final double x;
	private final double y;
	private final double z;
	private EditBox nameBox;
	private EditBox colorBox;
	private EditBox xBox;
	private EditBox yBox;
	private EditBox zBox;
	private String status = "";

	public QuickWaypointScreen(Screen parent, WaypointStore waypointStore) {
		super(Component.literal("New Waypoint"));
		Minecraft minecraft = Minecraft.getInstance();
		this.parent = parent;
		this.waypointStore = waypointStore;
		this.defaultName = waypointStore.suggestManualWaypointName(minecraft);
		this.dimension = WaypointStore.currentDimensionId(minecraft);
		// The position is captured at construction, so moving after the screen opens does not
		// change the prefilled coordinates. Without a player, the coordinates start at the origin.
		if (minecraft.player != null) {
			this.x = minecraft.player.getX();
			this.y = minecraft.player.getY();
			this.z = minecraft.player.getZ();
		} else {
			this.x = 0.0;
			this.y = 0.0;
			this.z = 0.0;
		}
	}

	@Override
	protected void init() {
		// Clearing first keeps repeated init calls from stacking duplicate widgets.
		clearWidgets();
		// The panel shrinks to leave 8 pixels on each side of narrow screens; for example, width
		// 400 gives panelWidth 384 and left 8. top is clamped to at least 8.
		int panelWidth = Math.min(PANEL_WIDTH, width - 16);
		int left = width / 2 - panelWidth / 2;
		int top = Math.max(8, height / 2 - 124);
		int fieldX = left + 76;
		int right = left + panelWidth;

		nameBox = new EditBox(font, fieldX, top + 36, panelWidth - 92, 20, Component.literal("Waypoint name"));
		nameBox.setMaxLength(40);
		nameBox.setHint(Component.literal(defaultName));
		// The cursor is placed at the end with the highlight at 0, which selects the whole
		// suggested name so typing replaces it.
		nameBox.setValue(defaultName);
		nameBox.setCursorPosition(defaultName.length());
		nameBox.setHighlightPos(0);
		addRenderableWidget(nameBox);

		colorBox = new EditBox(font, fieldX, top + 64, 128, 20, Component.literal("Waypoint color"));
		colorBox.setMaxLength(12);
		// An empty current value lets any pool entry be chosen.
		colorBox.setValue(randomDifferentColor(""));
		colorBox.setHint(Component.literal("#RRGGBB"));
		addRenderableWidget(colorBox);
		addRenderableWidget(Button.builder(Component.literal("Different"), button -> randomColor())
				.bounds(fieldX + 138, top + 64, 82, 20)
				.build());

		// The three boxes split the field width minus two 6-pixel gaps but never go below 70; for
		// example, panelWidth 560 gives (560-92-12)/3 = 152.
		int coordinateWidth = Math.max(70, (panelWidth - 92 - 12) / 3);
		xBox = new EditBox(font, fieldX, top + 94, coordinateWidth, 20, Component.literal("X"));
		yBox = new EditBox(font, fieldX + coordinateWidth + 6, top + 94, coordinateWidth, 20, Component.literal("Y"));
		zBox = new EditBox(font, fieldX + (coordinateWidth + 6) * 2, top + 94, coordinateWidth, 20, Component.literal("Z"));
		xBox.setMaxLength(16);
		yBox.setMaxLength(16);
		zBox.setMaxLength(16);
		xBox.setValue(formatCoordinate(x));
		yBox.setValue(formatCoordinate(y));
		zBox.setValue(formatCoordinate(z));
		addRenderableWidget(xBox);
		addRenderableWidget(yBox);
		addRenderableWidget(zBox);

		int buttonX = fieldX;
		int buttonY = top + 128;
		// Buttons step 70 pixels right and wrap 22 pixels down once the next one would end past
		// right - 12. At full width all six fit on one row before the wrap triggers.
		for (String[] preset : PRESET_COLORS) {
			String label = preset[0];
			String value = preset[1];
			addRenderableWidget(Button.builder(Component.literal(label), button -> setColor(value))
					.bounds(buttonX, buttonY, 64, 18)
					.build());
			buttonX += 70;
			if (buttonX + 64 > right - 12) {
				buttonX = fieldX;
				buttonY += 22;
			}
		}

		addRenderableWidget(Button.builder(Component.literal("Save"), button -> save())
				.bounds(fieldX, top + 184, 92, 20)
				.build());
		addRenderableWidget(Button.builder(Component.literal("Cancel"), button -> onClose())
				.bounds(right - 100, top + 184, 92, 20)
				.build());
		setInitialFocus(nameBox);
		setFocused(nameBox);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		// Repeats init's layout formulas so the backdrop lines up with the widgets; the two
		// methods must change together.
		int panelWidth = Math.min(PANEL_WIDTH, width - 16);
		int left = width / 2 - panelWidth / 2;
		int top = Math.max(8, height / 2 - 124);
		int right = left + panelWidth;
		int bottom = top + 218;

		graphics.fill(0, 0, width, height, 0x76000000);
		graphics.fill(left, top, right, bottom, 0xD20A0F16);
		graphics.fill(left, top, right, top + 1, 0x88BFEFFF);
		graphics.fill(left, bottom - 1, right, bottom, 0x66254455);
		graphics.centeredText(font, title, width / 2, top + 8, 0xFFFFFFFF);

		graphics.text(font, "Name", left + 18, top + 42, 0xFFC8D8E0, true);
		graphics.text(font, "Color", left + 18, top + 70, 0xFFC8D8E0, true);
		graphics.text(font, "Coords", left + 18, top + 100, 0xFFC8D8E0, true);
		graphics.text(font, "Presets", left + 18, top + 134, 0xFFC8D8E0, true);

		int previewColor = previewColor();
		graphics.fill(right - 36, top + 64, right - 12, top + 86, 0xAA000000);
		// previewColor returns 24-bit RGB, so OR-ing in full alpha makes the swatch opaque.
		graphics.fill(right - 32, top + 68, right - 16, top + 82, 0xFF000000 | previewColor);
		if (status != null && !status.isBlank()) {
			graphics.centeredText(font, Component.literal(status), width / 2, bottom - 12, 0xFFFFB8B8);
		}
		super.extractRenderState(graphics, mouseX, mouseY, partialTick);
	}

	@Override
	public boolean keyPressed(KeyEvent input) {
		// Enter saves from any field, before the boxes see the key.
		if (input.key() == GLFW.GLFW_KEY_ENTER || input.key() == GLFW.GLFW_KEY_KP_ENTER) {
			save();
			return true;
		}

		// Each box is offered the key in turn, and the first one that handles it ends the chain;
		// the base screen only gets keys that no box used.
		if (nameBox != null && nameBox.keyPressed(input)) {
			return true;
		}
		if (colorBox != null && colorBox.keyPressed(input)) {
			return true;
		}
		if (xBox != null && xBox.keyPressed(input)) {
			return true;
		}
		if (yBox != null && yBox.keyPressed(input)) {
			return true;
		}
		if (zBox != null && zBox.keyPressed(input)) {
			return true;
		}
		return super.keyPressed(input);
	}

	@Override
	public boolean charTyped(CharacterEvent input) {
		if (nameBox != null && nameBox.charTyped(input)) {
			return true;
		}
		if (colorBox != null && colorBox.charTyped(input)) {
			return true;
		}
		if (xBox != null && xBox.charTyped(input)) {
			return true;
		}
		if (yBox != null && yBox.charTyped(input)) {
			return true;
		}
		if (zBox != null && zBox.charTyped(input)) {
			return true;
		}
		return super.charTyped(input);
	}

	@Override
	public boolean preeditUpdated(PreeditEvent preedit) {
		// Input-method composition text is routed through the boxes the same way as typed
		// characters.
		if (nameBox != null && nameBox.preeditUpdated(preedit)) {
			return true;
		}
		if (colorBox != null && colorBox.preeditUpdated(preedit)) {
			return true;
		}
		if (xBox != null && xBox.preeditUpdated(preedit)) {
			return true;
		}
		if (yBox != null && yBox.preeditUpdated(preedit)) {
			return true;
		}
		if (zBox != null && zBox.preeditUpdated(preedit)) {
			return true;
		}
		return super.preeditUpdated(preedit);
	}

	@Override
	public void onClose() {
		// Returns to whichever screen opened this one.
		Minecraft.getInstance().setScreen(parent);
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	public boolean isInGameUi() {
		return true;
	}

	private void setColor(String color) {
		if (colorBox != null) {
			colorBox.setValue(color);
		}
		status = "";
	}

	private void randomColor() {
		// Passes the current text so the new pick differs from it when possible.
		setColor(randomDifferentColor(colorBox == null ? "" : colorBox.getValue().trim()));
	}

	private String randomDifferentColor(String current) {
		String candidate = RANDOM_COLORS[ThreadLocalRandom.current().nextInt(RANDOM_COLORS.length)];
		int attempts = 0;
		// The loop retries at most ten times, so repeating the current colour is unlikely but
		// still possible.
		while (candidate.equalsIgnoreCase(current) && attempts < 10) {
			candidate = RANDOM_COLORS[ThreadLocalRandom.current().nextInt(RANDOM_COLORS.length)];
			attempts++;
		}
		return candidate;
	}

	private void save() {
		// An empty name falls back to the suggestion computed when the screen opened.
		String name = nameBox == null ? "" : nameBox.getValue().trim();
		if (name.isEmpty()) {
			name = defaultName;
		}

		String color = colorBox == null ? "auto" : colorBox.getValue().trim();
		// Blank text or these words select automatic colour, which is sent to the store as "auto".
		// Anything else must pass cleanColor, or saving stops with a status message.
		boolean useAutoColor = color.isEmpty()
				|| color.equalsIgnoreCase("auto")
				|| color.equalsIgnoreCase("default")
				|| color.equalsIgnoreCase("none");
		if (!useAutoColor && WaypointValidator.cleanColor(color).isEmpty()) {
			status = "Invalid color.";
			return;
		}

		// Blank or non-numeric text becomes null and fails the same check as out-of-range values,
		// so a Y of 5000 is also rejected.
		Double parsedX = parseCoordinate(xBox == null ? "" : xBox.getValue());
		Double parsedY = parseCoordinate(yBox == null ? "" : yBox.getValue());
		Double parsedZ = parseCoordinate(zBox == null ? "" : zBox.getValue());
		if (parsedX == null
				|| parsedY == null
				|| parsedZ == null
				|| !WaypointValidator.isValidCoordinate(parsedX, parsedY, parsedZ)) {
			status = "Invalid coords.";
			return;
		}

		// A null dimension skips the store entirely and reports "Save failed." like a rejected
		// save.
		if (dimension != null && waypointStore.addManualWaypointAt(
				Minecraft.getInstance(),
				name,
				dimension,
				parsedX,
				parsedY,
				parsedZ,
				useAutoColor ? "auto" : color)) {
			if (Minecraft.getInstance().player != null) {
				Minecraft.getInstance().player.sendSystemMessage(Component.literal("Waypoint Compass Bar saved waypoint: " + name));
			}
			onClose();
		} else {
			status = "Save failed.";
		}
	}

	private static Double parseCoordinate(String raw) {
		// Double.parseDouble also accepts text such as "1e3" or "NaN"; isValidCoordinate later
		// rejects the non-finite results.
		if (raw == null || raw.trim().isEmpty()) {
			return null;
		}

		try {
			return Double.parseDouble(raw.trim());
		} catch (NumberFormatException exception) {
			return null;
		}
	}

	private static String formatCoordinate(double value) {
		// Values within 0.001 of a whole number print as integers, so 64.0004 becomes "64". Other
		// values get two decimals, so 3.14159 becomes "3.14".
		if (Math.abs(value - Math.rint(value)) < 0.001) {
			return Long.toString(Math.round(value));
		}
		return String.format(Locale.ROOT, "%.2f", value);
	}

	/**
	 * The cleaned "#RRGGBB" is parsed without its hash as base-16 RGB. Invalid or automatic text
	 * shows 0x74D7FF, the Blue preset's value.
	 */
	private int previewColor() {
		if (colorBox != null) {
			Optional<String> cleaned = WaypointValidator.cleanColor(colorBox.getValue());
			if (cleaned.isPresent()) {
				return Integer.parseInt(cleaned.get().substring(1), 16);
			}
		}
		return 0x74D7FF;
	}
}
