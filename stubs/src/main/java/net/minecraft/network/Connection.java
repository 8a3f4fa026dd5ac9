// Stand-in for Minecraft's network Connection: only the remote address.
package net.minecraft.network;

public class Connection {
    private final String address;

    public Connection(String address) {
        this.address = address;
    }

    /**
     * The address, or a placeholder when addresses are not to be shown.
     */
    public String getLoggableAddress(boolean logIps) {
        return logIps ? address : "IP hidden";
    }
}
