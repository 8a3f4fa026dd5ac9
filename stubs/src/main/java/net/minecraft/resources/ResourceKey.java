// Stand-in for Minecraft's ResourceKey: here only a dimension's id.
package net.minecraft.resources;

public record ResourceKey(Identifier identifier) {
}
