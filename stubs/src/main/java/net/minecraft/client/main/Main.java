// Stand-in for the Minecraft client's start: the one class that plays the game's part. It loads
// the mod named in fabric.mod.json, builds the client command dispatcher, then takes lines from
// standard input: chat commands, world changes, player moves, ticks, keys, typing, clicks, screen
// listings and screenshots (see README.md). Chat goes to standard output as "[chat] ..." and
// "[error] ...".
package net.minecraft.client.main;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import org.lwjgl.glfw.GLFW;

public final class Main {
    private static final Map<String, Integer> NAMED_KEYS = Map.ofEntries(
            Map.entry("ENTER", GLFW.GLFW_KEY_ENTER), Map.entry("KP_ENTER", GLFW.GLFW_KEY_KP_ENTER),
            Map.entry("ESCAPE", GLFW.GLFW_KEY_ESCAPE), Map.entry("BACKSPACE", GLFW.GLFW_KEY_BACKSPACE),
            Map.entry("DELETE", GLFW.GLFW_KEY_DELETE), Map.entry("LEFT", GLFW.GLFW_KEY_LEFT),
            Map.entry("RIGHT", GLFW.GLFW_KEY_RIGHT), Map.entry("HOME", GLFW.GLFW_KEY_HOME),
            Map.entry("END", GLFW.GLFW_KEY_END), Map.entry("SPACE", GLFW.GLFW_KEY_SPACE),
            Map.entry("F1", GLFW.GLFW_KEY_F1), Map.entry("LEFT_SHIFT", GLFW.GLFW_KEY_LEFT_SHIFT),
            Map.entry("RIGHT_SHIFT", GLFW.GLFW_KEY_RIGHT_SHIFT));
    private static final int FRAMES_PER_SECOND = 60;
    /** What lies behind the HUD in a screenshot: a plain sky. */
    private static final int BACKDROP = 0xFF35506B;

    private final Minecraft minecraft;
    private final PrintStream out;
    private final CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
    private final FabricClientCommandSource source;

    /**
     * Starts the game in gameDir: loads the mod's client entrypoints, then has every mod register
     * its client commands.
     */
    public Main(Path gameDir, PrintStream out) throws IOException, ReflectiveOperationException {
        this.out = out;
        FabricLoader.getInstance().setGameDir(gameDir);
        minecraft = new Minecraft(out::println);
        try (Reader reader = new InputStreamReader(Main.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            JsonObject mod = JsonParser.parseReader(reader).getAsJsonObject();
            for (JsonElement entry : mod.getAsJsonObject("entrypoints").getAsJsonArray("client")) {
                // Fabric Loader also honors an "adapter" key and Class::member values in
                // entrypoints; this stub reads only the class name and calls its public
                // no-argument constructor.
                String className = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
                ((ClientModInitializer) Class.forName(className).getConstructor().newInstance()).onInitializeClient();
            }
        }
        // Fabric API fires this callback when the client joins a world and receives its command
        // tree; this stub fires it once at start-up, before any world is entered.
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, new CommandBuildContext());
        source = new FabricClientCommandSource(minecraft);
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        // Minecraft takes the game directory from a --gameDir option; this stub takes the first
        // plain argument as the path and falls back to run.
        Main game = new Main(Path.of(args.length > 0 ? args[0] : "run"), System.out);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            game.handle(line);
        }
    }

    /**
     * Plays one input line; blank lines and lines starting with # are skipped.
     */
    public void handle(String line) {
        String trimmed = line.strip();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) {
            return;
        }
        String[] words = trimmed.split(" ", 2);
        String rest = words.length > 1 ? words[1].strip() : "";
        try {
            if (trimmed.startsWith("/")) {
                command(trimmed.substring(1));
                return;
            }
            switch (words[0]) {
                case "world" -> world(rest);
                case "dimension" -> inWorld().level = new ClientLevel(new ResourceKey(Identifier.parse(rest)));
                case "pos" -> {
                    String[] xyz = rest.split("\\s+");
                    inWorld().player.setPos(Double.parseDouble(xyz[0]), Double.parseDouble(xyz[1]), Double.parseDouble(xyz[2]));
                }
                case "yaw" -> inWorld().player.setYRot(Float.parseFloat(rest));
                case "health" -> inWorld().player.setHealth(Float.parseFloat(rest));
                case "tick" -> tick(rest.isEmpty() ? 1 : Integer.parseInt(rest));
                case "press" -> press(key(rest));
                case "hold", "release" -> minecraft.getWindow().setKeyDown(key(rest), words[0].equals("hold"));
                case "type" -> rest.codePoints().forEach(this::type);
                case "click" -> click(rest);
                case "screen" -> printScreen();
                case "shot" -> ImageIO.write(frames(), "png", new File(rest));
                default -> out.println("[error] Unknown line: " + trimmed);
            }
        } catch (IOException | RuntimeException exception) {
            out.println("[error] " + exception.getMessage());
        }
    }

    /**
     * Draws one second of frames, the HUD elements first and the open screen over them, and
     * returns the last one.
     */
    public BufferedImage frames() {
        BufferedImage image = new BufferedImage(minecraft.getWindow().getWidth(), minecraft.getWindow().getHeight(), BufferedImage.TYPE_INT_ARGB);
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(image);
        for (int frame = 0; frame < FRAMES_PER_SECOND; frame++) {
            // The opaque backdrop covers the whole image, so each frame starts clean.
            graphics.fill(0, 0, image.getWidth(), image.getHeight(), BACKDROP);
            HudElementRegistry.render(graphics, runsNormally -> 1.0F);
            if (minecraft.screen != null) {
                minecraft.screen.extractRenderState(graphics, -1, -1, 1.0F);
            }
            try {
                Thread.sleep(1000 / FRAMES_PER_SECOND);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
        }
        return image;
    }

    private void command(String input) {
        try {
            dispatcher.execute(input, source);
        } catch (CommandSyntaxException exception) {
            out.println("[error] " + exception.getMessage());
        } catch (RuntimeException exception) {
            exception.printStackTrace();
            out.println("[error] An unexpected error occurred trying to execute that command");
        }
    }

    private void world(String rest) {
        String[] parts = rest.split(" ", 2);
        String name = parts.length > 1 ? parts[1].strip() : "";
        switch (parts[0]) {
            case "singleplayer" -> minecraft.enterWorld(null, new IntegratedServer(name));
            case "server" -> minecraft.enterWorld(new ServerData(name), null);
            case "none" -> minecraft.enterWorld(null, null);
            default -> out.println("[error] world singleplayer <name>, world server <address> or world none");
        }
    }

    private void tick(int count) {
        for (int tick = 0; tick < count; tick++) {
            // Fabric fires START_CLIENT_TICK before END_CLIENT_TICK on every tick; this stub fires
            // only END_CLIENT_TICK.
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(minecraft);
        }
    }

    /**
     * The open screen gets the key first; when it does not take it, the key mappings bound to it
     * are clicked (and F1 with no screen hides the GUI). Then one tick runs.
     */
    private void press(int key) {
        Screen screen = minecraft.screen;
        if (screen == null || !screen.keyPressed(new KeyEvent(key))) {
            if (screen == null && key == GLFW.GLFW_KEY_F1) {
                minecraft.options.hideGui = !minecraft.options.hideGui;
            }
            KeyMapping.click(key);
        }
        tick(1);
    }

    /**
     * Types one character as the game delivers a keystroke: the key's press to the screen first
     * (Space for a space, the letter or digit key for one), then the character, unless the press
     * closed the screen.
     */
    private void type(int codepoint) {
        Screen screen = openScreen();
        if (codepoint == ' ' || codepoint < 128 && Character.isLetterOrDigit(codepoint)) {
            screen.keyPressed(new KeyEvent(key(codepoint == ' ' ? "SPACE" : Character.toString(codepoint))));
        }
        if (minecraft.screen == screen) {
            screen.charTyped(new CharacterEvent(codepoint));
        }
    }

    /**
     * Clicks the middle of the first widget whose label is the text.
     */
    private void click(String label) {
        for (AbstractWidget widget : openScreen().children()) {
            if (widget.getMessage().getString().equals(label)) {
                openScreen().mouseClicked(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0);
                return;
            }
        }
        out.println("[error] No widget labelled '" + label + "'");
    }

    private void printScreen() {
        if (minecraft.screen == null) {
            out.println("[screen] none");
            return;
        }
        out.println("[screen] " + minecraft.screen.getTitle().getString());
        for (AbstractWidget widget : minecraft.screen.children()) {
            out.println("  " + (widget instanceof EditBox ? "box " : "button ") + widget.getMessage().getString()
                    + (widget instanceof EditBox box ? " = \"" + box.getValue() + "\"" : "")
                    + (widget.isFocused() ? " (focused)" : "") + (widget.active ? "" : " (inactive)"));
        }
    }

    private Minecraft inWorld() {
        if (minecraft.player == null) {
            throw new IllegalStateException("Not in a world.");
        }
        return minecraft;
    }

    private Screen openScreen() {
        if (minecraft.screen == null) {
            throw new IllegalStateException("No screen is open.");
        }
        return minecraft.screen;
    }

    private static int key(String name) {
        String upper = name.strip().toUpperCase(Locale.ROOT);
        if (upper.length() == 1 && upper.charAt(0) >= 'A' && upper.charAt(0) <= 'Z') {
            return GLFW.GLFW_KEY_A + (upper.charAt(0) - 'A');
        }
        if (upper.length() == 1 && upper.charAt(0) >= '0' && upper.charAt(0) <= '9') {
            return GLFW.GLFW_KEY_0 + (upper.charAt(0) - '0');
        }
        Integer key = NAMED_KEYS.get(upper);
        if (key == null) {
            throw new IllegalArgumentException("Unknown key: " + name);
        }
        return key;
    }
}
