// Stand-in for the Fabric loader's FabricLoader: the config directory under the game directory.
package net.fabricmc.loader.api;

import java.nio.file.Path;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private Path gameDir = Path.of("run");

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    /**
     * Set by the stand-in game before it loads the mod.
     */
    public void setGameDir(Path gameDir) {
        this.gameDir = gameDir;
    }
}
