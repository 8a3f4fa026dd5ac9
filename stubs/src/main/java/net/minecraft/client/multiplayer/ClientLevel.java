// Stand-in for the Minecraft client's ClientLevel: the dimension the player is in.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;

public class ClientLevel {
    private final ResourceKey dimension;

    public ClientLevel(ResourceKey dimension) {
        this.dimension = dimension;
    }

    public ResourceKey dimension() {
        return dimension;
    }
}
