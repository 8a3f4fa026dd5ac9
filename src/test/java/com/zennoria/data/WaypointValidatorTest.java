package com.zennoria.data;

import static com.zennoria.data.WaypointValidator.cleanColor;
import static com.zennoria.data.WaypointValidator.cleanName;
import static com.zennoria.data.WaypointValidator.isValidCoordinate;
import static com.zennoria.data.WaypointValidator.isValidDimension;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class WaypointValidatorTest {
	@Test
	void namesAreTrimmedCollapsedAndHeldTo40Characters() {
		assertEquals(Optional.of("Old Mine"), cleanName("  Old \t  Mine "));
		assertEquals(Optional.of("a b"), cleanName("a" + " ".repeat(60) + "b"));
		assertEquals(40, cleanName("x".repeat(40)).orElseThrow().length());
		assertEquals(Optional.empty(), cleanName("x".repeat(41)));
		assertEquals(Optional.empty(), cleanName("   "));
		assertEquals(Optional.empty(), cleanName("a\u0000b"));
		assertEquals(Optional.empty(), cleanName(null));
	}

	@Test
	void dimensionsNeedANamespaceAndLowerCaseCharacters() {
		assertTrue(isValidDimension(" minecraft:the_nether "));
		assertTrue(isValidDimension("mod:deep/dark-1.2"));
		assertTrue(isValidDimension("a:" + "b".repeat(126)));
		assertFalse(isValidDimension("a:" + "b".repeat(127)));
		assertFalse(isValidDimension("overworld"));
		assertFalse(isValidDimension("Minecraft:overworld"));
		assertFalse(isValidDimension("minecraft:over world"));
		assertFalse(isValidDimension(null));
	}

	@Test
	void coloursAreSixHexDigitsWithAnOptionalHash() {
		assertEquals(Optional.of("#A1B2C3"), cleanColor("a1b2c3"));
		assertEquals(Optional.of("#80FF80"), cleanColor(" #80ff80 "));
		assertEquals(Optional.empty(), cleanColor("AUTO"));
		assertEquals(Optional.empty(), cleanColor("default"));
		assertEquals(Optional.empty(), cleanColor("none"));
		assertEquals(Optional.empty(), cleanColor("#12345"));
		assertEquals(Optional.empty(), cleanColor("#12345G"));
		assertEquals(Optional.empty(), cleanColor(null));
	}

	@Test
	void coordinatesStayInsideTheWorld() {
		assertTrue(isValidCoordinate(30_000_000, 4096, -30_000_000));
		assertFalse(isValidCoordinate(30_000_000.5, 0, 0));
		assertFalse(isValidCoordinate(0, 0, -30_000_001));
		assertFalse(isValidCoordinate(0, -4096.5, 0));
		assertFalse(isValidCoordinate(Double.NaN, 0, 0));
		assertFalse(isValidCoordinate(0, Double.POSITIVE_INFINITY, 0));
	}

	@Test
	void sanitizeRepairsWhatItCanAndRejectsTheRest() {
		Waypoint source = new Waypoint();
		source.id = "not-a-uuid";
		source.name = " Home ";
		source.type = WaypointType.MANUAL;
		source.dimension = " minecraft:overworld ";
		source.color = "purple";
		source.updatedAt = -1;
		Waypoint clean = WaypointValidator.sanitize(source).orElseThrow();
		assertEquals(UUID.fromString(clean.id).toString(), clean.id);
		assertNotEquals(source.id, clean.id);
		assertEquals(Waypoint.normalizeName("home"), clean.normalizedName());
		assertEquals("Home|minecraft:overworld|null", clean.name + "|" + clean.dimension + "|" + clean.color);
		assertTrue(clean.createdAt > 0 && clean.updatedAt == clean.createdAt);

		source.createdAt = 5;
		source.id = UUID.randomUUID().toString();
		assertEquals(source.id + " 5 5", WaypointValidator.sanitize(source).map(w -> w.id + " " + w.createdAt + " " + w.updatedAt).orElseThrow());
		source.z = Double.NaN;
		assertEquals(Optional.empty(), WaypointValidator.sanitize(source));
		source.z = 0;
		source.type = null;
		assertEquals(Optional.empty(), WaypointValidator.sanitize(source));
		assertEquals(Optional.empty(), WaypointValidator.sanitize(null));
	}
}
