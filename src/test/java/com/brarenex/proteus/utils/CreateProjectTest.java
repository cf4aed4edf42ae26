/*
 * Runs create_project in a child JVM and checks the project it builds from a sample examples tree,
 * which a shell script from stubs lays out under the temporary folder first. The checks cover
 * renamed packages and IDE settings, no leftover Example files, com.example text or model, ui,
 * automation and artifacts folders, and exactly one git commit. A second run into the same folder
 * must fail with exit code 1 and leave HEAD unchanged.
 */
package com.brarenex.proteus.utils;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CreateProjectTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void createsRenamedProjectFromBaseExample() throws Exception {
		File gitConfig = temp.newFile("gitconfig");
		Files.writeString(gitConfig.toPath(), "[user]\n\tname = Tester\n\temail = tester@localhost\n");
		// GIT_CONFIG_GLOBAL makes git read this file instead of the user's global config, so every
		// child process below commits with a fixed name and email.
		Map<String, String> env = Map.of("GIT_CONFIG_GLOBAL", gitConfig.getPath());
		ProgramRun stub = ProgramRun.exec(env, List.of("bash", "stubs/proteus-examples.sh",
				new File(temp.getRoot(), "proteus-examples").getPath()));
		// The run's output is the assertion message, so a failed step shows what the child
		// printed.
		assertEquals(stub.output, 0, stub.exitCode);

		String workspace = temp.getRoot() + "/ws";
		ProgramRun run = ProgramRun.run(env, List.of(), "create_project", "-name", "acme", "-bfolder", workspace, "-v");
		Path project = Path.of(workspace, "acme");
		assertEquals(run.output, 0, run.exitCode);
		assertThat(run.output, containsString("--Log {INFO}: Initialized empty Git repository"));
		// Trimming first lets trailing newlines pass while still requiring the success message to
		// be the last thing printed, with the absolute project path, e.g. /tmp/junit1/ws/acme.
		assertTrue(run.output.trim().endsWith("Project created!  Base directory can be located at: " + project + "."));

		assertTrue(Files.exists(project.resolve("build.gradle")));
		assertThat(Files.readString(project.resolve("src/main/java/com/acme/app/package-info.java")),
				containsString("com.acme.app"));
		assertThat(Files.readString(project.resolve(".idea/runConfigurations/Tomcat_CTW.xml")),
				containsString("<module name=\"acme\" />"));
		assertThat(Files.readString(project.resolve(".idea/vcs.xml")), not(containsString("$PROJECT_DIR$/..")));
		List<Path> files;
		try (Stream<Path> walk = Files.walk(project)) {
			files = walk.filter(file -> Files.isRegularFile(file) && !file.startsWith(project.resolve(".git")))
					.collect(Collectors.toList());
		}
		for (Path file : files) {
			assertFalse(file.toString(), file.getFileName().toString().startsWith("Example"));
			// Only whole folder segments match, so .../com/acme/app/ui/Foo.java fails while a file
			// named ui.txt would not.
			assertFalse(file.toString(), file.toString().matches(".*/(model|ui|automation|artifacts)/.*"));
			assertThat(file.toString(), Files.readString(file), not(containsString("com.example")));
		}
		assertFalse(Files.exists(project.resolve("example-app")));

		// %s prints one subject line per commit, so output equal to a single message proves a
		// single commit.
		ProgramRun log = ProgramRun.exec(env, List.of("git", "-C", project.toString(), "log", "--format=%s"));
		assertEquals("Created new project: acme", log.output.trim());

		List<String> head = List.of("git", "-C", project.toString(), "rev-parse", "HEAD");
		// HEAD is read before and after the refused run to show that it committed nothing.
		String commit = ProgramRun.exec(env, head).output;
		run = ProgramRun.run(env, List.of(), "create_project", "-name", "acme", "-bfolder", workspace);
		assertEquals(run.output, 1, run.exitCode);
		assertThat(run.output, containsString("Folder: " + project + " already exists and is not empty."));
		assertEquals(commit, ProgramRun.exec(env, head).output);
	}
}
