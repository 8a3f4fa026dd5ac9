/*
 * Lists the waypoints of the player's current dimension on a paged screen, with one tab for manual
 * waypoints and one for death markers. Every change goes through refresh, which stores a status
 * message and reruns init. init reloads the list from the WaypointStore, filters it by tab and
 * search text, sorts it, takes the current page, and rebuilds every button around that page.
 * extractRenderState then draws the panel and rows from the fields init left behind, so init must
 * run before any render. Destructive actions need two clicks, tracked by pendingDeleteId and
 * pendingClear, and the edit and quick-add buttons open child screens that get this screen as
 * their parent.
 */
package com.zennoria.gui;

import com.zennoria.data.Waypoint;
import com.zennoria.data.WaypointStore;
import com.zennoria.data.WaypointType;
import com.zennoria.input.ZennoRiaKeybinds;
import com.zennoria.runtime.CompassRuntimeSettings;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public final class WaypointManagerScreen extends Screen {
	/**
	 * Upper bound on panel width; on narrow windows init uses the window width minus 24 instead.
	 */
	private static final int PANEL_WIDTH = 820;
	/**
	 * Vertical pitch of one list row; init's row buttons and the row drawing both step by it, so
	 * they stay aligned.
	 */
	private static final int ROW_HEIGHT = 32;

	private final Screen parent;
	private final WaypointStore waypointStore;
	private final CompassRuntimeSettings settings;

	/**
	 * Zero-based page index, pulled back into range by init on each rebuild.
	 */
	private int page;
	/**
	 * 0 shows manual waypoints and 1 shows death markers; every place that sets it clamps to that
	 * range.
	 */
	private int tab;
	/**
	 * The applied filter, which changes only when Enter is pressed in the search box; init copies
	 * it back into the box, so text typed but not applied is lost on any rebuild.
	 */
	private String search = "";
	private String statusMessage;
	/**
	 * Id of the row whose Del button was clicked once; that row shows "Sure", and a second click
	 * removes it.
	 */
	private String pendingDeleteId;
	private boolean pendingClear;
	private EditBox searchBox;
	private EditBox nameBox;

	/**
	 * Rows of the current page, a view into init's filtered list; both the row buttons and the row
	 * drawing read it.
	 */
	private List<Waypoint> pageWaypoints = List.of();
	private int listLeft;
	private int listTop;
	private int rowCount;
	/**
	 * Counts cached by init for the header, so rendering does not rescan the store each frame.
	 */
	private int totalCount;
	private int filteredCount;
	private int hiddenCount;
	private int favoriteCount;

	public WaypointManagerScreen(Screen parent, WaypointStore waypointStore, CompassRuntimeSettings settings) {
		this(parent, waypointStore, settings, 0, 0, 0, "", "");
	}

	/**
	 * Clamps page to at least 0 and tab to 0 or 1, and turns a null search into an empty filter.
	 */
	private WaypointManagerScreen(Screen parent, WaypointStore waypointStore, CompassRuntimeSettings settings, int page, int ignoredPage, int tab, String search, String statusMessage) {
		super(Component.literal("Waypoint Manager"));
		this.parent = parent;
		this.waypointStore = waypointStore;
		this.settings = settings;
		this.page = Math.max(0, page);
		this.tab = Math.max(0, Math.min(1, tab));
		this.search = search == null ? "" : search;
		this.statusMessage = statusMessage;
	}

	@Override
	protected void init() {
		// Clearing first means repeated calls never stack duplicate buttons.
		clearWidgets();

		Minecraft client = Minecraft.getInstance();
		List<Waypoint> waypoints = waypointStore.listCurrentDimension(client);
		totalCount = waypoints.size();
		// The hidden and favorite counts cover the whole dimension across both tabs, while
		// filteredCount covers only what the tab and filter keep.
		hiddenCount = (int) waypoints.stream().filter(waypoint -> waypoint.hidden).count();
		favoriteCount = (int) waypoints.stream().filter(waypoint -> waypoint.favorite).count();
		List<Waypoint> filtered = filterAndSort(waypoints, client);
		filteredCount = filtered.size();

		// Fits between 3 and 8 rows into the space below the header: a 446-pixel-tall window gives
		// (446 - 190) / 32 = 8, and a 300-pixel one gives 110 / 32 = 3.
		rowCount = Math.max(3, Math.min(8, (this.height - 190) / ROW_HEIGHT));
		int maxPage = maxPage(filtered.size());
		// Pulls page back when the list has shrunk, for example after the only row on the last
		// page is deleted.
		page = Math.max(0, Math.min(page, maxPage));
		// With 17 matches and 8 rows, page 2 gives start 16 and end 17, a single row.
		int start = Math.min(page * rowCount, filtered.size());
		int end = Math.min(start + rowCount, filtered.size());
		pageWaypoints = filtered.subList(start, end);

		int panelWidth = Math.min(PANEL_WIDTH, this.width - 24);
		listLeft = this.width / 2 - panelWidth / 2;
		int rightEdge = listLeft + panelWidth;
		listTop = 112;

		int topGap = 5;
		int closeWidth = 48;
		int toggleWidth = 54;
		int tabWidth = 74;
		// The search box takes the width the other top-row buttons leave: at full width 820 - 48 -
		// 54 - 148 - 20 = 550, and never less than 96.
		int searchWidth = Math.max(96, panelWidth - closeWidth - toggleWidth - (tabWidth * 2) - (topGap * 4));
		searchBox = new EditBox(this.font, listLeft, 32, searchWidth, 20, Component.literal("Search"));
		searchBox.setMaxLength(40);
		searchBox.setHint(Component.literal("search waypoints"));
		searchBox.setValue(search);
		this.addRenderableWidget(searchBox);
		int tabX = searchBox.getRight() + topGap;
		this.addRenderableWidget(Button.builder(Component.literal(tab == 0 ? "Waypoints ✓" : "Waypoints"), button -> switchTab(0)).bounds(tabX, 32, tabWidth, 20).build());
		this.addRenderableWidget(Button.builder(Component.literal(tab == 1 ? "Deaths ✓" : "Deaths"), button -> switchTab(1)).bounds(tabX + tabWidth + topGap, 32, tabWidth, 20).build());
		this.addRenderableWidget(Button.builder(Component.literal(settings.enabled ? "HUD ON" : "HUD OFF"), button -> toggleHud()).bounds(rightEdge - closeWidth - toggleWidth - topGap, 32, toggleWidth, 20).build());
		this.addRenderableWidget(Button.builder(Component.literal("Close"), button -> onClose()).bounds(rightEdge - closeWidth, 32, closeWidth, 20).build());

		// The second row holds the name field and add buttons on the waypoint tab, or the death
		// recording toggle on the death tab.
		if (tab == 0) {
			int addWidth = 74;
			int menuWidth = 58;
			int nameWidth = Math.max(96, panelWidth - addWidth - menuWidth - (topGap * 2));
			nameBox = new EditBox(this.font, listLeft, 60, nameWidth, 20, Component.literal("Waypoint name"));
			nameBox.setMaxLength(40);
			nameBox.setHint(Component.literal("name at current location"));
			this.addRenderableWidget(nameBox);
			this.addRenderableWidget(Button.builder(Component.literal("Add Here"), button -> addNamedWaypoint()).bounds(nameBox.getRight() + topGap, 60, addWidth, 20).build());
			this.addRenderableWidget(Button.builder(Component.literal("B Menu"), button -> quickWaypoint()).bounds(nameBox.getRight() + addWidth + (topGap * 2), 60, menuWidth, 20).build());
		} else {
			this.addRenderableWidget(Button.builder(Component.literal(settings.deathMarkerRecordingEnabled ? "Deaths ON" : "Deaths OFF"), button -> toggleDeathMarkers()).bounds(listLeft, 60, 104, 20).build());
		}

		int y = listTop;
		// Each row gets five buttons laid out from rightEdge with a 4-pixel gap, which keeps the
		// left part free for the row text; each lambda captures its own waypoint and acts on it by
		// id in the current dimension.
		for (Waypoint waypoint : pageWaypoints) {
			int rowY = y + 7;
			this.addRenderableWidget(Button.builder(Component.literal(waypoint.favorite ? "★" : "☆"), button -> {
				// Read before toggling so the message describes the change made.
				boolean wasFavorite = waypoint.favorite;
				waypointStore.toggleFavoriteByIdInCurrentDimension(Minecraft.getInstance(), waypoint.id);
				refresh(wasFavorite ? "Unfavorited " + waypoint.name + "." : "Favorited " + waypoint.name + ".");
			}).bounds(rightEdge - 212, rowY, 24, 18).build());
			this.addRenderableWidget(Button.builder(Component.literal("Edit"), button -> editWaypoint(waypoint)).bounds(rightEdge - 184, rowY, 38, 18).build());
			this.addRenderableWidget(Button.builder(Component.literal(waypoint.hidden ? "Show" : "Hide"), button -> {
				waypointStore.toggleHiddenByIdInCurrentDimension(Minecraft.getInstance(), waypoint.id);
				refresh("Toggled visibility for " + waypoint.name + ".");
			}).bounds(rightEdge - 142, rowY, 40, 18).build());
			this.addRenderableWidget(Button.builder(Component.literal("Clr"), button -> {
				waypointStore.cycleColorByIdInCurrentDimension(Minecraft.getInstance(), waypoint.id);
				refresh("Cycled color for " + waypoint.name + ".");
			}).bounds(rightEdge - 98, rowY, 38, 18).build());
			this.addRenderableWidget(Button.builder(Component.literal(waypoint.id.equals(pendingDeleteId) ? "Sure" : "Del"), button -> deleteWaypoint(waypoint)).bounds(rightEdge - 56, rowY, 56, 18).build());
			y += ROW_HEIGHT;
		}

		// Controls sit under the last possible row even when the page is short, but never closer
		// than 28 pixels to the window bottom.
		int controlsY = Math.min(this.height - 28, listTop + (rowCount * ROW_HEIGHT) + 12);
		Button prev = Button.builder(Component.literal("Prev"), button -> {
			// Changes the page without resetting pending confirmations; refresh applies the page
			// bounds again, and passing statusMessage keeps the current message shown.
			page--;
			refresh(statusMessage);
		}).bounds(listLeft, controlsY, 70, 20).build();
		prev.active = page > 0;
		this.addRenderableWidget(prev);
		Button next = Button.builder(Component.literal("Next"), button -> {
			page++;
			refresh(statusMessage);
		}).bounds(listLeft + 76, controlsY, 70, 20).build();
		next.active = page < maxPage;
		this.addRenderableWidget(next);
		this.addRenderableWidget(Button.builder(Component.literal(pendingClear ? "Confirm clear" : tab == 0 ? "Clear waypoints" : "Clear deaths"), button -> clearCurrentTab()).bounds(rightEdge - 126, controlsY, 126, 20).build());
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		graphics.fill(0, 0, this.width, this.height, 0xB8000000);
		int panelWidth = Math.min(PANEL_WIDTH, this.width - 24);
		int rightEdge = listLeft + panelWidth;
		// Matches the layout in init: 48 pixels below the row area, clamped to the window.
		int bottom = Math.min(this.height - 14, listTop + (rowCount * ROW_HEIGHT) + 48);

		graphics.fill(listLeft - 10, 20, rightEdge + 10, bottom, 0xB0070B12);
		graphics.fill(listLeft - 10, 20, rightEdge + 10, 21, 0x668FEFFF);
		graphics.fill(listLeft - 10, 98, rightEdge + 10, 99, 0x333E6E82);
		graphics.centeredText(this.font, this.title, this.width / 2, 10, 0xFFFFFFFF);
		String headerText = (tab == 0 ? "Waypoints" : "Deaths") + " • " + filteredCount + "/" + totalCount + " • nearest • " + favoriteCount + "★ • " + hiddenCount + " hidden";
		graphics.text(this.font, trimToWidth(headerText, panelWidth), listLeft, 86, 0xFF9DEBFF, true);
		String worldText = trimToWidth("World: " + waypointStore.currentWorldLabel(), panelWidth);
		graphics.text(this.font, worldText, listLeft, 98, 0xFF9FB5C0, true);
		graphics.text(this.font, statusMessage == null ? "" : statusMessage, listLeft, this.height - 12, 0xFFB0B0B0, true);

		if (pageWaypoints.isEmpty()) {
			// The message tells an empty tab apart from a filter that matched nothing.
			graphics.centeredText(this.font, Component.literal(search.isBlank() ? (tab == 0 ? "No waypoints in this dimension yet." : "No death marker in this dimension yet.") : "No waypoints match that filter."), this.width / 2, listTop + 24, 0xFFCCCCCC);
		} else {
			int y = listTop;
			for (Waypoint waypoint : pageWaypoints) {
				drawWaypointRow(graphics, waypoint, listLeft, rightEdge, y);
				y += ROW_HEIGHT;
			}
		}
		// Called last so the buttons are drawn over the panel and rows.
		super.extractRenderState(graphics, mouseX, mouseY, partialTick);
	}

	@Override
	public boolean keyPressed(KeyEvent input) {
		// Enter submits whichever text field has focus, and the name field is checked first; other
		// keys, and Enter with no field focused, go to the default handling.
		if (input.key() == GLFW.GLFW_KEY_ENTER || input.key() == GLFW.GLFW_KEY_KP_ENTER) {
			if (nameBox != null && nameBox.isFocused()) {
				addNamedWaypoint();
				return true;
			}
			if (searchBox != null && searchBox.isFocused()) {
				applySearch();
				return true;
			}
		}
		return super.keyPressed(input);
	}

	@Override
	public void onClose() {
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

	private void drawWaypointRow(GuiGraphicsExtractor graphics, Waypoint waypoint, int left, int right, int y) {
		// The colour fills both the left accent bar and a small swatch; hidden rows use a lower
		// accent alpha so they look dimmed.
		int color = WaypointStore.displayColor(waypoint);
		int accentAlpha = waypoint.hidden ? 0x62 : 0xD8;
		int bg = waypoint.favorite ? 0x33203018 : waypoint.hidden ? 0x1C000000 : 0x24000000;
		graphics.fill(left, y, right, y + ROW_HEIGHT - 3, bg);
		graphics.fill(left, y, left + 4, y + ROW_HEIGHT - 3, accentAlpha << 24 | color);
		graphics.fill(left + 7, y + 8, left + 17, y + 18, 0x66000000);
		graphics.fill(left + 9, y + 10, left + 15, y + 16, 0xFF000000 | color);

		Minecraft client = Minecraft.getInstance();
		// Straight-line distance rounded to whole blocks, or 0 when there is no player.
		int distance = client.player == null ? 0 : (int) Math.round(Math.sqrt(waypoint.squaredDistanceTo(client.player.getX(), client.player.getY(), client.player.getZ())));
		String title = (waypoint.favorite ? "★ " : "") + waypoint.name;
		String type = waypoint.type == WaypointType.DEATH ? "death" : "waypoint";
		String hidden = waypoint.hidden ? "hidden • " : "";
		String colorName = waypoint.color == null || waypoint.color.isBlank() ? "auto" : waypoint.color;
		// Both text lines are cut to the row width minus 250 pixels held for the buttons, but
		// never below 80.
		String line1 = trimToWidth(title + "  " + formatDistance(distance), Math.max(80, right - left - 250));
		String line2 = hidden + type + " • " + colorName + " • " + Math.round(waypoint.x) + " " + Math.round(waypoint.y) + " " + Math.round(waypoint.z);
		int titleAlpha = waypoint.hidden ? 0x99000000 : 0xFF000000;
		graphics.text(this.font, line1, left + 24, y + 5, titleAlpha | color, true);
		graphics.text(this.font, trimToWidth(line2, Math.max(80, right - left - 250)), left + 24, y + 17, waypoint.hidden ? 0xFF707070 : 0xFF9FB5C0, false);
	}

	private List<Waypoint> filterAndSort(List<Waypoint> waypoints, Minecraft client) {
		List<Waypoint> filtered = new ArrayList<>();
		// Lowercased with Locale.ROOT so case is ignored the same way in every locale.
		String query = search == null ? "" : search.trim().toLowerCase(Locale.ROOT);
		// Types other than MANUAL and DEATH are never shown on either tab.
		WaypointType wantedType = tab == 0 ? WaypointType.MANUAL : WaypointType.DEATH;
		for (Waypoint waypoint : waypoints) {
			if (waypoint.type != wantedType) continue;
			if (!query.isEmpty() && !matches(waypoint, query)) continue;
			filtered.add(waypoint);
		}
		// Nearest first; at equal distance favourites come before others, since false sorts before
		// true, and names break the remaining ties. With no player every distance is
		// Double.MAX_VALUE, so the order falls back to favourite and then name.
		filtered.sort(Comparator
				.comparingDouble((Waypoint waypoint) -> waypointDistance(client, waypoint))
				.thenComparing(waypoint -> !waypoint.favorite)
				.thenComparing(waypoint -> waypoint.name.toLowerCase(Locale.ROOT)));
		return filtered;
	}

	private boolean matches(Waypoint waypoint, String query) {
		// Builds one searchable line from the name, type, colour or "auto", rounded coordinates,
		// and the words "favorite star" or "hidden". A query of "star" therefore lists favourites,
		// and "12 64" matches a waypoint at x 12, y 64.
		String value = (waypoint.name + " "
				+ waypoint.type + " "
				+ (waypoint.color == null ? "auto" : waypoint.color) + " "
				+ Math.round(waypoint.x) + " "
				+ Math.round(waypoint.y) + " "
				+ Math.round(waypoint.z)
				+ (waypoint.favorite ? " favorite star" : "")
				+ (waypoint.hidden ? " hidden" : ""))
				.toLowerCase(Locale.ROOT);
		return value.contains(query);
	}

	private double waypointDistance(Minecraft client, Waypoint waypoint) {
		// Double.MAX_VALUE sorts waypoints without a measurable distance after every measured one.
		if (client == null || client.player == null || waypoint == null) return Double.MAX_VALUE;
		return Math.sqrt(waypoint.squaredDistanceTo(client.player.getX(), client.player.getY(), client.player.getZ()));
	}

	private void applySearch() {
		// Goes back to the first page and drops any pending confirmation, since both belong to the
		// old result list.
		search = searchBox == null ? "" : searchBox.getValue().trim();
		page = 0;
		pendingClear = false;
		pendingDeleteId = null;
		refresh(search.isBlank() ? "Filter cleared." : "Filtering: " + search);
	}

	private void switchTab(int newTab) {
		tab = Math.max(0, Math.min(1, newTab));
		page = 0;
		pendingClear = false;
		pendingDeleteId = null;
		refresh(tab == 0 ? "Waypoints." : "Death markers.");
	}

	private void addNamedWaypoint() {
		String name = nameBox == null ? "" : nameBox.getValue();
		// refresh rebuilds the name field empty whether or not the store accepted the name.
		boolean added = waypointStore.addManualWaypoint(Minecraft.getInstance(), name);
		if (added) {
			refresh("Added " + name.trim() + ".");
		} else {
			refresh("Add failed.");
		}
	}

	private void quickWaypoint() {
		Minecraft.getInstance().setScreen(new QuickWaypointScreen(this, waypointStore));
	}

	private void editWaypoint(Waypoint waypoint) {
		Minecraft.getInstance().setScreen(new WaypointEditScreen(this, waypointStore, waypoint.id));
	}

	private void toggleHud() {
		// The helper's result is the new HUD state, which is shown in the message.
		boolean enabled = ZennoRiaKeybinds.toggle(settings, Minecraft.getInstance(), false);
		refresh("HUD " + (enabled ? "ON" : "OFF"));
	}

	private void deleteWaypoint(Waypoint waypoint) {
		// The first click arms confirmation for this row and cancels any pending clear; clicking
		// Del on another row moves the confirmation there.
		if (!waypoint.id.equals(pendingDeleteId)) {
			pendingDeleteId = waypoint.id;
			pendingClear = false;
			refresh("Confirm delete: " + waypoint.name);
			return;
		}
		waypointStore.removeByIdInCurrentDimension(Minecraft.getInstance(), waypoint.id);
		pendingDeleteId = null;
		refresh("Removed " + waypoint.name + ".");
	}

	private void clearCurrentTab() {
		// Same two-click rule as delete: the first click only relabels the button "Confirm clear".
		if (!pendingClear) {
			pendingClear = true;
			pendingDeleteId = null;
			refresh(tab == 0 ? "Confirm clear waypoints." : "Confirm clear deaths.");
			return;
		}
		// Clears only the kind shown on the current tab; the store returns the number removed.
		int count = tab == 0
				? waypointStore.clearManualWaypointsInCurrentDimension(Minecraft.getInstance())
				: waypointStore.clearDeathWaypointsInCurrentDimension(Minecraft.getInstance());
		pendingClear = false;
		refresh("Cleared " + count + (tab == 0 ? " waypoint(s)." : " death marker(s)."));
	}

	private void toggleDeathMarkers() {
		settings.deathMarkerRecordingEnabled = !settings.deathMarkerRecordingEnabled;
		// Keeps showing death waypoints in step with recording them.
		settings.showDeathWaypoint = settings.deathMarkerRecordingEnabled;
		refresh("Deaths " + (settings.deathMarkerRecordingEnabled ? "ON" : "OFF"));
	}

	private void refresh(String message) {
		// Every action ends here, and rebuilding through init reloads the store, so the list
		// reflects the change just made.
		statusMessage = message;
		clearWidgets();
		init();
	}

	/**
	 * Lets child screens in this package leave a message; it appears on the next frame because
	 * rendering reads statusMessage directly.
	 */
	void setStatusFromChild(String message) {
		statusMessage = message;
	}

	private int maxPage(int size) {
		// Last valid page index: 17 items at 8 rows give (17 - 1) / 8 = 2, and an empty list gives
		// 0.
		if (rowCount <= 0 || size <= 0) return 0;
		return Math.max(0, (size - 1) / rowCount);
	}

	private String trimToWidth(String value, int maxWidth) {
		// Drops one character at a time until the prefix plus "..." fits, keeping at least one
		// character, so a very narrow width can still overflow.
		if (this.font.width(value) <= maxWidth) return value;
		String suffix = "...";
		int end = Math.max(1, value.length() - 1);
		while (end > 1 && this.font.width(value.substring(0, end) + suffix) > maxWidth) {
			end--;
		}
		return value.substring(0, end).trim() + suffix;
	}

	private static String formatDistance(int blocks) {
		// 1500 blocks reads "1.5km"; below 1000 it stays in whole metres, such as "999m".
		if (blocks >= 1000) return String.format(Locale.ROOT, "%.1fkm", blocks / 1000.0);
		return blocks + "m";
	}
}
