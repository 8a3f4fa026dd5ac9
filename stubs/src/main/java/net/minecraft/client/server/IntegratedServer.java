// Stand-in for the Minecraft client's IntegratedServer: the singleplayer world being played.
package net.minecraft.client.server;

import net.minecraft.world.level.storage.WorldData;

public class IntegratedServer {
    private final WorldData worldData;

    public IntegratedServer(String levelName) {
        this.worldData = new WorldData(levelName);
    }

    public WorldData getWorldData() {
        return worldData;
    }
}
