package com.brarenex.proteus.utils;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** test_grid against the stand-in Docker engine of stubs/docker, holding only the hub's image at first. */
public class TestGridTest {

	/**
	 * Engine child process; its output is inherited, so the engine's messages appear in the test
	 * log.
	 */
	private Process _engine;

	@Before
	public void startEngine() throws Exception {
		_engine = new ProcessBuilder(ProgramRun.JAVA, "stubs/docker/DockerEngine.java", "selenium/hub:2.44.0")
				.inheritIO().start();
		// Polls port 2376 every 100 ms until a connection is accepted; it rethrows the last error
		// after 301 attempts, about 30 seconds, or at once if the engine process has died.
		for (int i = 0; ; i++) {
			try (Socket socket = new Socket("localhost", 2376)) {
				return;
			} catch (java.io.IOException e) {
				if (i == 300 || !_engine.isAlive()) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	@After
	public void stopEngine() {
		_engine.destroy();
	}

	private static String containers() throws Exception {
		// all=1 asks for stopped containers too, so the exited hub can be checked at the end.
		try (InputStream in = new URL("http://localhost:2376/v1.16/containers/json?all=1").openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void bringsGridUpAndDown() throws Exception {
		ProgramRun run = ProgramRun.run("test_grid", "-firefox", "1");
		assertThat(run.output, containsString("Hub is not running."));
		assertEquals("[]", containers());

		run = ProgramRun.run("test_grid", "-up");
		assertEquals(run.output, 0, run.exitCode);
		assertThat(run.output, containsString("Hub Container started!"));
		// Occurrences are counted as split pieces minus one; this relies on the phrase not ending
		// the output, since split drops trailing empty strings.
		assertEquals(run.output, 6, run.output.split("Grid Node container started!").length - 1);
		for (String browser : new String[] {"firefox", "chrome", "phantomjs"}) {
			assertEquals(run.output, 2, run.output.split("Browser: " + browser + "\\.").length - 1);
		}

		run = ProgramRun.run("test_grid", "-chrome", "1");
		// Node numbering continues after the six nodes from -up, so this node is selenium-node-7.
		assertThat(run.output, containsString("Name: selenium-node-7. Browser: chrome."));

		run = ProgramRun.run("test_grid", "-down");
		assertEquals(run.output, 0, run.exitCode);
		// Container names are printed in brackets with a leading slash, and all seven nodes must
		// be removed.
		assertEquals(run.output, 7, run.output.split("Container removed! Name: \\[/selenium-node-").length - 1);
		assertThat(run.output, containsString("Container stopped! Name: [/selenium-hub]"));
		assertThat(run.output, containsString("Grid is now down!"));
		String left = containers();
		assertThat(left, containsString("\"Names\":[\"/selenium-hub\"]"));
		assertThat(left, containsString("\"Status\":\"Exited\""));
		assertThat(left, not(containsString("selenium-node")));

		run = ProgramRun.run("test_grid", "-down");
		assertThat(run.output, containsString("Grid is not running."));
	}
}
