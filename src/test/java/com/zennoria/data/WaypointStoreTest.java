/*
 * Calls WaypointStore directly against a Minecraft whose printed lines are dropped, inside an
 * integrated-server world named Store, with validated default settings and a fresh directory per
 * test. Every store call reads the player and level from the Minecraft passed in. The tests
 * therefore move the player with setPos and replace the level to change dimension.
 */
package com.zennoria.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zennoria.runtime.CompassRuntimeSettings;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WaypointStoreTest {
	@TempDir
	Path dir;
	Minecraft minecraft;
	WaypointStore store;

	@BeforeEach
	void enterWorld() {
		minecraft = new Minecraft(line -> {
		});
		minecraft.enterWorld(null, new IntegratedServer("Store"));
		CompassRuntimeSettings settings = new CompassRuntimeSettings();
		settings.validate();
		store = new WaypointStore(dir, settings);
	}

	private List<String> names() {
		// Rows read type, name and rounded x, in listCurrentDimension's order.
		return store.listCurrentDimension(minecraft).stream().map(w -> w.type + " " + w.name + " " + Math.round(w.x)).toList();
	}

	@Test
	void sameNameReplacesAndDeathsDropSameNameMarkersWithinTheRadius() {
		store.addManualWaypoint(minecraft, "Home");
		minecraft.player.setPos(500, 64, 0);
		// " HOME " matches "Home" after trimming and ignoring case, so it replaces it, keeping the
		// new text and x 500.
		store.addManualWaypoint(minecraft, " HOME ");
		assertEquals(List.of("MANUAL HOME 500"), names());

		minecraft.player.setPos(0, 64, 0);
		store.addManualWaypoint(minecraft, "Death");
		minecraft.player.setPos(3, 64, 0);
		// The death at x 3 drops the manual "Death" three blocks away and lists before manual
		// waypoints.
		store.recordDeath(minecraft);
		assertEquals(List.of("DEATH Death 3", "MANUAL HOME 500"), names());

		minecraft.player.setPos(10, 64, 0);
		store.addManualWaypoint(minecraft, "death");
		minecraft.player.setPos(6, 64, 0);
		// The second death replaces the first, while manual "death" four blocks away survives.
		store.recordDeath(minecraft);
		assertEquals(List.of("DEATH Death 6", "MANUAL death 10", "MANUAL HOME 500"), names());
	}

	@Test
	void quickNamesFollowTheHighestManualNumberInThisDimension() {
		assertEquals("Waypoint 1", store.suggestManualWaypointName(minecraft));
		store.addManualWaypoint(minecraft, "waypoint");
		// A bare "waypoint" counts as number 1.
		assertEquals("Waypoint 2", store.suggestManualWaypointName(minecraft));
		store.addManualWaypoint(minecraft, "Waypoint 4");
		store.addManualWaypoint(minecraft, "Waypoint x");
		// "Waypoint x" has no number, so 4 is the highest and 5 comes next.
		assertEquals("Waypoint 5", store.quickAddWaypoint(minecraft).orElseThrow().name);
		minecraft.level = new ClientLevel(new ResourceKey(Identifier.parse("minecraft:the_end")));
		assertEquals("Waypoint 1", store.suggestManualWaypointName(minecraft));
		minecraft.enterWorld(null, null);
		// With no world the suggestion has no number.
		assertEquals("Waypoint", store.suggestManualWaypointName(minecraft));
	}

	@Test
	void colourCycleRunsThroughThePaletteThenAutomatic() {
		store.addManualWaypoint(minecraft, "Tower");
		Waypoint tower = store.listCurrentDimension(minecraft).get(0);
		List<String> colours = new ArrayList<>();
		for (int i = 0; i < 8; i++) {
			// Reading tower.color after each step shows the store changes the object it listed:
			// six palette colours, null for automatic, then the first again.
			store.cycleColorByIdInCurrentDimension(minecraft, tower.id);
			colours.add(tower.color);
		}
		assertEquals(Arrays.asList("#74D7FF", "#80FF80", "#FFD166", "#B388FF", "#FF8CC6", "#FFFFFF", null, "#74D7FF"), colours);
		assertEquals(0x74D7FF, WaypointStore.displayColor(tower));
		store.setColorByIdInCurrentDimension(minecraft, tower.id, "#123456");
		// A colour outside the palette restarts the cycle at its first entry.
		store.cycleColorByIdInCurrentDimension(minecraft, tower.id);
		assertEquals("#74D7FF", tower.color);

		store.recordDeath(minecraft);
		assertEquals(0xFF6464, WaypointStore.displayColor(store.latestDeathInCurrentDimension(minecraft).orElseThrow()));
	}

	@Test
	void addingAtCoordinatesTakesTheAutoWordsButNoOtherBadColour() {
		// "purple" is neither hex nor an automatic word, and "Overworld" lacks a namespace.
		assertFalse(store.addManualWaypointAt(minecraft, "Purple", "minecraft:overworld", 1, 2, 3, "purple"));
		assertFalse(store.addManualWaypointAt(minecraft, "Nowhere", "Overworld", 1, 2, 3, "auto"));
		assertTrue(store.addManualWaypointAt(minecraft, "Plain", "minecraft:overworld", 1, 2, 3, " Default "));
		assertTrue(store.addManualWaypointAt(minecraft, "Red", "minecraft:overworld", 1, 2, 3, " #ff0000 "));
		// " Default " is trimmed and matched without case, clearing the colour to null; hex is
		// stored upper-cased.
		assertEquals(Arrays.asList(null, "#FF0000"), store.listCurrentDimension(minecraft).stream().map(w -> w.color).toList());
	}
}
