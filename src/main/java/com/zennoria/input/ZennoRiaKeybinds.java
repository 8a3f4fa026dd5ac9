/*
 * Registers three key mappings (default keys V, B and M) under one shared category and polls them
 * at the end of every client tick, so that the manager key opens the waypoint manager, the
 * quick-create key opens or closes the quick waypoint screen, and the toggle key flips the HUD on
 * or off. The store and settings passed to register are captured by the tick listener and handed
 * to each screen it opens. Ticks do nothing until register has assigned toggleHud.
 */
package com.zennoria.input;

import com.mojang.blaze3d.platform.InputConstants;
import com.zennoria.ZennoRiaClient;
import com.zennoria.data.WaypointStore;
import com.zennoria.gui.QuickWaypointScreen;
import com.zennoria.gui.WaypointManagerScreen;
import com.zennoria.runtime.CompassRuntimeSettings;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import org.lwjgl.glfw.GLFW;

public final class ZennoRiaKeybinds {
    private static final KeyMapping.Category CATEGORY = KeyMapping.Category.register(Identifier.fromNamespaceAndPath("zennoria", "sixth_compass"));
    private static KeyMapping toggleHud;
    private static KeyMapping quickCreate;
    private static KeyMapping openManager;

    private ZennoRiaKeybinds() {
    }

    public static void register(WaypointStore store, CompassRuntimeSettings settings) {
        toggleHud = new KeyMapping("key.zennoria.toggle_hud", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_V, CATEGORY);
        quickCreate = new KeyMapping("key.zennoria.quick_create", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_B, CATEGORY);
        openManager = new KeyMapping("key.zennoria.open_manager", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_M, CATEGORY);

        ClientTickEvents.END_CLIENT_TICK.register(minecraft -> tick(minecraft, store, settings));
    }

    private static void tick(Minecraft minecraft, WaypointStore store, CompassRuntimeSettings settings) {
        if (toggleHud == null || settings == null) {
            return;
        }

        // Each consumeClick call takes one queued press, so the loop drains every press made since
        // the last tick. Each press made while a player exists opens a fresh manager screen whose
        // parent is whatever screen was showing.
        while (openManager != null && openManager.consumeClick()) {
            if (minecraft != null && minecraft.player != null) {
                minecraft.setScreen(new WaypointManagerScreen(minecraft.screen, store, settings));
            }
        }

        // Acts as an open/close toggle: a press closes the quick screen if it is showing, and
        // opens it only when no screen is open, so it never replaces another screen. Presses made
        // without a player are still consumed by the continue.
        while (quickCreate != null && quickCreate.consumeClick()) {
            if (minecraft == null || minecraft.player == null) {
                continue;
            }
            if (minecraft.screen instanceof QuickWaypointScreen) {
                minecraft.setScreen(null);
            } else if (minecraft.screen == null) {
                minecraft.setScreen(new QuickWaypointScreen(null, store));
            }
        }

        // Presses made while any screen is open are drained and dropped, so they do not pile up
        // for later ticks.
        while (toggleHud.consumeClick()) {
            if (minecraft != null && minecraft.player != null && minecraft.screen == null) {
                toggle(settings, minecraft, true);
            }
        }
    }

    /**
     * Silent variant for callers that should not post a chat message; returns the new enabled
     * state.
     */
    public static boolean toggle(CompassRuntimeSettings settings, Minecraft minecraft) {
        return toggle(settings, minecraft, false);
    }

    /**
     * The value is flipped first, then validate clamps every numeric setting. The log line is
     * written whether or not a chat message is sent.
     */
    public static boolean toggle(CompassRuntimeSettings settings, Minecraft minecraft, boolean announce) {
        settings.enabled = !settings.enabled;
        settings.validate();
        if (announce && minecraft != null && minecraft.player != null) {
            minecraft.player.sendSystemMessage(Component.literal("Waypoint Compass Bar HUD: " + (settings.enabled ? "ON" : "OFF")));
        }
        ZennoRiaClient.LOGGER.info("Waypoint Compass Bar HUD toggled {}", settings.enabled ? "on" : "off");
        return settings.enabled;
    }
}
