package com.zennoria;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.main.Main;

/**
 * The stand-in game, started once per test class (each class runs in its own JVM), played line
 * by line as a user would.
 */
final class Game {
	private final ByteArrayOutputStream output = new ByteArrayOutputStream();
	private final Main main;

	Game(Path dir) throws Exception {
		this.main = new Main(dir, new PrintStream(output, true, StandardCharsets.UTF_8));
	}

	/**
	 * Plays the lines and returns what they printed.
	 */
	List<String> play(String... lines) {
		output.reset();
		for (String line : lines) {
			main.handle(line);
		}
		return output.toString(StandardCharsets.UTF_8).lines().toList();
	}

	/**
	 * The waypoint lines that /zennoria waypoint list prints.
	 */
	List<String> list() {
		List<String> lines = play("/zennoria waypoint list");
		return lines.subList(Math.min(1, lines.size()), lines.size()).stream().map(line -> line.substring("[chat] ".length())).toList();
	}

	String title() {
		return Minecraft.getInstance().screen == null ? "none" : Minecraft.getInstance().screen.getTitle().getString();
	}

	List<String> labels() {
		return Minecraft.getInstance().screen.children().stream().map(widget -> widget.getMessage().getString()).toList();
	}

	String box(String label) {
		return ((EditBox) widget(label)).getValue();
	}

	AbstractWidget widget(String label) {
		return Minecraft.getInstance().screen.children().stream()
				.filter(widget -> widget.getMessage().getString().equals(label)).findFirst().orElseThrow();
	}

	/**
	 * One second of frames, as a shot draws them.
	 */
	BufferedImage frame() {
		return main.frames();
	}

	/**
	 * The open screen alone, drawn once.
	 */
	BufferedImage screenFrame() {
		BufferedImage image = new BufferedImage(854, 480, BufferedImage.TYPE_INT_ARGB);
		Minecraft.getInstance().screen.extractRenderState(new GuiGraphicsExtractor(image), -1, -1, 1.0F);
		return image;
	}

	/**
	 * Whether a pixel in the rectangle is within 24 of the colour on every channel.
	 */
	static boolean hasColor(BufferedImage image, int rgb, int left, int top, int right, int bottom) {
		for (int y = top; y < bottom; y++) {
			for (int x = left; x < right; x++) {
				int pixel = image.getRGB(x, y);
				boolean near = true;
				for (int shift = 0; shift <= 16; shift += 8) {
					near &= Math.abs((pixel >> shift & 0xFF) - (rgb >> shift & 0xFF)) <= 24;
				}
				if (near) {
					return true;
				}
			}
		}
		return false;
	}
}
