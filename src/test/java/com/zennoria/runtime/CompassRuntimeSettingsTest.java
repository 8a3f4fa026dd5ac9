/*
 * Checks that CompassRuntimeSettings.validate pulls out-of-range fields back into range, including
 * the distances that depend on the clamped visible distance.
 */
package com.zennoria.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class CompassRuntimeSettingsTest {
	@Test
	void validateClampsEachRange() {
		CompassRuntimeSettings settings = new CompassRuntimeSettings();
		settings.hudY = -5;
		settings.barWidth = 5000;
		settings.barHeight = 1;
		settings.degreesVisible = 400;
		settings.maxVisibleMarkers = -3;
		settings.markerLabelRevealDegrees = 0;
		settings.markerStackRows = 9;
		settings.hudOpacity = 255;
		settings.compassSway = 500;
		settings.validate();
		// Each input lands on the asserted value in the same position; for example, hudY -5
		// becomes 0, barWidth 5000 becomes 900 and hudOpacity 255 becomes 90.
		assertEquals(List.of(0, 900, 10, 180, 0, 4, 4, 90, 140), List.of(settings.hudY, settings.barWidth, settings.barHeight,
				settings.degreesVisible, settings.maxVisibleMarkers, settings.markerLabelRevealDegrees, settings.markerStackRows,
				settings.hudOpacity, settings.compassSway));
	}

	@Test
	void fadeAndLabelDistancesStayWithinTheClampedVisibleDistance() {
		CompassRuntimeSettings settings = new CompassRuntimeSettings();
		settings.visibleDistanceBlocks = 500;
		settings.markerLabelDistanceBlocks = 2000;
		settings.validate();
		assertEquals(List.of(500, 500, 500), List.of(settings.visibleDistanceBlocks, settings.fadeStartDistanceBlocks, settings.markerLabelDistanceBlocks));

		settings.visibleDistanceBlocks = 10;
		settings.validate();
		// Visible distance 10 is raised to 32, and the fade start and label distances, both 500
		// after the previous run, drop to 32 as well, so they are capped against the clamped value
		// rather than the raw 10.
		assertEquals(List.of(32, 32, 32), List.of(settings.visibleDistanceBlocks, settings.fadeStartDistanceBlocks, settings.markerLabelDistanceBlocks));
	}
}
