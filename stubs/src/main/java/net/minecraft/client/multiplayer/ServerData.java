// Stand-in for the Minecraft client's ServerData: the address of the server being played.
package net.minecraft.client.multiplayer;

public class ServerData {
    public String ip;

    public ServerData(String ip) {
        this.ip = ip;
    }
}
