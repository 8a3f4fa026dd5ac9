/*
 * Builds the client-only /zennoria command tree, where each leaf hands the current client to a
 * WaypointStore method or flips a field on the shared runtime settings. Each handler then turns
 * the store's result into chat feedback or an error. Name-based edits report how many waypoints
 * matched, and any non-zero count is treated as success. The HUD toggle goes through the keybind
 * code, and the manager and naming actions only open screens.
 */
package com.zennoria.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.zennoria.data.Waypoint;
import com.zennoria.data.WaypointStore;
import com.zennoria.gui.QuickWaypointScreen;
import com.zennoria.gui.WaypointManagerScreen;
import com.zennoria.input.ZennoRiaKeybinds;
import com.zennoria.runtime.CompassRuntimeSettings;

import java.util.List;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.network.chat.Component;

/**
 * Client-side /zennoria command tree. Each handler's return value is the number of waypoints
 * it affected, or 1 for actions that always succeed. 0 means nothing happened.
 */
public final class ZennoRiaCommands {
	private ZennoRiaCommands() {
	}

	/**
	 * Only subscribes to the registration event; the tree is built when Fabric fires it, and every
	 * node captures these same store and settings instances.
	 */
	public static void register(WaypointStore store, CompassRuntimeSettings settings) {
		ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> register(dispatcher, store, settings));
	}

	/**
	 * Nodes that also have executes act on their own when the input stops there: "/zennoria"
	 * prints help, "/zennoria waypoint" prints the short usage line, and "/zennoria death" shows
	 * the latest death marker while "/zennoria death toggle" flips recording.
	 */
	private static void register(CommandDispatcher<FabricClientCommandSource> dispatcher, WaypointStore store, CompassRuntimeSettings settings) {
		// A greedyString argument takes the rest of the input, so it must be the last node. That
		// is why "color" reads its colour before the name, both in one argument split at the first
		// space: a word() argument would refuse the '#'.
		dispatcher.register(ClientCommands.literal("zennoria")
			.executes(context -> help(context.getSource()))
			.then(ClientCommands.literal("waypoint")
				.executes(context -> waypointHelp(context.getSource()))
				.then(ClientCommands.literal("quick")
					.executes(context -> quickWaypoint(context.getSource(), store)))
				.then(ClientCommands.literal("name")
					.executes(context -> openNameWaypointScreen(context.getSource(), store)))
				.then(ClientCommands.literal("add")
					.then(ClientCommands.argument("name", StringArgumentType.greedyString())
						.executes(context -> addWaypoint(context.getSource(), store, StringArgumentType.getString(context, "name")))))
				.then(ClientCommands.literal("remove")
					.then(ClientCommands.argument("name", StringArgumentType.greedyString())
						.executes(context -> removeWaypoint(context.getSource(), store, StringArgumentType.getString(context, "name")))))
				.then(ClientCommands.literal("hide")
					.then(ClientCommands.argument("name", StringArgumentType.greedyString())
						.executes(context -> setWaypointHidden(context.getSource(), store, StringArgumentType.getString(context, "name"), true))))
				.then(ClientCommands.literal("show")
					.then(ClientCommands.argument("name", StringArgumentType.greedyString())
						.executes(context -> setWaypointHidden(context.getSource(), store, StringArgumentType.getString(context, "name"), false))))
				.then(ClientCommands.literal("color")
					.then(ClientCommands.argument("color", StringArgumentType.greedyString())
						.executes(context -> {
							// For "color #FF8800 My Base" the split gives ["#FF8800", "My Base"],
							// and the limit of 2 keeps any spaces inside the name intact.
							String[] colorAndName = StringArgumentType.getString(context, "color").split(" ", 2);
							// The array is colour-first but setWaypointColor takes the name first.
							// When no space was typed, as in "color auto", the name passed on is
							// the empty string.
							return setWaypointColor(context.getSource(), store, colorAndName.length > 1 ? colorAndName[1] : "", colorAndName[0]);
						})))
				.then(ClientCommands.literal("randomcolor")
					.then(ClientCommands.argument("name", StringArgumentType.greedyString())
						.executes(context -> randomWaypointColor(context.getSource(), store, StringArgumentType.getString(context, "name")))))
				.then(ClientCommands.literal("favorite")
					.then(ClientCommands.argument("name", StringArgumentType.greedyString())
						.executes(context -> toggleFavorite(context.getSource(), store, StringArgumentType.getString(context, "name")))))
				.then(ClientCommands.literal("list")
					.executes(context -> listWaypoints(context.getSource(), store)))
				.then(ClientCommands.literal("clear")
					.executes(context -> clearWaypoints(context.getSource(), store))))
			.then(ClientCommands.literal("death")
				.executes(context -> showDeath(context.getSource(), store))
				.then(ClientCommands.literal("toggle")
					.executes(context -> toggleDeathMarkers(context.getSource(), settings))))
			.then(ClientCommands.literal("toggle")
				.executes(context -> toggleHud(context.getSource(), settings)))
			.then(ClientCommands.literal("manager")
				.executes(context -> openManager(context.getSource(), store, settings))));
	}

	/**
	 * The store reports acceptance as a boolean, so any rejection is shown as an invalid name. The
	 * feedback trims the name only for display.
	 */
	private static int addWaypoint(FabricClientCommandSource source, WaypointStore store, String name) {
		if (store.addManualWaypoint(source.getClient(), name)) {
			source.sendFeedback(Component.literal("Added waypoint '" + name.trim() + "' at your current location."));
			return 1;
		}

		source.sendError(Component.literal("Invalid waypoint name."));
		return 0;
	}

	/**
	 * An empty Optional from the store is reported as not being in a world. On success the
	 * feedback uses the waypoint's name field from the returned waypoint.
	 */
	private static int quickWaypoint(FabricClientCommandSource source, WaypointStore store) {
		return store.quickAddWaypoint(source.getClient())
			.map(waypoint -> {
				source.sendFeedback(Component.literal("Quick-added waypoint '" + waypoint.name + "' at your current location."));
				return 1;
			})
			.orElseGet(() -> {
				source.sendError(Component.literal("Not in a world."));
				return 0;
			});
	}

	/**
	 * The screen currently open is passed in as the parent. The command counts as done once the
	 * screen is set.
	 */
	private static int openNameWaypointScreen(FabricClientCommandSource source, WaypointStore store) {
		source.getClient().setScreen(new QuickWaypointScreen(source.getClient().screen, store));
		return 1;
	}

	/**
	 * Several waypoints can share a name, so the count may exceed 1 and is returned as the command
	 * result. For example, two matches give "Removed 2 waypoint(s)" and a result of 2.
	 */
	private static int removeWaypoint(FabricClientCommandSource source, WaypointStore store, String name) {
		int removed = store.removeByNameInCurrentDimension(source.getClient(), name);
		if (removed > 0) {
			source.sendFeedback(Component.literal("Removed " + removed + " waypoint(s) named '" + name.trim() + "' in this dimension."));
			return removed;
		}

		source.sendError(Component.literal("No waypoint named '" + name.trim() + "' found in this dimension."));
		return 0;
	}

	/**
	 * Shared by the hide and show literals; the flag picks both the stored value and the
	 * "Hid"/"Showed" verb in the message.
	 */
	private static int setWaypointHidden(FabricClientCommandSource source, WaypointStore store, String name, boolean hidden) {
		int changed = store.setHiddenByNameInCurrentDimension(source.getClient(), name, hidden);
		if (changed > 0) {
			source.sendFeedback(Component.literal((hidden ? "Hid " : "Showed ") + changed + " waypoint(s) named '" + name.trim() + "'."));
			return changed;
		}

		source.sendError(Component.literal("No waypoint named '" + name.trim() + "' found in this dimension."));
		return 0;
	}

	/**
	 * A zero count covers both a bad colour string and no matching name, so a single combined
	 * error is sent.
	 */
	private static int setWaypointColor(FabricClientCommandSource source, WaypointStore store, String name, String color) {
		int changed = store.setColorByNameInCurrentDimension(source.getClient(), name, color);
		if (changed > 0) {
			source.sendFeedback(Component.literal("Updated color for " + changed + " waypoint(s) named '" + name.trim() + "'."));
			return changed;
		}

		source.sendError(Component.literal("Invalid color or waypoint."));
		return 0;
	}

	/**
	 * Any matching waypoint counts as changed. The colour the store picks is not echoed back to
	 * the player.
	 */
	private static int randomWaypointColor(FabricClientCommandSource source, WaypointStore store, String name) {
		int changed = store.randomColorByNameInCurrentDimension(source.getClient(), name);
		if (changed > 0) {
			source.sendFeedback(Component.literal("Randomized color for " + changed + " waypoint(s) named '" + name.trim() + "'."));
			return changed;
		}

		source.sendError(Component.literal("No waypoint named '" + name.trim() + "' found in this dimension."));
		return 0;
	}

	/**
	 * The message reports only how many waypoints were flipped, not whether each ended up
	 * favourite or not.
	 */
	private static int toggleFavorite(FabricClientCommandSource source, WaypointStore store, String name) {
		int changed = store.toggleFavoriteByNameInCurrentDimension(source.getClient(), name);
		if (changed > 0) {
			source.sendFeedback(Component.literal("Toggled favorite for " + changed + " waypoint(s) named '" + name.trim() + "'."));
			return changed;
		}

		source.sendError(Component.literal("No waypoint named '" + name.trim() + "' found in this dimension."));
		return 0;
	}

	/**
	 * Prints a header with the count, then one line per waypoint built by waypointText against the
	 * player. The result is that count, or 0 for an empty list, in which case it is sent as plain
	 * feedback rather than an error.
	 */
	private static int listWaypoints(FabricClientCommandSource source, WaypointStore store) {
		List<Waypoint> waypoints = store.listCurrentDimension(source.getClient());
		if (waypoints.isEmpty()) {
			source.sendFeedback(Component.literal("No Waypoint Compass Bar waypoints in this dimension."));
			return 0;
		}

		source.sendFeedback(Component.literal("Waypoint Compass Bar waypoints in this dimension (" + waypoints.size() + ")"));
		for (Waypoint waypoint : waypoints) {
			source.sendFeedback(WaypointStore.waypointText(waypoint, source.getPlayer()));
		}
		return waypoints.size();
	}

	/**
	 * Unlike the other handlers, this always sends normal feedback, even when the store removes
	 * nothing and the count is 0.
	 */
	private static int clearWaypoints(FabricClientCommandSource source, WaypointStore store) {
		int removed = store.clearManualWaypointsInCurrentDimension(source.getClient());
		source.sendFeedback(Component.literal("Cleared " + removed + " waypoint(s) in this dimension. Death markers are kept."));
		return removed;
	}

	/**
	 * A missing death marker is sent as plain feedback rather than an error, and the command
	 * result is 0.
	 */
	private static int showDeath(FabricClientCommandSource source, WaypointStore store) {
		return store.latestDeathInCurrentDimension(source.getClient())
			.map(waypoint -> {
				source.sendFeedback(Component.literal("Latest death marker:"));
				source.sendFeedback(WaypointStore.waypointText(waypoint, source.getPlayer()));
				return 1;
			})
			.orElseGet(() -> {
				source.sendFeedback(Component.literal("No saved death marker in this dimension yet."));
				return 0;
			});
	}

	/**
	 * The flip happens in ZennoRiaKeybinds.toggle, so this command and the keybind share one
	 * code path. The boolean it returns is the new state.
	 */
	private static int toggleHud(FabricClientCommandSource source, CompassRuntimeSettings settings) {
		source.sendFeedback(Component.literal("Waypoint Compass Bar HUD is now " + (ZennoRiaKeybinds.toggle(settings, source.getClient()) ? "ON" : "OFF") + "."));
		return 1;
	}

	/**
	 * Recording and display are set to the same value, so switching off both stops new markers and
	 * hides them. Switching back on shows them again even if display had been turned off
	 * separately.
	 */
	private static int toggleDeathMarkers(FabricClientCommandSource source, CompassRuntimeSettings settings) {
		settings.deathMarkerRecordingEnabled = !settings.deathMarkerRecordingEnabled;
		settings.showDeathWaypoint = settings.deathMarkerRecordingEnabled;
		source.sendFeedback(Component.literal("Waypoint Compass Bar death markers are now " + (settings.deathMarkerRecordingEnabled ? "ON" : "OFF") + "."));
		return 1;
	}

	/**
	 * Unlike the naming screen, the manager also gets the settings, so it can change them as well
	 * as waypoints.
	 */
	private static int openManager(FabricClientCommandSource source, WaypointStore store, CompassRuntimeSettings settings) {
		source.getClient().setScreen(new WaypointManagerScreen(source.getClient().screen, store, settings));
		return 1;
	}

	/**
	 * This list is written out by hand, so any literal added to or removed from the tree in
	 * register needs a matching line here.
	 */
	private static int help(FabricClientCommandSource source) {
		source.sendFeedback(Component.literal("Waypoint Compass Bar commands:"));
		source.sendFeedback(Component.literal("/zennoria waypoint add <name>"));
		source.sendFeedback(Component.literal("/zennoria waypoint name"));
		source.sendFeedback(Component.literal("/zennoria waypoint quick"));
		source.sendFeedback(Component.literal("/zennoria waypoint remove <name>"));
		source.sendFeedback(Component.literal("/zennoria waypoint hide/show <name>"));
		source.sendFeedback(Component.literal("/zennoria waypoint color <#RRGGBB|auto> <name>"));
		source.sendFeedback(Component.literal("/zennoria waypoint randomcolor <name>"));
		source.sendFeedback(Component.literal("/zennoria waypoint favorite <name>"));
		source.sendFeedback(Component.literal("/zennoria waypoint list"));
		source.sendFeedback(Component.literal("/zennoria waypoint clear"));
		source.sendFeedback(Component.literal("/zennoria death"));
		source.sendFeedback(Component.literal("/zennoria death toggle"));
		source.sendFeedback(Component.literal("/zennoria toggle"));
		source.sendFeedback(Component.literal("/zennoria manager"));
		return 1;
	}

	/**
	 * Only lists the subcommand names; their arguments are shown by the full help.
	 */
	private static int waypointHelp(FabricClientCommandSource source) {
		source.sendFeedback(Component.literal("Waypoint usage: name, quick, add/remove, hide/show, favorite, color/randomcolor, list, clear"));
		return 1;
	}
}
