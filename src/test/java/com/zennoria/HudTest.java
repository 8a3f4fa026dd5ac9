package com.zennoria;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/**
 * The compass HUD as the game draws it at 854x480. The player stands at 0 64 0 facing south
 * (bearing 180), so the bar's centre is at x 427, it spans 529 px for 138 degrees, and the marker
 * row starts at y 17.
 */
class HudTest extends InGame {
	private static final int BACKDROP = 0xFF35506B;
	private static final int RED = 0xFF0000;
	private static final int GREEN = 0x00FF00;

	/**
	 * Adds a named, coloured waypoint at a bearing and distance from 0 64 0, then steps back.
	 */
	private static void waypoint(String name, String color, double bearing, double distance) {
		double radians = Math.toRadians(bearing);
		game.play("pos " + Math.sin(radians) * distance + " 64 " + -Math.cos(radians) * distance,
				"/zennoria waypoint add " + name, "/zennoria waypoint color " + color + " " + name, "pos 0 64 0");
	}

	private static boolean blank(BufferedImage image) {
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				if (image.getRGB(x, y) != BACKDROP) {
					return false;
				}
			}
		}
		return true;
	}

	@Test
	void drawsTheBarAndEachWaypointWhereItLies() {
		waypoint("Ahead", "#FF0000", 180, 100);
		waypoint("Side", "#00FF00", 220, 100);
		BufferedImage frame = game.frame();
		assertNotEquals(BACKDROP, frame.getRGB(200, 8));
		// Straight ahead: a label at the centre. 40 degrees right: a bead at 427 + 40 * 529 / 138.
		assertTrue(Game.hasColor(frame, RED, 390, 17, 465, 32));
		assertTrue(Game.hasColor(frame, GREEN, 576, 17, 586, 26));
		assertFalse(Game.hasColor(frame, GREEN, 390, 17, 465, 32));
		assertFalse(Game.hasColor(frame, RED, 500, 0, 854, 480));
	}

	@Test
	void hiddenWaypointsHudOffAndHiddenGuiDrawNothing() {
		waypoint("Ahead", "#FF0000", 180, 100);
		game.play("/zennoria waypoint hide Ahead");
		assertFalse(Game.hasColor(game.frame(), RED, 0, 0, 854, 480));
		game.play("/zennoria waypoint show Ahead", "/zennoria toggle");
		assertTrue(blank(game.frame()));
		game.play("/zennoria toggle", "press F1");
		assertTrue(blank(game.frame()));
		game.play("press F1");
		assertTrue(Game.hasColor(game.frame(), RED, 390, 17, 465, 32));
		game.play("world none");
		assertTrue(blank(game.frame()));
	}

	@Test
	void shiftExpandsAClusterOfNearbyMarkers() {
		waypoint("Near", "#FF0000", 140, 60);
		waypoint("Far", "#00FF00", 140, 120);
		BufferedImage collapsed = game.frame();
		assertTrue(Game.hasColor(collapsed, RED, 260, 17, 290, 30));
		assertFalse(Game.hasColor(collapsed, GREEN, 0, 0, 854, 480));
		game.play("hold LEFT_SHIFT");
		assertTrue(Game.hasColor(game.frame(), GREEN, 260, 28, 290, 40));
		game.play("release LEFT_SHIFT");
	}
}
