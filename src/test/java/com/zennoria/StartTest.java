/*
 * Starts the game's Main class in a child JVM on this test's classpath, writes the script lines to
 * its standard input, and returns its standard output, then its standard error, which goes to a
 * log file. The second test runs the game three times on one game directory. It checks that world
 * files under config/zennoria/worlds survive a restart, lose invalid entries, and are set aside
 * when unreadable.
 */
package com.zennoria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The stand-in game started as its own process, as mvn exec:java starts it, and started again on
 * the same game directory.
 */
class StartTest {
	@TempDir
	Path dir;

	/**
	 * Runs the game on the lines and returns its standard output, then its standard error.
	 */
	private List<String> run(String... lines) throws IOException, InterruptedException {
		// Standard error goes to a file, not a pipe, so only one stream is read and a full error
		// pipe cannot stall the child.
		Path log = dir.resolve("log.txt");
		Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "net.minecraft.client.main.Main", dir.resolve("game").toString())
				.redirectError(log.toFile()).start();
		// Closing the stream gives the child end of input after the last line.
		try (OutputStream input = process.getOutputStream()) {
			input.write(String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
		}
		// Standard output is read to its end before waitFor, whose exit code must be 0.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, process.waitFor());
		return List.of(output, Files.readString(log));
	}

	private Path worlds() {
		return dir.resolve("game/config/zennoria/worlds");
	}

	@Test
	void gameLoadsTheModFromItsManifest() throws Exception {
		Path shot = dir.resolve("hud.png");
		List<String> run = run("/zennoria waypoint", "world singleplayer First", "/zennoria waypoint add Home", "press V", "press V",
				"press M", "screen", "press ESCAPE", "health 0", "tick", "shot " + shot);
		assertTrue(run.get(1).contains("Waypoint Compass Bar initialized."), run.get(1));
		assertEquals(List.of("[chat] Waypoint usage: name, quick, add/remove, hide/show, favorite, color/randomcolor, list, clear",
				"[chat] Added waypoint 'Home' at your current location.", "[chat] Waypoint Compass Bar HUD: OFF",
				"[chat] Waypoint Compass Bar HUD: ON", "[screen] Waypoint Manager"), run.get(0).lines().limit(5).toList());
		assertTrue(run.get(0).endsWith("[chat] Waypoint Compass Bar saved your death location.\n"), run.get(0));
		assertEquals(1, Files.list(worlds()).count());
		assertNotEquals(0xFF35506B, ImageIO.read(shot.toFile()).getRGB(200, 8));
	}

	@Test
	void waypointsAreSavedAtOnceAndReadBackAfterARestart() throws Exception {
		// Home and Portal share one world across two dimensions and Shop is in a server world, so
		// two files are written.
		run("world singleplayer Saved", "/zennoria waypoint add Home", "dimension minecraft:the_nether", "/zennoria waypoint add Portal",
				"world server Play.Example.org", "/zennoria waypoint add Shop");
		List<Path> files = Files.list(worlds()).toList();
		assertEquals(2, files.size());
		// The file names are not known here, so the saved world is found by its content.
		Path saved = files.stream().filter(file -> {
			try {
				return Files.readString(file).contains("Portal");
			} catch (IOException exception) {
				throw new IllegalStateException(exception);
			}
		}).findFirst().orElseThrow();
		String json = Files.readString(saved);
		assertTrue(json.contains("\n  \"worldLabel\": \"singleplayer:Saved\",\n  \"waypoints\": [\n    {"), json);

		JsonObject file = JsonParser.parseString(json).getAsJsonObject();
		// The first entry has a dimension without a namespace and the second a blank name; the
		// validator rejects both.
		file.getAsJsonArray("waypoints").add(JsonParser.parseString("{\"name\": \"Bad Dimension\", \"type\": \"MANUAL\", \"dimension\": \"Overworld\"}"));
		file.getAsJsonArray("waypoints").add(JsonParser.parseString("{\"name\": \" \", \"type\": \"MANUAL\", \"dimension\": \"minecraft:overworld\"}"));
		Files.writeString(saved, file.toString());

		// The server address matches despite its case and trailing space, but singleplayer "saved"
		// is a different world from "Saved" and lists nothing.
		String output = run("world singleplayer Saved", "/zennoria waypoint list", "dimension minecraft:the_nether", "/zennoria waypoint list",
				"world server play.example.org ", "/zennoria waypoint list", "world singleplayer saved", "/zennoria waypoint list").get(0);
		assertEquals(List.of("[chat] Home [manual] 0 64 0 (0m)", "[chat] Portal [manual] 0 64 0 (0m)", "[chat] Shop [manual] 0 64 0 (0m)",
				"[chat] No Waypoint Compass Bar waypoints in this dimension."),
				output.lines().filter(line -> !line.contains("waypoints in this dimension (")).toList());
		// After that load, the file no longer holds the rejected entry.
		assertTrue(!Files.readString(saved).contains("Bad Dimension") && Files.readString(saved).contains("Portal"));

		// A hand edit that breaks the JSON: the file is moved aside before the empty list replaces it.
		Files.writeString(saved, json.replace("\"Portal\"", "\"Portal\","));
		run("world singleplayer Saved", "/zennoria waypoint list");
		assertTrue(Files.readString(saved.resolveSibling(saved.getFileName() + ".bak")).contains("Portal"));
	}
}
