// Stand-in for Minecraft's Window: its size and which keys are held down.
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

public class Window {
    private final int width;
    private final int height;
    private final Set<Integer> keysDown = new HashSet<>();

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * For the stand-in game: holds or releases a key.
     */
    public void setKeyDown(int key, boolean down) {
        if (down) {
            keysDown.add(key);
        } else {
            keysDown.remove(key);
        }
    }

    boolean isKeyDown(int key) {
        return keysDown.contains(key);
    }
}
