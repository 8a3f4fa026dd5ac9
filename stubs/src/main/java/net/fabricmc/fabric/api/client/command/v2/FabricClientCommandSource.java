// Stand-in for Fabric API's FabricClientCommandSource: who runs a client command, and where its
// feedback (chat) and errors go.
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

public class FabricClientCommandSource {
    private final Minecraft client;

    public FabricClientCommandSource(Minecraft client) {
        this.client = client;
    }

    public Minecraft getClient() {
        return client;
    }

    public LocalPlayer getPlayer() {
        return client.player;
    }

    public void sendFeedback(Component message) {
        client.addChat("[chat] " + message.getString());
    }

    public void sendError(Component message) {
        client.addChat("[error] " + message.getString());
    }
}
