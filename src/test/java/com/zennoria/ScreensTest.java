/*
 * Drives the New Waypoint, manager and edit screens with "press", "click" and "type" lines, then
 * checks the open screen's title, its widget labels and box values, or the rows of /zennoria
 * waypoint list. Each test starts in a fresh world, so lists begin empty. In the manager, a click
 * on a repeated label such as Hide or Edit acts on the top row, as the list checks show.
 */
package com.zennoria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The New Waypoint, manager and edit screens, opened by keys and commands and driven by clicks,
 * typing and key presses.
 */
class ScreensTest extends InGame {
	/** The colour the form screens draw their status message in. */
	private static final int STATUS = 0xFFB8B8;

	/**
	 * Labels compare exactly, so each manager row's Edit button counts once.
	 */
	private static long count(String label) {
		return Collections.frequency(game.labels(), label);
	}

	/**
	 * The length is read once before the loop, so a box holding "Waypoint 1" gets ten BACKSPACE
	 * presses and an empty box gets none; the click comes first so the presses reach this box.
	 */
	private static void erase(String box) {
		game.play("click " + box);
		for (int i = game.box(box).length(); i > 0; i--) {
			game.play("press BACKSPACE");
		}
	}

	@Test
	void newWaypointScreenSavesTheForm() {
		// B opens the form filled with the next quick name and the player's position.
		game.play("pos 12 70 -8", "press B");
		assertEquals("New Waypoint", game.title());
		assertEquals(List.of("Waypoint 1", "12", "70", "-8"), List.of(game.box("Waypoint name"), game.box("X"), game.box("Y"), game.box("Z")));
		assertTrue(game.labels().containsAll(List.of("Different", "Blue", "Green", "Gold", "Purple", "Pink", "Red", "Save", "Cancel")));
		game.play("type Camp Site", "click Green");
		// ENTER saves as Save does, prints one chat line and closes the screen.
		assertEquals(List.of("[chat] Waypoint Compass Bar saved waypoint: Camp Site"), game.play("press ENTER"));
		assertEquals("none", game.title());
		assertEquals(List.of("Camp Site [manual #80FF80] 12 70 -8 (0m)"), game.list());

		game.play("press B");
		assertEquals("New Waypoint", game.title());
		game.play("press B");
		assertEquals("none", game.title());
		// B Menu opens the form from the manager, and Cancel returns there instead of closing
		// every screen.
		game.play("/zennoria manager", "click B Menu", "click Cancel");
		assertEquals("Waypoint Manager", game.title());
		game.play("/zennoria waypoint name");
		assertEquals("New Waypoint", game.title());
	}

	@Test
	void newWaypointScreenRefusesABadColourOrBadCoordinates() {
		game.play("press B");
		erase("Waypoint color");
		// A colour that is neither hex nor a palette pick keeps the form open and shows the status
		// message, found by its colour in the band y 314 to 334; picking Different clears it.
		game.play("type blue!", "click Save");
		assertEquals("New Waypoint", game.title());
		assertTrue(Game.hasColor(game.screenFrame(), STATUS, 0, 314, 854, 334));
		game.play("click Different");
		assertFalse(Game.hasColor(game.screenFrame(), STATUS, 0, 314, 854, 334));
		erase("X");
		// 1e9 is outside the coordinate range, so ENTER is refused the same way, and ESCAPE leaves
		// nothing saved.
		game.play("type 1e9", "press ENTER");
		assertEquals("New Waypoint", game.title());
		assertTrue(Game.hasColor(game.screenFrame(), STATUS, 0, 314, 854, 334));
		game.play("press ESCAPE");
		assertEquals(List.of(), game.list());
	}

	@Test
	void managerListsNearestFirstAndActsOnEachRow() {
		// Dying at Mid adds a fourth waypoint, yet only three Edit rows show, because the default
		// view leaves the death marker out.
		game.play("pos 0 64 300", "/zennoria waypoint add Far", "pos 0 64 10", "/zennoria waypoint add Near",
				"pos 0 64 100", "/zennoria waypoint add Mid", "health 0", "tick", "health 20", "pos 0 64 0", "press M");
		assertEquals("Waypoint Manager", game.title());
		assertEquals(3, count("Edit"));
		// Each click lands on Near, the nearest row: it is favourited, hidden and moved one colour
		// step to #74D7FF; subList skips the death line.
		game.play("click ☆", "click Hide", "click Clr");
		assertEquals(List.of("Near [manual hidden favorite #74D7FF] 0 64 10 (10m)", "Far [manual] 0 64 300 (300m)",
				"Mid [manual] 0 64 100 (100m)"), game.list().subList(1, 4));
		game.play("click Del", "click Sure");
		assertEquals(List.of("Death [death] 0 64 100 (100m)", "Far [manual] 0 64 300 (300m)", "Mid [manual] 0 64 100 (100m)"), game.list());

		game.play("click Waypoint name", "type Tall Tower", "click Add Here");
		assertTrue(game.list().contains("Tall Tower [manual] 0 64 0 (0m)"));
		game.play("click Deaths");
		// The Deaths view holds just the death marker.
		assertEquals(List.of(1L, 1L), List.of(count("Edit"), count("Deaths ON")));
		game.play("click Deaths ON", "click HUD ON");
		assertEquals(List.of(1L, 1L), List.of(count("Deaths OFF"), count("HUD OFF")));
		// Both switches are set back on, so the next toggle reports OFF; the last toggle restores
		// the HUD for later tests sharing this game.
		game.play("click Deaths OFF", "click HUD OFF", "click Close");
		assertEquals("none", game.title());
		assertEquals(List.of("[chat] Waypoint Compass Bar HUD is now OFF."), game.play("/zennoria toggle"));
		game.play("/zennoria toggle");
	}

	@Test
	void managerDeletesAndClearsOnlyOnASecondClick() {
		game.play("/zennoria waypoint add A", "/zennoria waypoint add B", "health 0", "tick", "health 20", "press M", "click Del");
		// The first Del became Sure; clicking the other row's Del moves the pending confirmation
		// there.
		assertEquals(List.of("Sure", "Del"), game.labels().stream().filter(label -> label.equals("Sure") || label.equals("Del")).toList());
		game.play("click Del");
		assertEquals(List.of("Del", "Sure"), game.labels().stream().filter(label -> label.equals("Sure") || label.equals("Del")).toList());
		game.play("click Clear waypoints");
		// Clear waypoints drops the pending Sure and deletes nothing until Confirm clear.
		assertEquals(List.of(0L, 2L, 1L), List.of(count("Sure"), count("Del"), count("Confirm clear")));
		assertEquals(3, game.list().size());
		game.play("click Confirm clear");
		assertEquals(List.of("Death [death] 0 64 0 (0m)"), game.list());
	}

	@Test
	void managerSearchesOnEnterAndPagesByEight() {
		for (int i = 1; i <= 9; i++) {
			game.play("pos " + i + " 64 0", "/zennoria waypoint add Lake " + i);
		}
		// Hill joins Lake 9 at x 9, making ten rows: eight on page one and two on page two, where
		// Next is disabled.
		game.play("/zennoria waypoint add Hill", "/zennoria waypoint hide Lake 9", "pos 0 64 0", "press M");
		assertEquals(8, count("Edit"));
		game.play("click Next");
		assertEquals(List.of(2L, true, false), List.of(count("Edit"), game.widget("Prev").active, game.widget("Next").active));
		game.play("click Search", "type hill");
		// Typing alone does not filter; ENTER applies the search and returns to page one.
		assertEquals(2, count("Edit"));
		game.play("press ENTER");
		assertEquals(List.of(1L, false), List.of(count("Edit"), game.widget("Prev").active));
		erase("Search");
		game.play("type hidden", "press ENTER");
		assertEquals(List.of(1L, 1L), List.of(count("Edit"), count("Show")));
	}

	@Test
	void editScreenChecksTheFormThenSaves() {
		game.play("pos 0 64 10", "/zennoria waypoint add Old", "pos 0 64 0", "press M", "click Edit");
		assertEquals("Edit Waypoint", game.title());
		assertEquals(List.of("Old", "auto", "0", "64", "10"),
				List.of(game.box("Waypoint name"), game.box("Color"), game.box("X"), game.box("Y"), game.box("Z")));
		game.play("click Favorite: OFF");
		assertEquals(1, count("Favorite: ON"));
		erase("Waypoint name");
		game.play("type New Name", "click Gold");
		erase("X");
		game.play("type 7");
		erase("Y");
		game.play("type 9999", "click Save");
		assertEquals("Edit Waypoint", game.title());
		// Y 9999 is refused, so the name, place and colour stay old, while the favourite flag, set
		// by its own button, is already stored.
		assertEquals(List.of("Old [manual favorite] 0 64 10 (10m)"), game.list());
		erase("Y");
		game.play("type 65", "click Save");
		assertEquals("Waypoint Manager", game.title());
		// From 0 64 0 to 7 65 10 is the square root of 150, about 12.2, printed as 12m.
		assertEquals(List.of("New Name [manual favorite #FFD166] 7 65 10 (12m)"), game.list());

		game.play("click Edit", "pos 1 2 3", "click Move Here");
		assertEquals(List.of("1", "2", "3"), List.of(game.box("X"), game.box("Y"), game.box("Z")));
		game.play("click Random");
		assertTrue(game.box("Color").matches("#[0-9A-F]{6}") && !game.box("Color").equals("#FFD166"));
		game.play("click Cancel");
		// Move Here stores the new position at once, so it survives Cancel, while the Random
		// colour does not.
		assertEquals(List.of("Waypoint Manager", "New Name [manual favorite #FFD166] 1 2 3 (0m)"), List.of(game.title(), game.list().get(0)));
	}
}
