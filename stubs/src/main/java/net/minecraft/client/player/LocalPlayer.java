// Stand-in for the Minecraft client's LocalPlayer: health, and system messages into the chat.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

public class LocalPlayer extends Entity {
    private float health = 20.0F;

    public LocalPlayer(double x, double y, double z) {
        super(x, y, z);
    }

    public float getHealth() {
        return health;
    }

    /**
     * Minecraft clamps health between zero and the maximum; this stub stores any value.
     */
    public void setHealth(float health) {
        this.health = health;
    }

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }

    public void sendSystemMessage(Component message) {
        Minecraft.getInstance().addChat("[chat] " + message.getString());
    }
}
