/*
 * Checks how WorldContext.from derives an identity from the client's current server, from its
 * singleplayer world or, with neither, from the level's dimension. Each test enters a world
 * through the shared Minecraft and then compares the resulting contexts' equality, label and id.
 */
package com.zennoria.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import org.junit.jupiter.api.Test;

class WorldContextTest {
	/**
	 * The chat consumer drops every line, and building the client also makes it the static
	 * instance.
	 */
	private final Minecraft minecraft = new Minecraft(line -> {
	});

	/**
	 * enterWorld replaces the server, world, level and player together, so each context is read
	 * from a freshly entered overworld state.
	 */
	private WorldContext enter(ServerData server, IntegratedServer world) {
		minecraft.enterWorld(server, world);
		return WorldContext.from(minecraft);
	}

	@Test
	void serverAddressesIgnoreCaseAndSpaces() {
		WorldContext context = enter(new ServerData(" Play.Example.org "), null);
		assertEquals(context, enter(new ServerData("play.example.org"), null));
		assertEquals("server:play.example.org", context.label());
		assertTrue(context.id().matches("[0-9a-f]{24}"));
		assertNotEquals(context.id(), enter(new ServerData("play.example.net"), null).id());
	}

	@Test
	void singleplayerWorldNamesAreTrimmedButKeepTheirCase() {
		WorldContext context = enter(null, new IntegratedServer(" World "));
		assertEquals("singleplayer:World", context.label());
		assertEquals(context, enter(null, new IntegratedServer("World")));
		// "World" and "world" give different ids: case counts for world names, though not for
		// server addresses.
		assertNotEquals(context.id(), enter(null, new IntegratedServer("world")).id());
	}

	@Test
	void withNeitherTheKeyIsTheSessionAndDimension() {
		// With both null, the level is cleared and from gives null; a level set directly
		// afterwards gives a session key built from its dimension.
		assertNull(enter(null, null));
		minecraft.level = new ClientLevel(new ResourceKey(Identifier.parse("minecraft:overworld")));
		WorldContext overworld = WorldContext.from(minecraft);
		assertEquals("session:minecraft:overworld", overworld.label());
		assertEquals(overworld, WorldContext.from(minecraft));
		minecraft.level = new ClientLevel(new ResourceKey(Identifier.parse("minecraft:the_nether")));
		assertNotEquals(overworld.id(), WorldContext.from(minecraft).id());
	}
}
