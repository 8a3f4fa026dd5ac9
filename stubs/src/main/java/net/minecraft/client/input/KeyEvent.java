// Stand-in for Minecraft's KeyEvent: a pressed key by its GLFW code.
package net.minecraft.client.input;

public record KeyEvent(int key) {
}
