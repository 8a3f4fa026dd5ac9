// Stand-in for Minecraft's PreeditEvent: text an input method is composing, not yet typed.
package net.minecraft.client.input;

public record PreeditEvent(String text) {
}
