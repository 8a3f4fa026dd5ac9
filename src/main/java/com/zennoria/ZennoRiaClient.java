/*
 * Fabric client entry point that builds one settings object and one waypoint store, then hands
 * those same instances to the command tree, the keybinds and the death tracker. The tracker runs
 * at the end of every client tick, and the compass HUD is drawn after the vanilla misc overlays.
 * The static accessors expose the store and settings to code outside this wiring.
 */
package com.zennoria;

import com.zennoria.command.ZennoRiaCommands;
import com.zennoria.data.DeathTracker;
import com.zennoria.data.WaypointStore;
import com.zennoria.hud.CompassHud;
import com.zennoria.input.ZennoRiaKeybinds;
import com.zennoria.runtime.CompassRuntimeSettings;

import java.nio.file.Path;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ZennoRiaClient implements ClientModInitializer {
	public static final String MOD_ID = "zennoria";
	public static final Logger LOGGER = LoggerFactory.getLogger("ZennoRia");

	/**
	 * Assigned once in onInitializeClient; the static accessors below return null if called before
	 * that runs.
	 */
	private static CompassRuntimeSettings settings;
	private static WaypointStore waypointStore;
	private static DeathTracker deathTracker;

	@Override
	public void onInitializeClient() {
		// Per-world waypoint data goes under the "worlds" folder inside this mod folder in
		// Fabric's config directory.
		Path configDir = FabricLoader.getInstance().getConfigDir().resolve("zennoria");
		settings = new CompassRuntimeSettings();
		// Settings are validated before anything receives them, so the store, commands and
		// keybinds all start from checked values.
		settings.validate();

		waypointStore = new WaypointStore(configDir.resolve("worlds"), settings);
		// The tracker writes death markers into the same store that commands edit and the HUD
		// reads, so they all see one set of waypoints.
		deathTracker = new DeathTracker(waypointStore);

		ZennoRiaCommands.register(waypointStore, settings);
		ZennoRiaKeybinds.register(waypointStore, settings);

		ClientTickEvents.END_CLIENT_TICK.register(deathTracker::tick);

		HudElementRegistry.attachElementAfter(
			VanillaHudElements.MISC_OVERLAYS,
			Identifier.fromNamespaceAndPath(MOD_ID, "compass_hud"),
			CompassHud::render
		);

		LOGGER.info("Waypoint Compass Bar initialized. Waypoints are created only from commands or player death events.");
	}

	public static CompassRuntimeSettings settings() {
		return settings;
	}

	public static WaypointStore waypointStore() {
		return waypointStore;
	}
}
