/*
 * Holds the compass HUD's live settings as public mutable fields with defaults, and callers read
 * and write them directly. validate clamps each numeric field into a fixed range, and boolean
 * fields are left unchanged. Two of the bounds depend on visibleDistanceBlocks.
 */
package com.zennoria.runtime;

public final class CompassRuntimeSettings {
    public boolean enabled = true;
    public int hudY = 4;
    public int barWidth = 520;
    public int barHeight = 10;
    public int degreesVisible = 138;
    public int visibleDistanceBlocks = 1600;
    public int fadeStartDistanceBlocks = 900;
    public int maxVisibleMarkers = 5;
    public int markerDedupeRadiusBlocks = 3;
    public boolean showManualWaypoints = true;
    public boolean showDeathWaypoint = true;
    public boolean deathMarkerRecordingEnabled = true;
    public boolean showMarkerNames = true;
    public boolean showDistances = true;
    public boolean drawBackground = true;
    public boolean showDegreeTicks = true;
    public boolean showCenterDirectionLabel = false;
    public boolean showEdgeMarkers = true;
    public int edgeMarkerDegrees = 18;
    public int markerLabelRevealDegrees = 12;
    public int markerLabelMaxLength = 8;
    public int markerStackRows = 1;
    public int markerLabelDistanceBlocks = 900;
    public int hudOpacity = 18;
    public int hudGlow = 20;
    public int compassSway = 100;
    public boolean quietFarMarkers = true;

    /**
     * visibleDistanceBlocks is clamped before the fade and label distances because its clamped
     * value becomes their upper bound. For example, 50000 becomes 30000 first, so a fade start of
     * 40000 then becomes 30000.
     */
    public void validate() {
        hudY = clamp(hudY, 0, 120);
        barWidth = clamp(barWidth, 140, 900);
        barHeight = clamp(barHeight, 10, 30);
        degreesVisible = clamp(degreesVisible, 60, 180);
        visibleDistanceBlocks = clamp(visibleDistanceBlocks, 32, 30_000);
        // Keeps the fade start at or below the visible distance; for example, visible 500 with
        // fade 900 gives fade 500.
        fadeStartDistanceBlocks = clamp(fadeStartDistanceBlocks, 0, visibleDistanceBlocks);
        maxVisibleMarkers = clamp(maxVisibleMarkers, 0, 32);
        markerDedupeRadiusBlocks = clamp(markerDedupeRadiusBlocks, 0, 32);
        edgeMarkerDegrees = clamp(edgeMarkerDegrees, 0, 90);
        markerLabelRevealDegrees = clamp(markerLabelRevealDegrees, 4, 60);
        markerLabelMaxLength = clamp(markerLabelMaxLength, 4, 24);
        markerStackRows = clamp(markerStackRows, 1, 4);
        // Keeps the label distance between 32 and the visible distance; for example, visible 1600
        // with a label distance of 2000 gives 1600.
        markerLabelDistanceBlocks = clamp(markerLabelDistanceBlocks, 32, Math.max(32, visibleDistanceBlocks));
        hudOpacity = clamp(hudOpacity, 0, 90);
        hudGlow = clamp(hudGlow, 0, 80);
        compassSway = clamp(compassSway, 0, 140);
    }

    /**
     * Applies the upper bound first and then the lower bound: clamp(5, 10, 30) returns 10 and
     * clamp(40, 10, 30) returns 30. If min is greater than max, the result is min.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
