/*
 * Draws a compass strip across the top of the HUD and places waypoint markers on it by their
 * bearing from the player. render sizes the bar, turns the interpolated yaw into a bearing, and
 * passes it through a spring filter. It then paints the frame, degree ticks, center pointer,
 * heading label and markers, in that order, so later fills cover earlier ones. Markers go through
 * filtering, a priority sort, a size cap, horizontal clustering and row packing before they are
 * drawn. The spring's position, velocity and timestamp live in static fields, and each render call
 * advances them using wall-clock time.
 */
package com.zennoria.hud;

import com.mojang.blaze3d.platform.InputConstants;
import com.zennoria.ZennoRiaClient;
import com.zennoria.data.Waypoint;
import com.zennoria.data.WaypointStore;
import com.zennoria.data.WaypointType;
import com.zennoria.data.WaypointValidator;
import com.zennoria.runtime.CompassRuntimeSettings;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import org.lwjgl.glfw.GLFW;

/**
 * Static-only holder; the private constructor blocks instances, and all state is the spring fields
 * below.
 */
public final class CompassHud {
    /**
     * Spacing of tick marks, giving 24 candidate ticks around the circle.
     */
    private static final int DIRECTION_STEP_DEGREES = 15;
    /**
     * Spacing of named directions; directionName only names multiples of this value.
     */
    private static final int LABEL_STEP_DEGREES = 45;
    /**
     * Upper bound on markers kept after sorting, before clustering, whatever the settings ask for.
     */
    private static final int MAX_MARKER_CANDIDATES = 96;

    /**
     * Spring state shared by every render call; hasSmoothBearing false means the next call snaps
     * to the target instead of animating.
     */
    private static boolean hasSmoothBearing;
    private static double smoothBearing;
    private static double bearingVelocity;
    private static long lastSpringNanos;

    private CompassHud() {
    }

    /**
     * Returns without drawing while no player or level exists, settings are absent or disabled, or
     * the GUI is hidden.
     */
    public static void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        Minecraft client = Minecraft.getInstance();
        CompassRuntimeSettings settings = ZennoRiaClient.settings();
        if (client == null || client.player == null || client.level == null || settings == null
                || !settings.enabled || client.options.hideGui) {
            return;
        }

        LocalPlayer player = client.player;
        Font font = client.font;
        int screenWidth = graphics.guiWidth();
        int margin = 10;

        // The bar is at least 300 px or 62% of the screen, but never wider than the screen minus
        // 10 px margins; the upper limit is applied last, so it wins. For example, a 427 px screen
        // gives max 407 and min 300, so a configured 260 becomes 300; a 280 px screen caps it at
        // 260.
        int maxWidth = Math.max(40, screenWidth - margin * 2);
        int minWidth = Math.max(300, (int) Math.round(screenWidth * 0.62));
        int barWidth = Math.min(Math.max(settings.barWidth, minWidth), maxWidth);
        int barHeight = settings.barHeight;
        int barLeft = screenWidth / 2 - barWidth / 2;
        int barRight = barLeft + barWidth;
        int barTop = settings.hudY;
        int barBottom = barTop + barHeight;
        int centerX = screenWidth / 2;
        // The partial-tick yaw keeps the strip moving between game ticks; the smoothed value is
        // what every later draw step uses.
        double playerBearing = playerBearing(player.getYRot(deltaTracker.getGameTimeDeltaPartialTick(true)));
        playerBearing = smoothBearing(playerBearing, settings);

        drawFrame(graphics, settings, barLeft, barRight, centerX, barTop, barBottom);
        drawDirectionTicks(graphics, font, settings, playerBearing, barWidth, centerX, barTop, barBottom);
        drawCenterPointer(graphics, centerX, barTop, barBottom);
        drawCurrentDirection(graphics, font, settings, playerBearing, centerX, barTop, barBottom);
        drawMarkers(graphics, font, client, settings, playerBearing, barLeft, barRight, barWidth, centerX, barBottom,
                screenWidth);
    }

    private static void drawFrame(GuiGraphicsExtractor graphics, CompassRuntimeSettings settings, int barLeft,
                                  int barRight, int centerX, int barTop, int barBottom) {
        if (!settings.drawBackground) {
            return;
        }

        // Opacity and glow settings are capped before they become alpha bytes, so the frame never
        // becomes fully opaque.
        int opacity = clamp(settings.hudOpacity, 0, 90);
        int glow = clamp(settings.hudGlow, 0, 80);

        graphics.fill(barLeft, barTop, barRight, barBottom, argb(opacity, 0x070B12));
        // Thin lines along the top and bottom edges, inset from the corners, plus darker 32 px
        // side panels and a center highlight band.
        graphics.fill(barLeft + 26, barTop, barRight - 26, barTop + 1, argb(Math.max(10, glow + 12), 0xEAFBFF));
        graphics.fill(barLeft + 18, barBottom - 1, barRight - 18, barBottom,
                argb(Math.max(10, glow + 4), 0x203C4A));
        graphics.fill(barLeft, barTop, barLeft + 32, barBottom, argb(Math.max(3, opacity / 3), 0x070B12));
        graphics.fill(barRight - 32, barTop, barRight, barBottom, argb(Math.max(3, opacity / 3), 0x070B12));
        graphics.fill(centerX - 34, barTop + 1, centerX + 34, barBottom - 1, argb(Math.max(4, glow / 2), 0x00D9FF));
        graphics.fill(centerX - 1, barTop + 1, centerX + 2, barBottom - 1, argb(Math.max(10, glow + 18), 0xEAFBFF));
    }

    private static void drawDirectionTicks(GuiGraphicsExtractor graphics, Font font, CompassRuntimeSettings settings,
                                           double playerBearing, int barWidth, int centerX, int barTop, int barBottom) {
        // Half the visible arc sets the cutoff for which ticks are drawn; pixelsPerDegree maps an
        // angular offset to screen pixels.
        double visibleHalf = settings.degreesVisible / 2.0;
        double pixelsPerDegree = (double) barWidth / settings.degreesVisible;
        // On a short or narrow bar only the four cardinal points get labels, so intercardinal text
        // does not crowd the strip.
        boolean denseTicks = settings.barHeight <= 14 || barWidth < 320;

        for (int degree = 0; degree < 360; degree += DIRECTION_STEP_DEGREES) {
            // signedAngle gives the shortest turn in (-180, 180]. For example, with bearing 350
            // and degree 0, -350 normalizes to 10, so north sits 10 degrees right of center.
            double offset = signedAngle(degree - playerBearing);
            if (Math.abs(offset) > visibleHalf) {
                continue;
            }

            int x = centerX + (int) Math.round(offset * pixelsPerDegree);
            boolean major = degree % LABEL_STEP_DEGREES == 0;
            boolean cardinal = degree % 90 == 0;
            // Intercardinal labels appear only within the inner 56% of the half-arc, so they fade
            // out before reaching the edges.
            boolean nearCenter = Math.abs(offset) <= visibleHalf * 0.56;
            boolean labeled = cardinal || (!denseTicks && major && nearCenter);
            // Alpha drops toward the bar edges; cardinals start brighter than minor ticks.
            int fadeAlpha = edgeFadeAlpha(offset, visibleHalf, cardinal ? 188 : 96);
            // Cardinal ticks nearly fill the bar height, 45-degree ticks are shorter, and
            // 15-degree ticks are 2 px stubs.
            int tickHeight = cardinal ? Math.max(5, settings.barHeight - 5)
                    : major ? Math.max(3, settings.barHeight - 8) : 2;

            // Labeled directions always get a tick, even when degree ticks are turned off.
            if (settings.showDegreeTicks || labeled) {
                graphics.fill(x, barBottom - tickHeight, x + 1, barBottom - 1,
                        argb(fadeAlpha, cardinal ? 0xDDF7FF : 0x607983));
            }
            if (labeled) {
                String label = directionName(degree);
                int labelColor = argb(fadeAlpha, cardinal ? 0xDFF8FF : 0x8EA7AF);
                // The label is centered vertically for a glyph about 8 px tall, at least 1 px
                // below the top edge.
                int drawY = barTop + Math.max(1, (settings.barHeight - 8) / 2);
                graphics.text(font, label, x - font.width(label) / 2, drawY, labelColor, true);
            }
        }
    }

    private static void drawCenterPointer(GuiGraphicsExtractor graphics, int centerX, int barTop, int barBottom) {
        // A 1 px needle through the bar that reaches 1 px below it, with small caps above and
        // below that narrow step by step.
        graphics.fill(centerX, barTop, centerX + 1, barBottom + 1, 0xA6EAFBFF);
        graphics.fill(centerX - 3, barTop, centerX + 4, barTop + 1, 0x62FFFFFF);
        graphics.fill(centerX - 2, barTop + 1, centerX + 3, barTop + 2, 0x46EAFBFF);
        graphics.fill(centerX - 2, barBottom, centerX + 3, barBottom + 1, 0x529DEBFF);
        graphics.fill(centerX - 1, barBottom + 1, centerX + 2, barBottom + 2, 0x2E9DEBFF);
    }

    private static void drawCurrentDirection(GuiGraphicsExtractor graphics, Font font, CompassRuntimeSettings settings,
                                             double playerBearing, int centerX, int barTop, int barBottom) {
        if (!settings.showCenterDirectionLabel) {
            return;
        }

        // Heading text such as "E 092°" for bearing 92.4; the modulo turns a rounded 360 into
        // "000°" so it matches the "N" from closestDirection.
        String label = closestDirection(playerBearing) + " "
                + String.format(Locale.ROOT, "%03d°", Math.round(playerBearing) % 360L);
        int labelWidth = font.width(label);
        // Centers a text line about 8 px tall in the bar; the backing box runs from one pixel
        // above it to nine below, with a 1 px accent stripe on top.
        int centerY = barTop + Math.max(1, ((barBottom - barTop) - 8) / 2);
        graphics.fill(centerX - labelWidth / 2 - 5, centerY - 1, centerX + labelWidth / 2 + 5, centerY + 9,
                0x76070B12);
        graphics.fill(centerX - labelWidth / 2 - 5, centerY - 1, centerX + labelWidth / 2 + 5, centerY,
                0x449DEBFF);
        graphics.text(font, label, centerX - labelWidth / 2, centerY, 0xEAEAFBFF, true);
    }

    private static void drawMarkers(GuiGraphicsExtractor graphics, Font font, Minecraft client,
                                    CompassRuntimeSettings settings, double playerBearing, int barLeft, int barRight,
                                    int barWidth, int centerX, int barBottom, int screenWidth) {
        // Nothing is drawn when either the marker budget or the row count is zero or negative.
        if (settings.maxVisibleMarkers <= 0 || settings.markerStackRows <= 0) {
            return;
        }

        LocalPlayer player = client.player;
        double visibleHalf = settings.degreesVisible / 2.0;
        double pixelsPerDegree = (double) barWidth / settings.degreesVisible;
        double visibleDistance = Math.max(0.0, settings.visibleDistanceBlocks);
        double visibleDistanceSq = visibleDistance * visibleDistance;

        // The store decides which waypoints apply to the current client; an empty result ends the
        // pass early.
        List<Waypoint> waypoints = ZennoRiaClient.waypointStore().visibleWaypoints(client);
        if (waypoints.isEmpty()) {
            return;
        }

        List<MarkerRender> markers = new ArrayList<>();
        for (Waypoint waypoint : waypoints) {
            // Markers with invalid or non-finite coordinates or distance are skipped, so later
            // angle and alpha math gets finite input.
            if (!WaypointValidator.isValidCoordinate(waypoint.x, waypoint.y, waypoint.z)) {
                continue;
            }
            double distanceSq = waypoint.squaredDistanceTo(player.getX(), player.getY(), player.getZ());
            if (!Double.isFinite(distanceSq)) {
                continue;
            }

            double distance = Math.sqrt(distanceSq);
            // With quietFarMarkers on, a marker counts as far when it is past the visible distance
            // or past the label distance, which is never taken below 96 blocks.
            boolean farMarker = settings.quietFarMarkers
                    && (distanceSq > visibleDistanceSq || distance > Math.max(96.0, settings.markerLabelDistanceBlocks));
            double bearingToWaypoint = bearingTo(player.getX(), player.getZ(), waypoint.x, waypoint.z);
            double offset = signedAngle(bearingToWaypoint - playerBearing);
            boolean onScreen = Math.abs(offset) <= visibleHalf;
            // A marker just outside the visible arc, within edgeMarkerDegrees beyond it, becomes
            // an edge hint pinned to the side where it lies.
            boolean edgeHint = !onScreen && settings.showEdgeMarkers
                    && Math.abs(offset) <= visibleHalf + settings.edgeMarkerDegrees;
            if (!onScreen && !edgeHint) {
                continue;
            }

            // Far markers get an alpha floor so they stay readable, death and favorite markers
            // more so. Favorites get brighter, and edge hints are capped dimmer.
            int alpha = markerAlpha(distance, settings.fadeStartDistanceBlocks, settings.visibleDistanceBlocks);
            if (farMarker) {
                alpha = Math.max(alpha, waypoint.type == WaypointType.DEATH || waypoint.favorite ? 210 : 178);
            }
            if (waypoint.favorite) {
                alpha = Math.min(245, alpha + 28);
            }
            if (edgeHint) {
                alpha = Math.min(alpha, farMarker ? 150 : 92);
            }
            if (alpha <= 25) {
                continue;
            }

            // On-screen markers map linearly from their offset; edge hints sit 7 px inside the bar
            // edge on the side their offset sign points to.
            int markerX = onScreen
                    ? centerX + (int) Math.round(offset * pixelsPerDegree)
                    : offset < 0 ? barLeft + 7 : barRight - 7;
            // Only on-screen markers close to center get a text label, and favorites get a window
            // 5 degrees wider; the rest show a bullet 5 px wide.
            boolean centeredEnoughForLabel = onScreen && !edgeHint
                    && Math.abs(offset) <= (waypoint.favorite
                    ? settings.markerLabelRevealDegrees + 5
                    : settings.markerLabelRevealDegrees);
            boolean showLabel = centeredEnoughForLabel;
            String text = showLabel ? markerText(waypoint, distance, settings) : "•";
            int textWidth = showLabel ? font.width(text) : 5;
            markers.add(new MarkerRender(waypoint, distance, markerX, alpha, edgeHint, showLabel,
                    centeredEnoughForLabel, text, textWidth));
        }

        if (markers.isEmpty()) {
            return;
        }

        // Priority order: death markers first, since false sorts before true, then favorites, then
        // non-edge markers, then the nearest. Truncation below keeps the front of this order.
        markers.sort(Comparator
                .comparing((MarkerRender marker) -> marker.waypoint.type != WaypointType.DEATH)
                .thenComparing(marker -> !marker.waypoint.favorite)
                .thenComparing(marker -> marker.edgeHint)
                .thenComparingDouble(marker -> marker.distance));
        // The candidate cap scales with the budget. For example, 6 markers and 2 rows give 6*2*4 =
        // 48; it is never below 24 or above 96.
        int candidateLimit = Math.min(MAX_MARKER_CANDIDATES,
                Math.max(settings.maxVisibleMarkers * Math.max(2, settings.markerStackRows) * 4, 24));
        if (markers.size() > candidateLimit) {
            markers = new ArrayList<>(markers.subList(0, candidateLimit));
        }

        List<MarkerCluster> clusters = buildClusters(markers);
        // Clustering reorders markers by x, so clusters are sorted again by their nearest member
        // under the same priority rules.
        clusters.sort(Comparator
                .comparing((MarkerCluster cluster) -> cluster.primary().waypoint.type != WaypointType.DEATH)
                .thenComparing(cluster -> !cluster.primary().waypoint.favorite)
                .thenComparing(cluster -> cluster.primary().edgeHint)
                .thenComparingDouble(cluster -> cluster.primary().distance));

        // One list of claimed horizontal spans per stacked row, used to keep labels from
        // overlapping.
        List<List<Range>> occupied = new ArrayList<>();
        for (int row = 0; row < settings.markerStackRows; row++) {
            occupied.add(new ArrayList<>());
        }

        int drawn = 0;
        boolean shiftDown = isShiftDown(client);
        for (MarkerCluster cluster : clusters) {
            // The budget counts drawn clusters, not waypoints, and clusters that find no free row
            // are not counted.
            if (drawn >= settings.maxVisibleMarkers) {
                break;
            }
            MarkerRender representative = cluster.primary();
            // A cluster reserves the width of its collapsed or expanded label, which depends on
            // whether Shift is held right now.
            Range range = cluster.size() > 1
                    ? clusterRenderRange(cluster, font, settings, shiftDown)
                    : markerRange(representative);
            int row = findOpenRow(occupied, range);

            if (row < 0) {
                continue;
            }

            occupied.get(row).add(range);
            // Rows are spaced 9 px on compact bars and 13 px otherwise, starting 3 px below the
            // bar.
            int labelY = barBottom + 3 + row * (settings.barHeight <= 14 ? 9 : 13);
            if (cluster.size() > 1) {
                if (shiftDown) {
                    drawExpandedCluster(graphics, font, cluster, settings, labelY, screenWidth);
                } else {
                    drawCollapsedCluster(graphics, font, cluster, settings, labelY, screenWidth);
                }
            } else {
                drawMarker(graphics, font, representative, labelY, screenWidth);
            }
            drawn++;
        }
    }

    /**
     * Greedy left-to-right grouping: each marker joins the first cluster whose span, widened by 4
     * px, touches its own, and that cluster's span grows to the union. Members are then sorted by
     * distance, so primary() is the nearest waypoint.
     */
    private static List<MarkerCluster> buildClusters(List<MarkerRender> markers) {
        if (markers.isEmpty()) {
            return new ArrayList<>();
        }

        List<MarkerRender> sorted = new ArrayList<>(markers);
        sorted.sort(Comparator.comparingInt(marker -> marker.x));
        List<MarkerCluster> clusters = new ArrayList<>();
        for (MarkerRender marker : sorted) {
            Range range = markerRange(marker);
            MarkerCluster target = null;
            for (MarkerCluster cluster : clusters) {
                if (cluster.range.overlaps(range, 4)) {
                    target = cluster;
                    break;
                }
            }
            if (target == null) {
                List<MarkerRender> members = new ArrayList<>();
                members.add(marker);
                clusters.add(new MarkerCluster(members, range));
            } else {
                target.members.add(marker);
                target.range = target.range.union(range);
            }
        }
        for (MarkerCluster cluster : clusters) {
            cluster.members.sort(Comparator.comparingDouble(marker -> marker.distance));
        }
        return clusters;
    }

    /**
     * A label's span is its text width plus 6 px on each side; a bullet's is its width plus 4 px.
     */
    private static Range markerRange(MarkerRender marker) {
        int padding = marker.showLabel ? 6 : 4;
        return new Range(marker.x - marker.textWidth / 2 - padding, marker.x + marker.textWidth / 2 + padding);
    }

    /**
     * Span for a cluster centered on its primary: with Shift held it is the widest member's stored
     * width; an unlabeled primary uses the "+N" badge plus 12 px for the bead; otherwise it is the
     * full collapsed text. Each side gets 8 px more padding.
     */
    private static Range clusterRenderRange(MarkerCluster cluster, Font font, CompassRuntimeSettings settings,
                                            boolean shiftDown) {
        MarkerRender marker = cluster.primary();
        int labelWidth;
        if (shiftDown) {
            labelWidth = 0;
            for (MarkerRender member : cluster.members) {
                labelWidth = Math.max(labelWidth, member.textWidth);
            }
        } else if (!marker.showLabel) {
            labelWidth = font.width("+" + (cluster.size() - 1)) + 12;
        } else {
            labelWidth = font.width(collapsedClusterText(marker, cluster.size(), settings));
        }
        return new Range(marker.x - labelWidth / 2 - 8, marker.x + labelWidth / 2 + 8);
    }

    private static void drawCollapsedCluster(GuiGraphicsExtractor graphics, Font font, MarkerCluster cluster,
                                             CompassRuntimeSettings settings, int drawY, int screenWidth) {
        // An unlabeled primary draws as a bead with a "+N" count for the hidden members, placed 5
        // px right of it and kept 2 px inside the screen.
        MarkerRender primary = cluster.primary();
        if (!primary.showLabel) {
            drawMarker(graphics, font, primary, drawY, screenWidth);
            String badge = "+" + (cluster.size() - 1);
            graphics.text(font, badge, clamp(primary.x + 5, 2, Math.max(2, screenWidth - font.width(badge) - 2)),
                    drawY + 3, argb(Math.min(185, primary.alpha + 40), WaypointStore.displayColor(primary.waypoint)),
                    true);
            return;
        }

        // A labeled primary is redrawn with " +N" appended and a slightly higher alpha, capped at
        // 245.
        String text = collapsedClusterText(primary, cluster.size(), settings);
        MarkerRender rendered = new MarkerRender(primary.waypoint, primary.distance, primary.x,
                Math.min(245, primary.alpha + 18), primary.edgeHint, true, true, text, font.width(text));
        drawMarker(graphics, font, rendered, drawY, screenWidth);
    }

    /**
     * Lists every member at the primary's x, one per 11 px line, nearest first. Members centered
     * enough get full text, and alpha drops 14 per line but stops at 90 for labels or 150 for
     * bullets.
     */
    private static void drawExpandedCluster(GuiGraphicsExtractor graphics, Font font, MarkerCluster cluster,
                                            CompassRuntimeSettings settings, int baseY, int screenWidth) {
        int row = 0;
        for (MarkerRender marker : cluster.members) {
            boolean showLabel = marker.showLabel || marker.centeredEnoughForLabel;
            String text = showLabel ? markerText(marker.waypoint, marker.distance, settings) : marker.text;
            int textWidth = showLabel ? font.width(text) : marker.textWidth;
            int alpha = Math.max(showLabel ? 90 : 150, marker.alpha - row * 14);
            MarkerRender rendered = new MarkerRender(marker.waypoint, marker.distance, cluster.primary().x, alpha,
                    marker.edgeHint, showLabel, marker.centeredEnoughForLabel, text, textWidth);
            drawMarker(graphics, font, rendered, baseY + row * 11, screenWidth);
            row++;
        }
    }

    /**
     * For example, a three-member cluster turns "◆ Base 42m" into "◆ Base 42m +2".
     */
    private static String collapsedClusterText(MarkerRender marker, int size, CompassRuntimeSettings settings) {
        return markerText(marker.waypoint, marker.distance, settings) + " +" + (size - 1);
    }

    /**
     * Either Shift key counts; a missing client or window reads as not held.
     */
    private static boolean isShiftDown(Minecraft client) {
        return client != null && client.getWindow() != null
                && (InputConstants.isKeyDown(client.getWindow(), GLFW.GLFW_KEY_LEFT_SHIFT)
                || InputConstants.isKeyDown(client.getWindow(), GLFW.GLFW_KEY_RIGHT_SHIFT));
    }

    /**
     * Returns the first row whose claimed spans do not touch the range, counting shared endpoints
     * as overlap, or -1 when every row is blocked.
     */
    private static int findOpenRow(List<List<Range>> occupied, Range range) {
        for (int row = 0; row < occupied.size(); row++) {
            boolean overlaps = false;
            for (Range existing : occupied.get(row)) {
                if (range.overlaps(existing)) {
                    overlaps = true;
                    break;
                }
            }
            if (!overlaps) {
                return row;
            }
        }
        return -1;
    }

    private static void drawMarker(GuiGraphicsExtractor graphics, Font font, MarkerRender marker, int drawY,
                                   int screenWidth) {
        Waypoint waypoint = marker.waypoint;
        int color = argb(marker.alpha, WaypointStore.displayColor(waypoint));

        if (!marker.showLabel) {
            // Death and favorite beads are 4 px with a 2x2 inner highlight; others are 3 px. The
            // bead is clamped 2 px inside the screen, while the small tick above it stays at the
            // true x.
            int bead = waypoint.type == WaypointType.DEATH || waypoint.favorite ? 4 : 3;
            int beadX = clamp(marker.x - bead / 2, 2, Math.max(2, screenWidth - bead - 2));
            int beadY = drawY + 3;
            graphics.fill(marker.x, drawY - 1, marker.x + 1, drawY + 2,
                    argb(Math.min(52, marker.alpha), WaypointStore.displayColor(waypoint)));
            graphics.fill(beadX - 1, beadY - 1, beadX + bead + 1, beadY + bead + 1, argb(Math.min(48, marker.alpha), 0x000000));
            graphics.fill(beadX, beadY, beadX + bead, beadY + bead, color);
            if (bead > 3) {
                graphics.fill(beadX + 1, beadY + 1, beadX + bead - 1, beadY + bead - 1,
                        argb(Math.min(190, marker.alpha + 10), 0xEAFBFF));
            }
            return;
        }

        // Labeled markers draw a short tick at the true x and a 10 px tall pill clamped to the
        // screen. The pill has a colored top stripe, and the text sits 3 px inside the pill on
        // each side.
        int background = argb(Math.min(105, marker.alpha), 0x000000);

        int textX = clamp(marker.x - marker.textWidth / 2, 2, Math.max(2, screenWidth - marker.textWidth - 2));
        int pillLeft = textX - 3;
        int pillRight = textX + marker.textWidth + 3;
        graphics.fill(marker.x, drawY - 2, marker.x + 1, drawY + 2,
                argb(Math.min(145, marker.alpha), WaypointStore.displayColor(waypoint)));
        graphics.fill(pillLeft, drawY + 1, pillRight, drawY + 11, background);
        graphics.fill(pillLeft, drawY + 1, pillRight, drawY + 2,
                argb(Math.min(115, marker.alpha), WaypointStore.displayColor(waypoint)));
        graphics.text(font, marker.text, textX, drawY + 3, color, true);
    }

    private static String markerText(Waypoint waypoint, double distance, CompassRuntimeSettings settings) {
        // Death waypoints always read "Death" whatever the name setting; other names are trimmed
        // and then shortened, or replaced by "WP" when names are hidden.
        String badge = waypoint.type == WaypointType.DEATH ? "X" : waypoint.favorite ? "★" : "◆";
        String name = waypoint.type == WaypointType.DEATH
                ? "Death"
                : settings.showMarkerNames ? truncate(waypoint.name.trim(), settings.markerLabelMaxLength) : "WP";
        String base = badge + " " + name;
        return settings.showDistances ? base + " " + formatDistance(distance) : base;
    }

    /**
     * Values of 1000 or more show one decimal in kilometres, so 1234.5 gives "1.2km". Just below
     * that threshold the rounding still yields metres, so 999.6 gives "1000m".
     */
    private static String formatDistance(double distance) {
        if (distance >= 1000.0) {
            return String.format(Locale.ROOT, "%.1fkm", distance / 1000.0);
        }
        return Math.round(distance) + "m";
    }

    /**
     * Cuts to three less than the limit and adds "...". For example, limit 10 turns "Northern
     * Outpost" into "Norther...". At least one character is kept, so limits of 3 or less can
     * exceed the limit.
     */
    private static String truncate(String value, int maxLength) {
        if (value.length() <= maxLength) {
            return value;
        }
        return value.substring(0, Math.max(1, maxLength - 3)).trim() + "...";
    }

    /**
     * Minecraft yaw 0 faces south (+Z), so adding 180 gives a bearing with north at 0 and east at
     * 90, the same frame bearingTo uses.
     */
    private static double playerBearing(float yaw) {
        return normalizeDegrees(yaw + 180.0);
    }

    /**
     * A damped spring pulls the displayed bearing toward the target. When sway is 0 or less, or on
     * the first call or after a non-finite state, it snaps to the target and resets velocity and
     * time, so the next animated frame does not see a large gap.
     */
    private static double smoothBearing(double target, CompassRuntimeSettings settings) {
        if (settings.compassSway <= 0) {
            smoothBearing = target;
            bearingVelocity = 0.0;
            hasSmoothBearing = true;
            lastSpringNanos = System.nanoTime();
            return smoothBearing;
        }

        long now = System.nanoTime();
        if (!hasSmoothBearing || !Double.isFinite(smoothBearing)) {
            smoothBearing = target;
            bearingVelocity = 0.0;
            lastSpringNanos = now;
            hasSmoothBearing = true;
            return smoothBearing;
        }

        // The frame time is taken from wall-clock time and limited to 1/120 to 1/20 s, so a stall
        // or a very fast frame cannot make the spring overshoot or stall.
        double elapsedSeconds = (now - lastSpringNanos) / 1_000_000_000.0;
        lastSpringNanos = now;
        if (!Double.isFinite(elapsedSeconds) || elapsedSeconds <= 0.0) {
            elapsedSeconds = 1.0 / 60.0;
        }
        elapsedSeconds = Math.max(1.0 / 120.0, Math.min(0.05, elapsedSeconds));

        double delta = signedAngle(target - smoothBearing);
        // Turns of more than 135 degrees in one step snap at once instead of swinging around the
        // circle.
        if (Math.abs(delta) > 135.0) {
            smoothBearing = target;
            bearingVelocity = 0.0;
            return smoothBearing;
        }

        // The sway setting is a percentage limited to 0.35 to 1.4. For example, 100 gives
        // stiffness 80 and damping 11.4; a 10-degree gap at 1/60 s adds 13.33 deg/s, decays to
        // about 11.0 deg/s, and moves the bearing about 0.18 degrees.
        double sway = Math.max(0.35, Math.min(1.4, settings.compassSway / 100.0));
        double stiffness = 54.0 + 26.0 * sway;
        double damping = 13.4 - 2.0 * sway;
        bearingVelocity += delta * stiffness * elapsedSeconds;
        bearingVelocity *= Math.exp(-damping * elapsedSeconds);
        bearingVelocity = Math.max(-720.0, Math.min(720.0, bearingVelocity));
        smoothBearing = normalizeDegrees(smoothBearing + bearingVelocity * elapsedSeconds);

        // Once both the gap and the velocity are tiny, the bearing locks to the target so it does
        // not drift around it forever.
        if (Math.abs(delta) < 0.025 && Math.abs(bearingVelocity) < 0.025) {
            smoothBearing = target;
            bearingVelocity = 0.0;
        }
        return smoothBearing;
    }

    private static double bearingTo(double playerX, double playerZ, double targetX, double targetZ) {
        // atan2(dx, -dz) puts -Z (north) at 0 and +X (east) at 90, matching playerBearing.
        return normalizeDegrees(Math.toDegrees(Math.atan2(targetX - playerX, -(targetZ - playerZ))));
    }

    private static double signedAngle(double degrees) {
        double normalized = normalizeDegrees(degrees);
        return normalized > 180.0 ? normalized - 360.0 : normalized;
    }

    private static double normalizeDegrees(double degrees) {
        // Java's % keeps the sign of the dividend, so negative results are shifted up into [0,
        // 360).
        double result = degrees % 360.0;
        return result < 0.0 ? result + 360.0 : result;
    }

    private static String directionName(int degrees) {
        // Only the eight 45-degree points have names; any other input gives an empty string.
        return switch (normalizeBearingInt(degrees)) {
            case 0 -> "N";
            case 45 -> "NE";
            case 90 -> "E";
            case 135 -> "SE";
            case 180 -> "S";
            case 225 -> "SW";
            case 270 -> "W";
            case 315 -> "NW";
            default -> "";
        };
    }

    private static String closestDirection(double bearing) {
        // Rounds to the nearest 45-degree step. For example, 359 / 45 rounds to 8, which gives
        // 360, normalized to 0 and "N".
        int nearest = (int) Math.round(normalizeDegrees(bearing) / LABEL_STEP_DEGREES) * LABEL_STEP_DEGREES;
        return directionName(nearest);
    }

    private static int normalizeBearingInt(int degrees) {
        int result = degrees % 360;
        return result < 0 ? result + 360 : result;
    }

    /**
     * Alpha falls with distance from center along a 1.55 power curve, losing at most 74%. At the
     * edge, base 188 gives 49, and base 96 gives 25, which is raised to the floor of 28.
     */
    private static int edgeFadeAlpha(double offset, double visibleHalf, int baseAlpha) {
        double normalized = Math.abs(offset) / visibleHalf;
        normalized = Math.max(0.0, Math.min(1.0, normalized));
        double fade = Math.pow(normalized, 1.55) * 0.74;
        return clamp((int) Math.round(baseAlpha * (1.0 - fade)), 28, baseAlpha);
    }

    /**
     * Full alpha inside the fade start; beyond it, alpha falls linearly from 230 with a floor of
     * 150. For example, with start 64 and range 256, a distance of 80 gives 211 and a distance of
     * 160 gives 150.
     */
    private static int markerAlpha(double distance, int fadeStart, int visibleDistance) {
        if (distance <= fadeStart || visibleDistance <= fadeStart) {
            return 255;
        }
        double progress = (distance - fadeStart) / (visibleDistance - fadeStart);
        return Math.max(150, Math.min(230, (int) Math.round(230.0 * (1.0 - progress))));
    }

    private static int argb(int alpha, int rgb) {
        // Alpha is clamped to a byte and any high bits of the color are masked off before the two
        // are combined.
        return (clamp(alpha, 0, 255) << 24) | (rgb & 0x00FFFFFF);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * A group of markers whose label spans touch; range grows as members join, and members are
     * ordered nearest first once clustering ends.
     */
    private static final class MarkerCluster {
        private final List<MarkerRender> members;
        private Range range;

        private MarkerCluster(List<MarkerRender> members, Range range) {
            this.members = members;
            this.range = range;
        }

        private MarkerRender primary() {
            return members.get(0);
        }

        private int size() {
            return members.size();
        }
    }

    /**
     * Horizontal pixel span with inclusive ends; the padded overlap check widens this span on both
     * sides before comparing.
     */
    private record Range(int left, int right) {
        boolean overlaps(Range other) {
            return left <= other.right && right >= other.left;
        }

        boolean overlaps(Range other, int padding) {
            return left - padding <= other.right && right + padding >= other.left;
        }

        Range union(Range other) {
            return new Range(Math.min(left, other.left), Math.max(right, other.right));
        }
    }

    /**
     * Precomputed draw data for one waypoint: x is the screen column, already pinned for edge
     * hints. text and textWidth hold either the full label or the bullet placeholder.
     */
    private record MarkerRender(Waypoint waypoint, double distance, int x, int alpha, boolean edgeHint,
                                boolean showLabel, boolean centeredEnoughForLabel, String text, int textWidth) {
    }
}
