// Stand-in for the Minecraft client's Options: only the F1 "hide GUI" switch.
package net.minecraft.client;

public class Options {
    public boolean hideGui;
}
