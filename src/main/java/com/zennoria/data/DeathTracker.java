/*
 * Records a death waypoint once per death. Each tick compares whether the player is dead now with
 * the previous tick's state, and on the alive-to-dead edge asks WaypointStore to record the death.
 * When the store reports success, it posts a chat notice and a log line.
 */
package com.zennoria.data;

import com.zennoria.ZennoRiaClient;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class DeathTracker {
	private final WaypointStore waypointStore;
	private boolean wasDead;
	private int cooldownTicks;

	public DeathTracker(WaypointStore waypointStore) {
		this.waypointStore = waypointStore;
	}

	public void tick(Minecraft minecraft) {
		if (cooldownTicks > 0) {
			cooldownTicks--;
		}

		if (!waypointStore.settings().deathMarkerRecordingEnabled) {
			wasDead = false;
			return;
		}

		if (minecraft == null || minecraft.player == null || minecraft.level == null) {
			wasDead = false;
			return;
		}

		boolean dead = minecraft.player.isDeadOrDying() || minecraft.player.getHealth() <= 0.0F;
		if (dead && !wasDead && cooldownTicks == 0) {
			if (waypointStore.recordDeath(minecraft)) {
				minecraft.player.sendSystemMessage(Component.literal("Waypoint Compass Bar saved your death location."));
				ZennoRiaClient.LOGGER.info("Saved death waypoint for {}", waypointStore.currentWorldLabel());
			}
			// This is set after every attempt, whether it succeeded or not, so a failed recording
			// is also not retried for 40 ticks.
			cooldownTicks = 40;
		}

		wasDead = dead;
	}
}
