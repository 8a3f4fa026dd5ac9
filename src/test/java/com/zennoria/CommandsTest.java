package com.zennoria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The /zennoria chat commands, run through the dispatcher the mod registered. Each test plays in
 * a world of its own.
 */
class CommandsTest extends InGame {

	@Test
	void helpListsTheCommandsAndTheWaypointUsage() {
		List<String> help = game.play("/zennoria");
		assertEquals("[chat] Waypoint Compass Bar commands:", help.get(0));
		assertTrue(help.contains("[chat] /zennoria waypoint add <name>"));
		assertEquals(15, help.size());
		assertEquals(List.of("[chat] Waypoint usage: name, quick, add/remove, hide/show, favorite, color/randomcolor, list, clear"),
				game.play("/zennoria waypoint"));
		assertTrue(game.play("/zennoria nothing").get(0).startsWith("[error] Unknown or incomplete command"));
	}

	@Test
	void addSavesAManualWaypointAtThePlayer() {
		assertEquals(List.of("[chat] Added waypoint 'Iron Mine' at your current location."),
				game.play("pos 10.4 70 -20.6", "/zennoria waypoint add Iron Mine"));
		assertEquals(List.of("Iron Mine [manual] 10 70 -21 (0m)"), game.list());
		assertEquals(List.of("[error] Invalid waypoint name."), game.play("/zennoria waypoint add " + "x".repeat(41)));
		assertEquals(List.of("[error] Invalid waypoint name."), game.play("/zennoria waypoint add bel\u0007l"));
		assertEquals(1, game.list().size());
	}

	@Test
	void quickAddTakesTheNextFreeNumber() {
		assertEquals(List.of("[chat] Quick-added waypoint 'Waypoint 1' at your current location."), game.play("/zennoria waypoint quick"));
		game.play("/zennoria waypoint add Waypoint 7");
		assertEquals(List.of("[chat] Quick-added waypoint 'Waypoint 8' at your current location."), game.play("/zennoria waypoint quick"));
		assertEquals(List.of("[error] Not in a world."), game.play("world none", "/zennoria waypoint quick"));
	}

	@Test
	void removeTakesEverySameNameWaypointInThisDimensionOnly() {
		game.play("/zennoria waypoint add Home", "dimension minecraft:the_nether", "/zennoria waypoint add Home");
		assertEquals(List.of("[chat] Removed 1 waypoint(s) named 'HOME' in this dimension."), game.play("/zennoria waypoint remove  HOME "));
		assertEquals(List.of("[error] No waypoint named 'home' found in this dimension."), game.play("/zennoria waypoint remove home"));
		game.play("dimension minecraft:overworld");
		assertEquals(List.of("Home [manual] 0 64 0 (0m)"), game.list());
	}

	@Test
	void hideAndShowSetTheHiddenFlag() {
		game.play("/zennoria waypoint add Cave");
		assertEquals(List.of("[chat] Hid 1 waypoint(s) named 'cave'."), game.play("/zennoria waypoint hide cave"));
		assertEquals(List.of("Cave [manual hidden] 0 64 0 (0m)"), game.list());
		assertEquals(List.of("[chat] Showed 1 waypoint(s) named 'Cave'."), game.play("/zennoria waypoint show Cave"));
		assertEquals(List.of("Cave [manual] 0 64 0 (0m)"), game.list());
		assertEquals(List.of("[error] No waypoint named 'Lake' found in this dimension."), game.play("/zennoria waypoint hide Lake"));
	}

	@Test
	void colorSetsClearsOrRandomisesTheOverride() {
		game.play("/zennoria waypoint add Farm");
		assertEquals(List.of("[chat] Updated color for 1 waypoint(s) named 'Farm'."), game.play("/zennoria waypoint color #80ff80 Farm"));
		assertEquals(List.of("Farm [manual #80FF80] 0 64 0 (0m)"), game.list());
		game.play("/zennoria waypoint color auto Farm");
		assertEquals(List.of("Farm [manual] 0 64 0 (0m)"), game.list());
		assertEquals(List.of("[chat] Randomized color for 1 waypoint(s) named 'Farm'."), game.play("/zennoria waypoint randomcolor Farm"));
		assertTrue(game.list().get(0).matches("Farm \\[manual #[0-9A-F]{6}] 0 64 0 \\(0m\\)"));
		assertEquals(List.of("[error] Invalid color or waypoint."), game.play("/zennoria waypoint color #12345G Farm"));
		assertEquals(List.of("[error] Invalid color or waypoint."), game.play("/zennoria waypoint color #123456 Barn"));
	}

	@Test
	void favoriteFlipsTheFlag() {
		game.play("/zennoria waypoint add Spawn");
		assertEquals(List.of("[chat] Toggled favorite for 1 waypoint(s) named 'Spawn'."), game.play("/zennoria waypoint favorite Spawn"));
		assertEquals(List.of("Spawn [manual favorite] 0 64 0 (0m)"), game.list());
		game.play("/zennoria waypoint favorite Spawn");
		assertEquals(List.of("Spawn [manual] 0 64 0 (0m)"), game.list());
	}

	@Test
	void listPutsDeathsThenFavouritesThenNames() {
		assertEquals(List.of("[chat] No Waypoint Compass Bar waypoints in this dimension."), game.play("/zennoria waypoint list"));
		game.play("pos 30 64 40", "/zennoria waypoint add beta", "/zennoria waypoint add Zed", "/zennoria waypoint add Alpha",
				"/zennoria waypoint favorite Zed", "health 0", "tick", "health 20", "pos 0 64 0");
		assertEquals("[chat] Waypoint Compass Bar waypoints in this dimension (4)", game.play("/zennoria waypoint list").get(0));
		assertEquals(List.of("Death [death] 30 64 40 (50m)", "Zed [manual favorite] 30 64 40 (50m)",
				"Alpha [manual] 30 64 40 (50m)", "beta [manual] 30 64 40 (50m)"), game.list());
	}

	@Test
	void clearRemovesManualWaypointsAndKeepsDeaths() {
		game.play("/zennoria waypoint add One", "/zennoria waypoint add Two", "health 0", "tick", "health 20");
		assertEquals(List.of("[chat] Cleared 2 waypoint(s) in this dimension. Death markers are kept."), game.play("/zennoria waypoint clear"));
		assertEquals(List.of("Death [death] 0 64 0 (0m)"), game.list());
	}

	@Test
	void dyingSavesOneDeathMarkerPerDimension() {
		assertEquals(List.of("[chat] Waypoint Compass Bar saved your death location."), game.play("health 0", "tick", "tick 5"));
		game.play("health 20", "tick 40", "pos 100 64 0", "health 0", "tick", "health 20", "tick 40");
		game.play("dimension minecraft:the_nether", "pos 5 40 5", "health 0", "tick", "health 20", "tick 40");
		assertEquals(List.of("Death [death] 5 40 5 (0m)"), game.list());
		game.play("dimension minecraft:overworld", "pos 100 64 0");
		assertEquals(List.of("Death [death] 100 64 0 (0m)"), game.list());

		game.play("/zennoria death toggle", "health 0");
		assertEquals(List.of(), game.play("tick"));
		game.play("health 20", "tick", "/zennoria death toggle");
		assertEquals(List.of("Death [death] 100 64 0 (0m)"), game.list());
	}

	@Test
	void deathCommandsShowTheLatestMarkerAndSwitchRecording() {
		assertEquals(List.of("[chat] No saved death marker in this dimension yet."), game.play("/zennoria death"));
		game.play("pos 3 60 4", "health 0", "tick", "health 20", "pos 0 60 0");
		assertEquals(List.of("[chat] Latest death marker:", "[chat] Death [death] 3 60 4 (5m)"), game.play("/zennoria death"));
		assertEquals(List.of("[chat] Waypoint Compass Bar death markers are now OFF."), game.play("/zennoria death toggle"));
		assertEquals(List.of("[chat] Waypoint Compass Bar death markers are now ON."), game.play("/zennoria death toggle"));
	}

	@Test
	void hudTogglesByCommandAndByKey() {
		assertEquals(List.of("[chat] Waypoint Compass Bar HUD is now OFF."), game.play("/zennoria toggle"));
		assertEquals(List.of("[chat] Waypoint Compass Bar HUD: ON"), game.play("press V"));
		assertEquals(List.of(), game.play("/zennoria manager", "press V", "press ESCAPE"));
		assertEquals(List.of("[chat] Waypoint Compass Bar HUD is now OFF."), game.play("/zennoria toggle"));
		game.play("/zennoria toggle");
	}
}
