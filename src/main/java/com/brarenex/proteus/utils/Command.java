/*
 * Defines the four commands the tool accepts, each with the Argument constants it allows and its
 * help text, and turns a token stack into a configured command. getCommand pops the command name
 * and passes the rest to mapArgs. mapArgs first resets that command's arguments to their defaults
 * and required flags, then parses the remaining tokens into the shared Argument constants. Last,
 * it checks that every required argument appeared, unless help was asked for. The chosen Command
 * constant is returned unchanged, and the parsed values are read back through the Argument
 * constants, since nothing is copied into the Command.
 */
package com.brarenex.proteus.utils;

import java.util.ArrayList;
import java.util.Stack;

public enum Command {
	/**
	 * These help texts are printed on errors by getArg, mapArgs and setDefaultsForArgs, and Main
	 * joins all of them when the command is unknown or missing.
	 */
	create_project(new Argument[]{Argument.helparg, Argument.projectname, Argument.basefolder, Argument.verbose},
			"Command: create_project\n"
			+ "\t Will create a new Proteus project with the specified name.\n"
			+ "\t Arguments ([trigger] [arguments] [description]):\n"
			+ "\t Required:\n"
			+ "\t\t -name [name] The name of the project to create.\n"
			+ "\t Optional:\n"
			+ "\t\t -h none Will tell the utility to print out this description.\n"
			+ "\t\t -bfolder [path] The root folder that the project will be created in.  Defaults to /opt/workspaces/[name]\n"
			+ "\t\t -v none Will tell the CommandExecutor to execute the command with logging being sent to the console.\n"
			+ "Done\n"),
	
	add_site(new Argument[]{Argument.helparg, Argument.hostname, Argument.ip, Argument.noforward, Argument.verbose}, 
			"Command: add_site\n"
			+ "\t Will add a new site into the local list of hosts on your machine.\n"
			+ "\t Arguments ([trigger] [arguments] [description]):\n"
			+ "\t Required:\n"
			+ "\t\t -host [host] The host name of the site to add. Example: -host \"example.site.com\"\n"
			+ "\t Optional:\n"
			+ "\t\t -h none Will tell the utility to print out this description.\n"
			+ "\t\t -ip [ip] The ip address to associate the host with.  Defaults to 127.1.1.111 and increments.\n"
			+ "\t\t -noforward none Will tell the utility to skip the port forwarding section of adding a site.\n"
			+ "\t\t -v none Will tell the CommandExecutor to execute the command with logging being sent to the console.\n"
			+ "Done\n"),
	
	map_webdav(new Argument[]{Argument.helparg, Argument.webfolder, Argument.libfolder, Argument.basefolder,
			Argument.basehost, Argument.hostname, Argument.verbose},
			"Command: map_webdav\n"
			+ "\t Will create a new local machine mount point that maps Proteus server\n"
			+ "\t folders using webdav.\n"
			+ "\t Arguments ([trigger] [arguments] [description]):\n"
			+ "\t Required:\n"
			+ "\t\t -host [host] The host name of the site that the mappings will come from.\n"
			+ "\t Optional:\n"
			+ "\t\t -h none Will tell the utility to print out this description.\n"
			+ "\t\t -web [folder] The folder on the server to map that is located within the host's Web folder.  Defaults to\n"
			+ "\t\t\t the main Web folder.\n"
			+ "\t\t -lib [folder] The folder on the server to map that is located within the base host's Libraries folder.\n"
			+ "\t\t\t Defaults to the main Libraries folder.\n"
			+ "\t\t -bfolder [path] The root folder that the project will be created in.  Defaults to /opt/maps/[host]\n"
			+ "\t\t -bhost [host] The base Proteus server host that all sites are stored on.  Defaults to localhost:8080.\n"
			+ "\t\t -v none Will tell the CommandExecutor to execute the command with logging being sent to the console.\n"
			+ "Done\n"),
	
	test_grid(new Argument[]{Argument.helparg, Argument.up, Argument.down, Argument.firefox, Argument.chrome,
			Argument.phantomjs, Argument.verbose},
			"Command: test_grid\n"
			+ "\t Will send instructions to docker for bringing up or down a selenium grid for use with automated test scripts.\n"
			+ "\t Arguments ([trigger] [arguments] [description]):\n"
			+ "\t Optional:\n"
			+ "\t\t -h none Will tell the utility to print out this description.\n"
			+ "\t\t -up none Will tell the utility to bring up a selenium testing grid with the default nodes (2 of each).\n"
			+ "\t\t -down none Will tell the utility to bring any selenium testing grids down.\n"
			+ "\t\t -firefox [number] Will tell the utility to bring up the specified number of firefox nodes on the grid.\n"
			+ "\t\t -chrome [number] Will tell the utility to bring up the specified number of chrome nodes on the grid.\n"
			+ "\t\t -phantomjs [number] Will tell the utility to bring up the specified number of phantomjs nodes on the grid.\n"
			+ "\t\t -v none Will tell the DockerClient to execute the command with logging being sent to the console.\n"
			+ "Done\n");
	
	private Argument[] _args;
	private String _desc;
	
	private Command(Argument[] args, String desc) {
		_args = args;
		_desc = desc;
	}
	
	public Argument[] getArgs() {
		return _args;
	}
	
	public String getDesc() {
		return _desc;
	}
	
	/**
	 * Looks up the argument by trigger in this command's list. The list holds the same enum
	 * singletons, so a match returns the very constant passed in. The call therefore mainly checks
	 * that the argument belongs to the command, and if it does not, it prints the help text and
	 * throws.
	 */
	public Argument getArg(Argument arg) {
		boolean argFound = false;
		for (Argument candidate : getArgs()) {
			if (arg.getTrigger().equals(candidate.getTrigger())) {
				arg = candidate;
				argFound = true;
			}
		}
		if (!argFound) {
			String message = "Argument: " + arg.getTrigger() + " not found for Command: " + toString();
			System.out.println(message + "\n" + this.getDesc());
			throw new IllegalArgumentException(message);
		}
		return arg;
	}
	
	public static Command getCommand(Stack<String> args) {
		Command command;
		// The top token is the command name, which Main's getArgStack places there from args[0];
		// what is left on the stack are its arguments.
		String commandString = args.pop();
		switch (commandString) {
			case "create_project":
				command = create_project;
				command = mapArgs(command, args);
				break;
			case "add_site":
				command = add_site;
				command = mapArgs(command, args);
				break;
			case "map_webdav":
				command = map_webdav;
				command = mapArgs(command, args);
				break;
			case "test_grid":
				command = test_grid;
				command = mapArgs(command, args);
				break;
			// An unknown name prints the help text of every command before throwing.
			default:
				String message = "Command not recognized: " + commandString + ".";
				System.out.println(Main.getCommandErrorMessage(message));
				throw new IllegalArgumentException(message);
		}
		return command;
	}
	
	private static Command mapArgs(Command command, Stack<String> args) {
		// Defaults must go first because they write into the same shared constants the parser
		// writes into. If parsing ran first, the defaults would overwrite the user's values.
		command = setDefaultsForArgs(command);
		ArrayList<Argument> arguments = Argument.getArguments(args);
		
		ArrayList<Argument> missingReqArguments = new ArrayList<Argument>();
		// A command argument counts as set when some parsed argument has the same trigger; only
		// the unset ones flagged required are collected.
		for (Argument cArg : command.getArgs()) {
			boolean argSet = false;
			for (Argument arg : arguments) {
				if (cArg.getTrigger().equals(arg.getTrigger())) {
					cArg = arg;
					argSet = true;
				}
			}
			if (!argSet && cArg.isRequired()) {
				missingReqArguments.add(cArg);
			}
		}
		
		// The Boolean cast relies on setDefaultsForArgs having set helparg to false and on the -h
		// trigger setting it to true. With create_project -h, projectname is missing but help is
		// set, so no exception is thrown and the command is returned.
		if (missingReqArguments.size() > 0 && !(Boolean)command.getArg(Argument.helparg).getValue()) {
			StringBuilder argumentList = new StringBuilder();
			for (Argument missing : missingReqArguments) {
				argumentList.append(missing.getTrigger() + " ");
			}
			String message = "Missing Required Argument(s) for Command: " + command.toString() + ": " + argumentList.toString();
			System.out.println(message + "\n" + command.getDesc());
			throw new IllegalArgumentException(message);
		}
		return command;
	}
	
	/**
	 * Resets the value and required flag of every argument in the command's list, because each
	 * Argument constant keeps whatever an earlier call or parse left in it. The same constant can
	 * get different defaults per command: basefolder becomes /opt/workspaces for create_project
	 * but /opt/maps for map_webdav.
	 */
	private static Command setDefaultsForArgs(Command command) {
		switch (command) {
			case create_project:
				for (Argument arg : command.getArgs()) {
					switch (arg) {
						case helparg:
							arg.setValue(false);
							arg.isRequired(false);
							break;
						// The project name gets no value here, so it keeps its current value; it
						// only becomes required.
						case projectname:
							arg.isRequired(true);
							break;
						case basefolder:
							arg.setValue("/opt/workspaces");
							arg.isRequired(false);
							break;
						case verbose:
							arg.setValue(false);
							arg.isRequired(false);
							break;
						// Any argument in the command's array without a case here stops defaulting
						// with an exception, so adding an argument to a command needs a matching
						// case.
						default:
							String message = "Argument is not listed in mapping for this command. ";
							System.out.println(message + "\n" + command.getDesc());
							throw new IllegalArgumentException(message);
					}
				}
				break;
			case add_site:
				for (Argument arg : command.getArgs()) {
					switch (arg) {
						case helparg:
							arg.setValue(false);
							arg.isRequired(false);
							break;
						case verbose:
							arg.setValue(false);
							arg.isRequired(false);
							break;
						// hostname becomes required here as well and, like projectname, keeps its
						// current value.
						case hostname:
							arg.isRequired(true);
							break;
						// ip is reset to the same address the constructor gives it, so a value
						// from an earlier parse does not carry over.
						case ip:
							arg.setValue("127.1.1.111");
							arg.isRequired(false);
							break;
						case noforward:
							arg.setValue(false);
							arg.isRequired(false);
							break;
						default:
							String message = "Argument is not listed in mapping for this command. ";
							System.out.println(message + "\n" + command.getDesc());
							throw new IllegalArgumentException(message);
					}
				}
				break;
			case map_webdav:
				for (Argument arg : command.getArgs()) {
					switch (arg) {
						case helparg:
							arg.setValue(false);
							arg.isRequired(false);
							break;
						case basefolder:
							arg.setValue("/opt/maps");
							arg.isRequired(false);
							break;
						case verbose:
							arg.setValue(false);
							arg.isRequired(false);
							break;
						case hostname:
							arg.isRequired(true);
							break;
						case webfolder:
							arg.setValue("Web");
							arg.isRequired(false);
							break;
						case libfolder:
							arg.setValue("Libraries");
							arg.isRequired(false);
							break;
						case basehost:
							arg.setValue("localhost:8080");
							arg.isRequired(false);
							break;
						default:
							String message = "Argument is not listed in mapping for this command. ";
							System.out.println(message + "\n" + command.getDesc());
							throw new IllegalArgumentException(message);
					}
				}
				break;
			case test_grid:
				for (Argument arg : command.getArgs()) {
					switch (arg) {
						case helparg:
							arg.setValue(false);
							arg.isRequired(false);
							break;
						case verbose:
							arg.setValue(false);
							arg.isRequired(false);
							break;
						case up:
							arg.setValue(false);
							arg.isRequired(false);
							break;
						case down:
							arg.setValue(false);
							arg.isRequired(false);
							break;
						// Node counts reset to 0 here and stay 0 unless their trigger is parsed.
						case firefox:
							arg.setValue(0);
							arg.isRequired(false);
							break;
						case chrome:
							arg.setValue(0);
							arg.isRequired(false);
							break;
						case phantomjs:
							arg.setValue(0);
							arg.isRequired(false);
							break;
						default:
							String message = "Argument is not listed in mapping for this command. ";
							System.out.println(message + "\n" + command.getDesc());
							throw new IllegalArgumentException(message);
					}
				}
				break;
			// Reached only if a Command constant has no case above; each of the four shown
			// constants has one.
			default:
				String message = "Command arguments not mapped within utility.  Please contact an administrator.";
				System.out.println(message);
				throw new IllegalArgumentException(message);
		}
		return command;
	}
	
}
