/*
 * Checks the command-line surface: no arguments lists every command's description, and unknown
 * commands, unknown flags or missing required flags fail with a nonzero code. -h prints help even
 * when required flags are absent.
 */
package com.brarenex.proteus.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.CoreMatchers.containsString;

import org.junit.Test;

public class SurfaceTest {

	@Test
	public void noArgumentsListsEveryCommand() throws Exception {
		ProgramRun run = ProgramRun.run();
		assertNotEquals(0, run.exitCode);
		assertThat(run.output, containsString("No arguments detected."));
		// Because the loop covers every Command value, each new command's description must also
		// appear in this listing.
		for (Command command : Command.values()) {
			assertThat(run.output, containsString(command.getDesc()));
		}
	}

	@Test
	public void badCommandsAndArgumentsAreRefused() throws Exception {
		ProgramRun run = ProgramRun.run("deploy");
		assertNotEquals(0, run.exitCode);
		assertThat(run.output, containsString("Command not recognized: deploy."));

		run = ProgramRun.run("create_project", "-x");
		assertNotEquals(0, run.exitCode);
		assertThat(run.output, containsString("Argument trigger not registered as a valid agument: -x"));

		// -web is given but -host is not, so the message must name only -host.
		run = ProgramRun.run("map_webdav", "-web", "css");
		assertNotEquals(0, run.exitCode);
		assertThat(run.output, containsString("Missing Required Argument(s) for Command: map_webdav: -host"));
	}

	@Test
	public void helpSkipsRequiredArguments() throws Exception {
		ProgramRun run = ProgramRun.run("add_site", "-h");
		assertEquals(run.output, 0, run.exitCode);
		assertThat(run.output, containsString(Command.add_site.getDesc()));
	}
}
