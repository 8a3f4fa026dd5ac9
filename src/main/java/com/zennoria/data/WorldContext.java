/*
 * Derives a short, stable identifier for the current world or server, plus a readable label. from
 * uses the first source available: the server address, the singleplayer world name, or the
 * connection address. Failing all of those, it uses a per-launch value combined with the
 * dimension. The chosen key is hashed with SHA-256 and cut to 24 hex characters, while the label
 * keeps the unhashed text.
 */
package com.zennoria.data;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;

public record WorldContext(String id, String label) {
	/**
	 * Fixed once when the class loads, so the fallback id stays the same within one game launch
	 * but differs on the next.
	 */
	private static final String FALLBACK_SESSION_ID = Long.toHexString(System.currentTimeMillis());

	public static WorldContext from(Minecraft minecraft) {
		if (minecraft == null || minecraft.level == null) {
			return null;
		}

		String stableKey;
		String label;
		ServerData server = minecraft.getCurrentServer();
		if (server != null && server.ip != null && !server.ip.isBlank()) {
			stableKey = "server:" + server.ip.trim().toLowerCase(Locale.ROOT);
			label = stableKey;
		} else if (minecraft.isSingleplayer() && minecraft.getSingleplayerServer() != null) {
			String worldName = minecraft.getSingleplayerServer().getWorldData().getLevelName();
			stableKey = "singleplayer:" + (worldName == null ? "unknown" : worldName.trim());
			label = stableKey;
		} else if (minecraft.getConnection() != null && minecraft.getConnection().getConnection() != null) {
			stableKey = "server-connection:" + minecraft.getConnection().getConnection()
					.getLoggableAddress(true)
					.toLowerCase(Locale.ROOT);
			label = stableKey;
		} else {
			String dimension = minecraft.level.dimension().identifier().toString();
			stableKey = "session:" + FALLBACK_SESSION_ID + ":" + dimension;
			label = "session:" + dimension;
		}

		// 24 hex characters keep the first 96 bits of the digest.
		return new WorldContext(sha256(stableKey).substring(0, 24), label);
	}

	private static String sha256(String value) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] bytes = digest.digest(value.getBytes(StandardCharsets.UTF_8));
			return HexFormat.of().formatHex(bytes);
		} catch (NoSuchAlgorithmException exception) {
			throw new IllegalStateException("SHA-256 is required by the Java runtime", exception);
		}
	}
}
