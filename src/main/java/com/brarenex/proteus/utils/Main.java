/*
 * Entry point that turns the raw command-line array into a stack whose top is the first token. It
 * resolves that stack to a configured Command, passes it to CommandExecutor.getExecutor and runs
 * execute on the result.
 */
package com.brarenex.proteus.utils;

import java.util.Stack;

public class Main {

	public static void main(String[] args) {
		Command command = getCommand(args);
		CommandExecutor.getExecutor(command).execute();
	}
	
	public static Command getCommand(String[] args) {
		// With no tokens there is no command name to pop, so the full help listing is printed and
		// an exception is thrown.
		if (args.length < 1) {
			String message = "No arguments detected.";
			System.out.println(getCommandErrorMessage(message));
			throw new IllegalArgumentException(message);
		}
		return Command.getCommand(getArgStack(args));
	}

	public static String getCommandErrorMessage(String errorMessage) {
		StringBuilder message = new StringBuilder();
		message.append(errorMessage + "  Please supply one of the following commands and their respective arguments: ");
		message.append(System.getProperty("line.separator"));
		for (Command command: Command.values()) {
			message.append(command.getDesc());
		}
		return message.toString();
	}

	public static Stack<String> getArgStack(String[] args) {
		Stack<String> argStack = new Stack<String>();
		// Pushing from the last element down leaves args[0] on top. For add_site -host x this
		// pushes x, -host, add_site, so the first pop yields add_site.
		for (int i = args.length - 1; i >= 0; i--) {
			argStack.push(args[i]);
		}
		return argStack;
	}
}
