/*
 * Keeps waypoints for the world the client is in, one pretty-printed JSON file per world context
 * under worldsDirectory, and offers add, remove, rename, hide, favorite, move and recolor
 * operations on them. Every public operation that touches the list first calls ensureLoaded, which
 * swaps currentContext and currentFile when WorldContext.from reports a different world, so the
 * list in memory belongs to the last context seen. Entries pass through WaypointValidator.sanitize
 * on load and on insert. Most edits are limited to the player's current dimension by comparing
 * dimension ids. Operations that report a change rewrite the whole file at once through
 * saveCurrentFile, and a first load, even one triggered by a query, also writes the sanitized file
 * back.
 */
package com.zennoria.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.zennoria.ZennoRiaClient;
import com.zennoria.runtime.CompassRuntimeSettings;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Holds one world's list at a time. Callers pass the Minecraft client into each method so the
 * store can detect a world switch and read the player and dimension.
 */
public final class WaypointStore {
    /**
     * Shared by load and save; pretty printing keeps the per-world JSON readable by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path worldsDirectory;
    private final CompassRuntimeSettings settings;
    /**
     * Null until the first successful ensureLoaded; while null, currentFilePath returns null and
     * saveCurrentFile writes nothing.
     */
    private WorldContext currentContext;
    /**
     * Starts as an empty file so the list is never null; ensureLoaded replaces it whenever the
     * context changes.
     */
    private WaypointFile currentFile = new WaypointFile();

    public WaypointStore(Path worldsDirectory, CompassRuntimeSettings settings) {
        this.worldsDirectory = worldsDirectory;
        this.settings = settings;
    }

    public CompassRuntimeSettings settings() {
        return settings;
    }

    /**
     * Builds the waypoint from the player's position in the current dimension. Returns false when
     * the name is rejected, no world context exists, or the player or level is missing. An
     * existing manual waypoint with the same normalized name in that dimension is replaced.
     */
    public boolean addManualWaypoint(Minecraft client, String requestedName) {
        Optional<String> cleanName = WaypointValidator.cleanName(requestedName);
        if (cleanName.isEmpty() || !ensureLoaded(client)) return false;
        Waypoint waypoint = fromCurrentPlayer(client, cleanName.get(), WaypointType.MANUAL);
        if (waypoint == null) return false;
        upsertValidated(waypoint);
        saveCurrentFile();
        return true;
    }

    /**
     * Passes a null color, which the seven-argument overload treats as blank and stores as
     * automatic.
     */
    public boolean addManualWaypointAt(Minecraft client, String requestedName, String dimension, double x, double y, double z) {
        return addManualWaypointAt(client, requestedName, dimension, x, y, z, null);
    }

    /**
     * Places a manual waypoint at given coordinates in a named dimension, which need not be the
     * player's. A color is kept when cleanColor accepts it; otherwise the call succeeds only if
     * the trimmed text is blank or auto, default or none (case ignored), and the waypoint keeps a
     * null color. For example null gives trimmed '' and a null color, while any other text that
     * cleanColor rejects returns false.
     */
    public boolean addManualWaypointAt(
            Minecraft client,
            String requestedName,
            String dimension,
            double x,
            double y,
            double z,
            String requestedColor
    ) {
        Optional<String> cleanName = WaypointValidator.cleanName(requestedName);
        if (cleanName.isEmpty() || !ensureLoaded(client)) return false;
        if (!WaypointValidator.isValidDimension(dimension)) return false;

        Optional<String> cleanColor = WaypointValidator.cleanColor(requestedColor);
        String trimmedColor = requestedColor == null ? "" : requestedColor.trim();
        boolean useDefaultColor = trimmedColor.isEmpty()
                || trimmedColor.equalsIgnoreCase("auto")
                || trimmedColor.equalsIgnoreCase("default")
                || trimmedColor.equalsIgnoreCase("none");
        if (cleanColor.isEmpty() && !useDefaultColor) {
            return false;
        }

        // The dimension is trimmed here, after isValidDimension checked the untrimmed text, so the
        // stored id has no surrounding spaces.
        Waypoint waypoint = new Waypoint(cleanName.get(), WaypointType.MANUAL, dimension.trim(), x, y, z);
        waypoint.color = cleanColor.orElse(null);
        // Checked before insertion so that a rejected waypoint returns false; upsertValidated
        // itself only logs and skips an invalid entry.
        if (WaypointValidator.sanitize(waypoint).isEmpty()) {
            return false;
        }

        upsertValidated(waypoint);
        saveCurrentFile();
        return true;
    }

    /**
     * Names the new waypoint one past the highest numbered waypoint in this dimension and returns
     * the waypoint built from the player's position, or empty when no world, player or level is
     * available.
     */
    public Optional<Waypoint> quickAddWaypoint(Minecraft client) {
        if (!ensureLoaded(client)) return Optional.empty();
        Waypoint waypoint = fromCurrentPlayer(client, nextQuickWaypointName(client), WaypointType.MANUAL);
        if (waypoint == null) return Optional.empty();
        upsertValidated(waypoint);
        saveCurrentFile();
        return Optional.of(waypoint);
    }

    /**
     * Gives the same name quickAddWaypoint would use, so a naming prompt can prefill it; falls
     * back to Waypoint when no world is loaded.
     */
    public String suggestManualWaypointName(Minecraft client) {
        if (!ensureLoaded(client)) return "Waypoint";
        return nextQuickWaypointName(client);
    }

    /**
     * Every DEATH entry in the player's dimension is removed before the new one named Death is
     * inserted, so each call leaves one death marker there. Death markers in other dimensions
     * stay.
     */
    public boolean recordDeath(Minecraft client) {
        if (!ensureLoaded(client)) return false;
        Waypoint waypoint = fromCurrentPlayer(client, "Death", WaypointType.DEATH);
        if (waypoint == null) return false;
        currentFile.waypoints.removeIf(item -> item.type == WaypointType.DEATH && sameDimension(item, waypoint));
        upsertValidated(waypoint);
        saveCurrentFile();
        return true;
    }

    /**
     * Removes every waypoint of any type in the player's dimension whose normalized name matches,
     * and returns how many went; the file is rewritten only when that count is above zero.
     */
    public int removeByNameInCurrentDimension(Minecraft client, String requestedName) {
        Optional<String> cleanName = WaypointValidator.cleanName(requestedName);
        if (cleanName.isEmpty() || !ensureLoaded(client)) return 0;
        String dimension = currentDimension(client);
        String key = Waypoint.normalizeName(cleanName.get());
        int before = currentFile.waypoints.size();
        currentFile.waypoints.removeIf(item -> sameDimension(item, dimension) && item.normalizedName().equals(key));
        int removed = before - currentFile.waypoints.size();
        if (removed > 0) saveCurrentFile();
        return removed;
    }

    /**
     * The id match is exact and limited to the player's dimension, so an id stored in another
     * dimension returns false.
     */
    public boolean removeByIdInCurrentDimension(Minecraft client, String id) {
        if (id == null || id.isBlank() || !ensureLoaded(client)) return false;
        String dimension = currentDimension(client);
        int before = currentFile.waypoints.size();
        currentFile.waypoints.removeIf(item -> sameDimension(item, dimension) && id.equals(item.id));
        boolean removed = currentFile.waypoints.size() != before;
        if (removed) saveCurrentFile();
        return removed;
    }

    /**
     * All matching waypoints receive one timestamp taken before the loop, and each is set to the
     * given state rather than flipped.
     */
    public int setHiddenByNameInCurrentDimension(Minecraft client, String requestedName, boolean hidden) {
        Optional<String> cleanName = WaypointValidator.cleanName(requestedName);
        if (cleanName.isEmpty() || !ensureLoaded(client)) return 0;
        String dimension = currentDimension(client);
        String key = Waypoint.normalizeName(cleanName.get());
        int changed = 0;
        long now = System.currentTimeMillis();
        for (Waypoint waypoint : currentFile.waypoints) {
            if (sameDimension(waypoint, dimension) && waypoint.normalizedName().equals(key)) {
                waypoint.hidden = hidden;
                waypoint.updatedAt = now;
                changed++;
            }
        }
        if (changed > 0) saveCurrentFile();
        return changed;
    }

    /**
     * Only the first entry with this id in the player's dimension is flipped and saved.
     */
    public boolean toggleHiddenByIdInCurrentDimension(Minecraft client, String id) {
        if (id == null || id.isBlank() || !ensureLoaded(client)) return false;
        String dimension = currentDimension(client);
        for (Waypoint waypoint : currentFile.waypoints) {
            if (sameDimension(waypoint, dimension) && id.equals(waypoint.id)) {
                waypoint.hidden = !waypoint.hidden;
                waypoint.updatedAt = System.currentTimeMillis();
                saveCurrentFile();
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the live entry from the list, not a copy, so changes the caller makes to it are seen
     * by the store but reach disk only when some later operation writes the file.
     */
    public Optional<Waypoint> findByIdInCurrentDimension(Minecraft client, String id) {
        if (id == null || id.isBlank() || !ensureLoaded(client)) return Optional.empty();
        String dimension = currentDimension(client);
        for (Waypoint waypoint : currentFile.waypoints) {
            if (sameDimension(waypoint, dimension) && id.equals(waypoint.id)) {
                return Optional.of(waypoint);
            }
        }
        return Optional.empty();
    }

    /**
     * Changes only the name and updatedAt of the first id match; other waypoints with the same
     * name are left as they are.
     */
    public boolean renameByIdInCurrentDimension(Minecraft client, String id, String requestedName) {
        Optional<String> cleanName = WaypointValidator.cleanName(requestedName);
        if (id == null || id.isBlank() || cleanName.isEmpty() || !ensureLoaded(client)) return false;
        String dimension = currentDimension(client);
        for (Waypoint waypoint : currentFile.waypoints) {
            if (sameDimension(waypoint, dimension) && id.equals(waypoint.id)) {
                waypoint.name = cleanName.get();
                waypoint.updatedAt = System.currentTimeMillis();
                saveCurrentFile();
                return true;
            }
        }
        return false;
    }

    public boolean toggleFavoriteByIdInCurrentDimension(Minecraft client, String id) {
        if (id == null || id.isBlank() || !ensureLoaded(client)) return false;
        String dimension = currentDimension(client);
        for (Waypoint waypoint : currentFile.waypoints) {
            if (sameDimension(waypoint, dimension) && id.equals(waypoint.id)) {
                waypoint.favorite = !waypoint.favorite;
                waypoint.updatedAt = System.currentTimeMillis();
                saveCurrentFile();
                return true;
            }
        }
        return false;
    }

    /**
     * Each matching waypoint flips on its own, so a mix of favorite and plain entries with one
     * name swaps states rather than all becoming favorite.
     */
    public int toggleFavoriteByNameInCurrentDimension(Minecraft client, String requestedName) {
        Optional<String> cleanName = WaypointValidator.cleanName(requestedName);
        if (cleanName.isEmpty() || !ensureLoaded(client)) return 0;
        String dimension = currentDimension(client);
        String key = Waypoint.normalizeName(cleanName.get());
        int changed = 0;
        long now = System.currentTimeMillis();
        for (Waypoint waypoint : currentFile.waypoints) {
            if (sameDimension(waypoint, dimension) && waypoint.normalizedName().equals(key)) {
                waypoint.favorite = !waypoint.favorite;
                waypoint.updatedAt = now;
                changed++;
            }
        }
        if (changed > 0) saveCurrentFile();
        return changed;
    }

    /**
     * The player and level checks here guard the position read, which the delegate does not
     * perform itself.
     */
    public boolean moveByIdToCurrentLocation(Minecraft client, String id) {
        if (id == null || id.isBlank() || !ensureLoaded(client) || client.player == null || client.level == null) return false;
        Vec3 pos = client.player.position();
        return moveByIdToCoordinatesInCurrentDimension(client, id, pos.x, pos.y, pos.z);
    }

    /**
     * Moves only within the current dimension, since the match requires it. The entry is updated
     * in place, then sanitized, and only the sanitized x, y and z are copied back, so any
     * adjustment sanitize makes to the coordinates is kept while the entry stays the same object.
     * When sanitize rejects the result the method returns false without writing the file.
     */
    public boolean moveByIdToCoordinatesInCurrentDimension(Minecraft client, String id, double x, double y, double z) {
        if (id == null || id.isBlank() || !ensureLoaded(client) || !WaypointValidator.isValidCoordinate(x, y, z)) return false;
        String dimension = currentDimension(client);
        for (Waypoint waypoint : currentFile.waypoints) {
            if (sameDimension(waypoint, dimension) && id.equals(waypoint.id)) {
                waypoint.dimension = dimension;
                waypoint.x = x;
                waypoint.y = y;
                waypoint.z = z;
                waypoint.updatedAt = System.currentTimeMillis();
                Optional<Waypoint> sanitized = WaypointValidator.sanitize(waypoint);
                if (sanitized.isEmpty()) return false;
                waypoint.x = sanitized.get().x;
                waypoint.y = sanitized.get().y;
                waypoint.z = sanitized.get().z;
                saveCurrentFile();
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts a color cleanColor approves, or auto, default or none to clear the override to null.
     * Here the reset words are compared without trimming, and blank text is not among them.
     */
    public int setColorByNameInCurrentDimension(Minecraft client, String requestedName, String requestedColor) {
        Optional<String> cleanName = WaypointValidator.cleanName(requestedName);
        if (cleanName.isEmpty() || !ensureLoaded(client)) return 0;
        Optional<String> cleanColor = WaypointValidator.cleanColor(requestedColor);
        boolean clearsOverride = requestedColor != null
                && (requestedColor.equalsIgnoreCase("auto")
                || requestedColor.equalsIgnoreCase("default")
                || requestedColor.equalsIgnoreCase("none"));
        if (cleanColor.isEmpty() && !clearsOverride) return 0;

        String dimension = currentDimension(client);
        String key = Waypoint.normalizeName(cleanName.get());
        int changed = 0;
        long now = System.currentTimeMillis();
        for (Waypoint waypoint : currentFile.waypoints) {
            if (sameDimension(waypoint, dimension) && waypoint.normalizedName().equals(key)) {
                waypoint.color = cleanColor.orElse(null);
                waypoint.updatedAt = now;
                changed++;
            }
        }
        if (changed > 0) saveCurrentFile();
        return changed;
    }

    /**
     * Steps the first id match to the next palette entry chosen by nextColor and saves.
     */
    public boolean cycleColorByIdInCurrentDimension(Minecraft client, String id) {
        if (id == null || id.isBlank() || !ensureLoaded(client)) return false;
        String dimension = currentDimension(client);
        for (Waypoint waypoint : currentFile.waypoints) {
            if (sameDimension(waypoint, dimension) && id.equals(waypoint.id)) {
                waypoint.color = nextColor(waypoint.color);
                waypoint.updatedAt = System.currentTimeMillis();
                saveCurrentFile();
                return true;
            }
        }
        return false;
    }

    /**
     * A null color is refused outright, while blank text or a reset word, both compared after
     * trimming, clears the override to null.
     */
    public boolean setColorByIdInCurrentDimension(Minecraft client, String id, String requestedColor) {
        if (id == null || id.isBlank() || requestedColor == null || !ensureLoaded(client)) return false;
        Optional<String> cleanColor = WaypointValidator.cleanColor(requestedColor);
        boolean clearsOverride = requestedColor.trim().isEmpty()
                || requestedColor.trim().equalsIgnoreCase("auto")
                || requestedColor.trim().equalsIgnoreCase("default")
                || requestedColor.trim().equalsIgnoreCase("none");
        if (cleanColor.isEmpty() && !clearsOverride) return false;

        String dimension = currentDimension(client);
        for (Waypoint waypoint : currentFile.waypoints) {
            if (sameDimension(waypoint, dimension) && id.equals(waypoint.id)) {
                waypoint.color = cleanColor.orElse(null);
                waypoint.updatedAt = System.currentTimeMillis();
                saveCurrentFile();
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the color that was stored so the caller can report it; empty means no waypoint
     * matched.
     */
    public Optional<String> randomColorByIdInCurrentDimension(Minecraft client, String id) {
        if (id == null || id.isBlank() || !ensureLoaded(client)) return Optional.empty();
        String dimension = currentDimension(client);
        for (Waypoint waypoint : currentFile.waypoints) {
            if (sameDimension(waypoint, dimension) && id.equals(waypoint.id)) {
                String next = randomColor(waypoint.color);
                waypoint.color = next;
                waypoint.updatedAt = System.currentTimeMillis();
                saveCurrentFile();
                return Optional.of(next);
            }
        }
        return Optional.empty();
    }

    /**
     * Each match draws its own random color, so waypoints sharing a name can end up with different
     * colors.
     */
    public int randomColorByNameInCurrentDimension(Minecraft client, String requestedName) {
        Optional<String> cleanName = WaypointValidator.cleanName(requestedName);
        if (cleanName.isEmpty() || !ensureLoaded(client)) return 0;
        String dimension = currentDimension(client);
        String key = Waypoint.normalizeName(cleanName.get());
        int changed = 0;
        long now = System.currentTimeMillis();
        for (Waypoint waypoint : currentFile.waypoints) {
            if (sameDimension(waypoint, dimension) && waypoint.normalizedName().equals(key)) {
                waypoint.color = randomColor(waypoint.color);
                waypoint.updatedAt = now;
                changed++;
            }
        }
        if (changed > 0) saveCurrentFile();
        return changed;
    }

    /**
     * Removes every type, death markers included, but only in the player's dimension.
     */
    public int clearAllWaypointsInCurrentDimension(Minecraft client) {
        if (!ensureLoaded(client)) return 0;
        String dimension = currentDimension(client);
        int before = currentFile.waypoints.size();
        currentFile.waypoints.removeIf(item -> sameDimension(item, dimension));
        int removed = before - currentFile.waypoints.size();
        if (removed > 0) saveCurrentFile();
        return removed;
    }

    public int clearManualWaypointsInCurrentDimension(Minecraft client) {
        return clearWaypointsByTypeInCurrentDimension(client, WaypointType.MANUAL);
    }

    public int clearDeathWaypointsInCurrentDimension(Minecraft client) {
        return clearWaypointsByTypeInCurrentDimension(client, WaypointType.DEATH);
    }

    /**
     * Shared by the manual and death clear commands; writes only when something was removed.
     */
    private int clearWaypointsByTypeInCurrentDimension(Minecraft client, WaypointType type) {
        if (!ensureLoaded(client)) return 0;
        String dimension = currentDimension(client);
        int before = currentFile.waypoints.size();
        currentFile.waypoints.removeIf(item -> item.type == type && sameDimension(item, dimension));
        int removed = before - currentFile.waypoints.size();
        if (removed > 0) saveCurrentFile();
        return removed;
    }

    /**
     * Returns an unmodifiable list sorted death markers first, then favorites, then by lowercased
     * name. Boolean keys sort false before true, which is why each key is negated: for a DEATH
     * entry item.type != DEATH is false, so it comes first.
     */
    public List<Waypoint> listCurrentDimension(Minecraft client) {
        if (!ensureLoaded(client)) return List.of();
        String dimension = currentDimension(client);
        return currentFile.waypoints.stream()
                .filter(item -> sameDimension(item, dimension))
                .sorted(Comparator
                        .comparing((Waypoint item) -> item.type != WaypointType.DEATH)
                        .thenComparing(item -> !item.favorite)
                        .thenComparing(item -> item.name.toLowerCase(Locale.ROOT)))
                .toList();
    }

    /**
     * Picks the death marker in this dimension with the largest updatedAt; empty when there is
     * none.
     */
    public Optional<Waypoint> latestDeathInCurrentDimension(Minecraft client) {
        if (!ensureLoaded(client)) return Optional.empty();
        String dimension = currentDimension(client);
        return currentFile.waypoints.stream()
                .filter(item -> item.type == WaypointType.DEATH && sameDimension(item, dimension))
                .max(Comparator.comparingLong(item -> item.updatedAt));
    }

    /**
     * Filters for rendering: an entry is kept only if it is in the player's dimension, its type is
     * enabled in settings and it is not hidden. The list is freshly built, but its elements are
     * the stored waypoints.
     */
    public List<Waypoint> visibleWaypoints(Minecraft client) {
        if (!ensureLoaded(client)) return List.of();
        String dimension = currentDimension(client);
        List<Waypoint> result = new ArrayList<>();
        for (Waypoint waypoint : currentFile.waypoints) {
            if (!sameDimension(waypoint, dimension)) continue;
            if (waypoint.type == WaypointType.DEATH && !settings.showDeathWaypoint) continue;
            if (waypoint.type == WaypointType.MANUAL && !settings.showManualWaypoints) continue;
            if (waypoint.hidden) continue;
            result.add(waypoint);
        }
        return result;
    }

    /**
     * Null before any world is loaded; otherwise the same path loadFile read from and
     * saveCurrentFile writes to.
     */
    public Path currentFilePath() {
        return currentContext == null ? null : worldsDirectory.resolve(currentContext.id() + ".json");
    }

    public String currentWorldLabel() {
        return currentContext == null ? "not loaded" : currentContext.label();
    }

    /**
     * Null-safe public wrapper around currentDimension for callers outside the store; returns null
     * with no client or level.
     */
    public static String currentDimensionId(Minecraft client) {
        return client == null || client.level == null ? null : currentDimension(client);
    }

    /**
     * Scans manual waypoints in the player's dimension for the largest N among names normalizing
     * to "waypoint N", counting a bare "waypoint" as 1. For example normalized names waypoint,
     * waypoint 3 and waypoint x give next 3 and the result Waypoint 4; with none present the
     * result is Waypoint 1. Suffixes that do not parse as an int are skipped.
     */
    private String nextQuickWaypointName(Minecraft client) {
        String dimension = currentDimension(client);
        int next = 0;
        for (Waypoint waypoint : currentFile.waypoints) {
            if (!sameDimension(waypoint, dimension) || waypoint.type != WaypointType.MANUAL) continue;
            String key = waypoint.normalizedName();
            if (key.equals("waypoint")) {
                next = Math.max(next, 1);
                continue;
            }
            if (key.startsWith("waypoint ")) {
                try {
                    next = Math.max(next, Integer.parseInt(key.substring("waypoint ".length()).trim()));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return "Waypoint " + (next + 1);
    }

    /**
     * Returns null instead of an Optional when the player or level is missing or sanitize rejects
     * the position; every caller checks for null before inserting.
     */
    private Waypoint fromCurrentPlayer(Minecraft client, String name, WaypointType type) {
        if (client.player == null || client.level == null) return null;
        Vec3 pos = client.player.position();
        String dimension = currentDimension(client);
        return WaypointValidator.sanitize(new Waypoint(name, type, dimension, pos.x, pos.y, pos.z)).orElse(null);
    }

    /**
     * Removes older entries before appending the sanitized candidate. In the same dimension with
     * the same normalized name, an existing entry is removed when squaredDistanceTo gives at most
     * radius times radius, or at any distance when the candidate is MANUAL. Entries in other
     * dimensions or with other names are left alone. For example a radius of 8 compares against
     * 64, so a same-named DEATH entry at squared distance 49 is removed and one at 81 stays.
     */
    private void upsertValidated(Waypoint candidate) {
        Optional<Waypoint> sanitized = WaypointValidator.sanitize(candidate);
        if (sanitized.isEmpty()) {
            ZennoRiaClient.LOGGER.warn("Refused to save invalid waypoint '{}'.", candidate == null ? "null" : candidate.name);
            return;
        }
        Waypoint validated = sanitized.get();
        int radius = settings.markerDedupeRadiusBlocks;
        double radiusSquared = radius * radius;
        Iterator<Waypoint> iterator = currentFile.waypoints.iterator();
        while (iterator.hasNext()) {
            Waypoint existing = iterator.next();
            boolean sameNameAndDimension = existing.normalizedName().equals(validated.normalizedName()) && sameDimension(existing, validated);
            boolean overlapsSameName = sameNameAndDimension && existing.squaredDistanceTo(validated.x, validated.y, validated.z) <= radiusSquared;
            boolean sameManualNameAnywhere = validated.type == WaypointType.MANUAL && sameNameAndDimension;
            if (overlapsSameName || sameManualNameAnywhere) iterator.remove();
        }
        currentFile.waypoints.add(validated);
    }

    /**
     * Loads the file only when the context differs from the one in memory, so repeated calls in
     * the same world cost one WorldContext.from and an equals check. With no context it returns
     * false and leaves the previous world's list and context in place.
     */
    private boolean ensureLoaded(Minecraft client) {
        WorldContext context = WorldContext.from(client);
        if (context == null) return false;
        if (context.equals(currentContext)) return true;
        currentContext = context;
        currentFile = loadFile(context);
        return true;
    }

    /**
     * A missing or unreadable file starts as an empty WaypointFile. Entries that fail sanitize are
     * logged and dropped. The result is written straight back, so dropped entries, the forced
     * schemaVersion and the current label all reach disk on the first load. A file that fails to
     * parse is first moved to <context id>.json.bak, so the empty list written in its place loses
     * nothing.
     */
    private WaypointFile loadFile(WorldContext context) {
        Path path = worldsDirectory.resolve(context.id() + ".json");
        WaypointFile file = null;
        if (Files.exists(path)) {
            try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                file = GSON.fromJson(reader, WaypointFile.class);
            } catch (IOException | JsonParseException exception) {
                // The backup sits next to the original as the file name plus .bak;
                // REPLACE_EXISTING means only the latest unreadable file is kept.
                Path backup = path.resolveSibling(path.getFileName() + ".bak");
                ZennoRiaClient.LOGGER.warn("Could not read waypoint file {}. It is moved to {}.", path, backup, exception);
                try {
                    Files.move(path, backup, StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException moveException) {
                    ZennoRiaClient.LOGGER.warn("Could not keep waypoint file {}", path, moveException);
                }
            }
        }
        // Gson returns null for an empty file, which this also covers.
        if (file == null) file = new WaypointFile();
        file.schemaVersion = 1;
        file.worldLabel = context.label();
        // A JSON object without a waypoints field leaves the list null after parsing.
        if (file.waypoints == null) file.waypoints = new ArrayList<>();
        List<Waypoint> valid = new ArrayList<>();
        for (Waypoint waypoint : file.waypoints) {
            Optional<Waypoint> sanitized = WaypointValidator.sanitize(waypoint);
            if (sanitized.isPresent()) {
                valid.add(sanitized.get());
            } else {
                ZennoRiaClient.LOGGER.warn("Ignored invalid waypoint in {}: name='{}' dimension='{}' x={} y={} z={}",
                        path,
                        waypoint == null ? "null" : waypoint.name,
                        waypoint == null ? "null" : waypoint.dimension,
                        waypoint == null ? Double.NaN : waypoint.x,
                        waypoint == null ? Double.NaN : waypoint.y,
                        waypoint == null ? Double.NaN : waypoint.z);
            }
        }
        file.waypoints = valid;
        saveFile(path, file);
        return file;
    }

    private void saveCurrentFile() {
        Path path = currentFilePath();
        if (path != null) saveFile(path, currentFile);
    }

    /**
     * Creates the worlds directory on demand. Failures are logged and not rethrown, so mutating
     * methods still return success when the write fails, and the list in memory keeps the change
     * either way.
     */
    private void saveFile(Path path, WaypointFile file) {
        try {
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                GSON.toJson(file, writer);
            }
        } catch (IOException exception) {
            ZennoRiaClient.LOGGER.warn("Could not save waypoint file {}", path, exception);
        }
    }

    /**
     * Throws NullPointerException when client.level is null; currentDimensionId checks the level
     * before calling.
     */
    private static String currentDimension(Minecraft client) {
        return client.level.dimension().identifier().toString();
    }

    /**
     * Both overloads treat a null waypoint or dimension as a mismatch, so an entry with no
     * dimension never matches any filter.
     */
    private static boolean sameDimension(Waypoint waypoint, Waypoint other) {
        return waypoint != null && other != null && sameDimension(waypoint, other.dimension);
    }

    private static boolean sameDimension(Waypoint waypoint, String dimension) {
        return waypoint != null && dimension != null && dimension.equals(waypoint.dimension);
    }

    /**
     * Uses the stored color when cleanColor accepts it, parsing the text after its first character
     * as hex, so '#74D7FF' gives 0x74D7FF. Otherwise death markers get 0xFF6464 and everything
     * else, a null waypoint included, gets 0x74D7FF.
     */
    public static int displayColor(Waypoint waypoint) {
        Optional<String> hex = WaypointValidator.cleanColor(waypoint == null ? null : waypoint.color);
        if (hex.isPresent()) {
            return Integer.parseInt(hex.get().substring(1), 16);
        }
        return waypoint != null && waypoint.type == WaypointType.DEATH ? 0xFF6464 : 0x74D7FF;
    }

    /**
     * Cycles through six hex colors and then null, which means automatic color. The current value
     * is matched after cleanColor, so '#FFFFFF' steps to null, null steps back to '#74D7FF', and a
     * color outside the palette restarts at '#74D7FF'.
     */
    private static String nextColor(String currentHex) {
        String[] palette = {
                "#74D7FF",
                "#80FF80",
                "#FFD166",
                "#B388FF",
                "#FF8CC6",
                "#FFFFFF",
                null
        };
        String current = WaypointValidator.cleanColor(currentHex).orElse(null);
        for (int i = 0; i < palette.length; i++) {
            boolean sameAutomatic = current == null && palette[i] == null;
            boolean sameHex = current != null && current.equals(palette[i]);
            if (sameAutomatic || sameHex) return palette[(i + 1) % palette.length];
        }
        return palette[0];
    }

    /**
     * Draws uniformly from twelve colors and redraws up to six more times while the draw equals
     * the current color, so a repeat is unlikely but possible; the result is never null. A null
     * current color never equals an entry, so the first draw is kept.
     */
    private static String randomColor(String currentHex) {
        String[] palette = {
                "#74D7FF",
                "#80FF80",
                "#FFD166",
                "#B388FF",
                "#FF8CC6",
                "#FF6B6B",
                "#7CF6D4",
                "#C3FF6B",
                "#FFB86B",
                "#9DEBFF",
                "#D7B4FF",
                "#F8FFAE"
        };
        String current = WaypointValidator.cleanColor(currentHex).orElse(null);
        String next = palette[ThreadLocalRandom.current().nextInt(palette.length)];
        if (palette.length > 1) {
            int guard = 0;
            while (next.equals(current) && guard++ < 6) {
                next = palette[ThreadLocalRandom.current().nextInt(palette.length)];
            }
        }
        return next;
    }

    /**
     * Builds one line of chat text: name, lowercased type with hidden, favorite and color flags,
     * rounded coordinates, and the rounded square root of squaredDistanceTo the player, or 0m with
     * no player. For example a favorite manual waypoint named Home at 10.4, 64, -3.6 with
     * squaredDistanceTo 169 reads Home [manual favorite] 10 64 -4 (13m).
     */
    public static Component waypointText(Waypoint waypoint, Entity player) {
        int distance = player == null ? 0 : (int) Math.round(Math.sqrt(waypoint.squaredDistanceTo(player.getX(), player.getY(), player.getZ())));
        String flags = (waypoint.hidden ? " hidden" : "") + (waypoint.favorite ? " favorite" : "") + (waypoint.color == null || waypoint.color.isBlank() ? "" : " " + waypoint.color);
        return Component.literal(waypoint.name
                + " [" + waypoint.type.name().toLowerCase(Locale.ROOT) + flags + "] "
                + Math.round(waypoint.x) + " " + Math.round(waypoint.y) + " " + Math.round(waypoint.z)
                + " (" + distance + "m)");
    }
}
