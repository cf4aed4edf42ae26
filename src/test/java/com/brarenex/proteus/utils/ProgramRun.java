package com.brarenex.proteus.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Test helper: runs the utility's Main in a child JVM on the test classpath, as its users run it,
 * optionally with extra environment variables and behind a wrapper command.
 */
final class ProgramRun {
	/**
	 * The child uses the same Java installation as the running tests.
	 */
	static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();

	final int exitCode;
	final String output;

	private ProgramRun(int exitCode, String output) {
		this.exitCode = exitCode;
		this.output = output;
	}

	static ProgramRun run(String... args) throws IOException, InterruptedException {
		return run(Map.of(), List.of(), args);
	}

	static ProgramRun run(Map<String, String> env, List<String> wrapper, String... args)
			throws IOException, InterruptedException {
		// The wrapper comes first, so it prefixes the java command, as unshare or setpriv do.
		List<String> command = new ArrayList<String>(wrapper);
		// The whole test classpath is passed, so Main and its dependencies load as they do in the
		// tests.
		command.addAll(List.of(JAVA, "-cp", System.getProperty("java.class.path"), Main.class.getName()));
		command.addAll(Arrays.asList(args));
		return exec(env, command);
	}

	/** Runs any command; stdout and stderr are read together. */
	static ProgramRun exec(Map<String, String> env, List<String> command) throws IOException, InterruptedException {
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		// These variables are added to the inherited environment; they do not replace it.
		builder.environment().putAll(env);
		Process process = builder.start();
		// All output is read before waitFor, so a child that fills the pipe never blocks forever.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new ProgramRun(process.waitFor(), output);
	}
}
