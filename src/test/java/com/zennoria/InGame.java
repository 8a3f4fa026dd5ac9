package com.zennoria;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.TestInfo;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts one stand-in game for the test class and puts each test in a singleplayer world named
 * after it.
 */
abstract class InGame {
	@TempDir
	static Path dir;
	static Game game;

	@BeforeAll
	static void startGame() throws Exception {
		game = new Game(dir);
	}

	@BeforeEach
	void enterWorld(TestInfo test) {
		// The death tracker waits 40 ticks after a death before it records another.
		game.play("world singleplayer " + test.getDisplayName(), "tick 40");
	}
}
