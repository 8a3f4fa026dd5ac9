// Stand-in for Minecraft's CommandBuildContext: handed to command registration; the mod reads
// nothing from it.
package net.minecraft.commands;

public final class CommandBuildContext {
}
