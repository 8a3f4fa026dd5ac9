// Stand-in for Minecraft's InputConstants: key kinds and whether a key is held.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    private InputConstants() {
    }

    public static boolean isKeyDown(Window window, int key) {
        return window.isKeyDown(key);
    }

    public enum Type {
        KEYSYM
    }
}
