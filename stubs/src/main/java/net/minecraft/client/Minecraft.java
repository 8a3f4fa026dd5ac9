// Stand-in for the Minecraft client: the player, level, open screen, options, font and window,
// and the world or server being played. The stand-in game (client.main.Main) drives it.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.Connection;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class Minecraft {
    private static Minecraft instance;

    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public final Options options = new Options();
    public final Font font = new Font();
    private final Window window = new Window(854, 480);
    private final Consumer<String> chat;
    private ServerData currentServer;
    private IntegratedServer singleplayerServer;

    /**
     * chat receives each chat line; the new client becomes the instance.
     */
    public Minecraft(Consumer<String> chat) {
        this.chat = chat;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public ServerData getCurrentServer() {
        return currentServer;
    }

    public boolean isSingleplayer() {
        return singleplayerServer != null;
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public ClientPacketListener getConnection() {
        return currentServer == null ? null : new ClientPacketListener(new Connection(currentServer.ip));
    }

    /**
     * Sizes the new screen to the window, gives it the font and builds it; null closes the screen.
     */
    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) {
            screen.init(font, window.getWidth(), window.getHeight());
        }
    }

    public Window getWindow() {
        return window;
    }

    /**
     * Enters a server or a singleplayer world, with the player at 0 64 0 in the overworld and
     * health 20; both null leaves the world. Any open screen closes.
     */
    public void enterWorld(ServerData server, IntegratedServer singleplayer) {
        currentServer = server;
        singleplayerServer = singleplayer;
        boolean inWorld = server != null || singleplayer != null;
        level = inWorld ? new ClientLevel(new ResourceKey(Identifier.fromNamespaceAndPath("minecraft", "overworld"))) : null;
        player = inWorld ? new LocalPlayer(0.0, 64.0, 0.0) : null;
        setScreen(null);
    }

    public void addChat(String line) {
        chat.accept(line);
    }
}
