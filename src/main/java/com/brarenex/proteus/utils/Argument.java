/*
 * Defines every command-line option as an enum constant holding its trigger, help text, a current
 * value and a required flag, and parses a token stack into those constants. Each constant is a
 * single shared instance, so parsing writes the parsed value straight into the constant, and later
 * reads of getValue anywhere see the last value set. getArguments repeatedly calls getArgument
 * until the stack is empty. Each getArgument call pops one trigger, plus the next token for
 * options that take a value, and hands back the constant together with the same stack.
 */
package com.brarenex.proteus.utils;

import java.util.ArrayList;
import java.util.Stack;

public enum Argument {
	hostname("", "-host", "The host name of the site you wish to add or map.  Example: 'example.site.com'."),
	projectname("", "-name", "The name of the proteus project you wish to create."),
	webfolder("Web", "-web", "The folder you wish to map with webdav that is located within your site's Web folder."
			+ "  If left blank, defaults to the entire Web folder."),
	libfolder("Libraries", "-lib", "The folder you wish to map with webdav that is located within the proteus "
			+ "server's Libraries folder.  If left blank, defaults to the entire Libraries folder."),
	helparg(false, "-h", "Will print out this command's help information, including all arguments and their use."),
	basehost("localhost:8080", "-bhost", "The base host value for accessing files on the proteus server."
			+ "  Defaults to localhost:8080."),
	basefolder("/opt/maps", "-bfolder", "The base local folder for mapping webdav.  Defaults to /opt/maps."),
	ip("127.1.1.111", "-ip", "The IP address of the specified host that you wish to add into the list of hosts"
			+ " available on your local machine."),
	noforward(false, "-noforward", "Will tell the add_site command to skip the port forwarding section of that"
			+ " command.  By default, this is false, indicating that port forwarding will take place."),
	verbose(false, "-v", "Will run the command with more verbose logging within the console.  Used primarily for"
			+ " debugging issues."),
	up(false, "-up", "Tells the command to bring a daemon up (primarily used in conjunction with the test_grid"
			+ " command)."),
	down(false, "-down", "Tells the command to bring a daemon down (primarily used in conjunction with the test_grid"
			+ " command."),
	firefox(0, "-firefox", "Tells test_grid the number of firefox nodes to bring up."),
	chrome(0, "-chrome", "Tells test_grid the number of chrome nodes to bring up."),
	phantomjs(0, "-phantomjs", "Tells test_grid the number of phantomjs nodes to bring up.");
	
	/**
	 * Current value, holding a Boolean, String or Integer depending on the option. It starts as
	 * the constructor default and is overwritten both by Command's per-command defaults and by
	 * parsed tokens.
	 */
	private Object _value;
	private String _desc;
	private final String _trigger;
	
	public Object getValue() {
		return _value;
	}
	public void setValue(Object value) {
		_value = value;
	}
	public String getDesc() {
		return _desc;
	}
	public String getTrigger() {
		return _trigger;
	}
	
	/**
	 * Not set by the constructor; it stays false until Command's defaulting step marks it for the
	 * command being run.
	 */
	private boolean _required = false;
	public boolean isRequired() {
		return _required;
	}
	public void isRequired(boolean required) {
		_required = required;
	}
	
	private Argument(Object value, String trigger, String desc) {
		setValue(value);
		_desc = desc;
		_trigger = trigger;
	}
	
	/**
	 * Consumes the whole stack, which is changed in place. For the tokens -host a.com -v the list
	 * is [hostname, verbose], hostname now holds "a.com" and verbose holds true. A repeated
	 * trigger appears twice in the list and keeps its last value.
	 */
	public static ArrayList<Argument> getArguments(Stack<String> args) {
		ArrayList<Argument> arguments = new ArrayList<Argument>();
		while (!args.empty()) {
			ArgumentEntry entry = getArgument(args);
			arguments.add(entry.getKey());
			args = entry.getValue();
		}
		return arguments;
	}
	
	private static ArgumentEntry getArgument(Stack<String> args) {
		Argument arg;
		String argValue;
		// The top token must be a trigger. Value-taking triggers pop one more token, so a
		// value-taking trigger with nothing after it makes pop throw EmptyStackException.
		String argumentTrigger = args.pop();
		switch(argumentTrigger) {
			case "-host":
				arg = hostname;
				argValue = args.pop();
				arg.setValue(argValue);
				break;
			case "-name":
				arg = projectname;
				argValue = args.pop();
				arg.setValue(argValue);
				break;
			case "-web":
				arg = webfolder;
				argValue = args.pop();
				arg.setValue(argValue);
				break;
			case "-lib":
				arg = libfolder;
				argValue = args.pop();
				arg.setValue(argValue);
				break;
			// Flag options take no value token and are set to true just by appearing.
			case "-h":
				arg = helparg;
				arg.setValue(true);
				break;
			case "-bhost":
				arg = basehost;
				argValue = args.pop();
				arg.setValue(argValue);
				break;
			case "-bfolder":
				arg = basefolder;
				argValue = args.pop();
				arg.setValue(argValue);
				break;
			case "-ip":
				arg = ip;
				argValue = args.pop();
				arg.setValue(argValue);
				break;
			case "-noforward":
				arg = noforward;
				arg.setValue(true);
				break;
			case "-v":
				arg = verbose;
				arg.setValue(true);
				break;
			case "-up":
				arg = up;
				arg.setValue(true);
				break;
			case "-down":
				arg = down;
				arg.setValue(true);
				break;
			case "-firefox":
				arg = firefox;
				// The node count is kept as the token String as given.
				argValue = args.pop();
				arg.setValue(argValue);
				break;
			case "-chrome":
				arg = chrome;
				argValue = args.pop();
				arg.setValue(argValue);
				break;
			case "-phantomjs":
				arg = phantomjs;
				argValue = args.pop();
				arg.setValue(argValue);
				break;
			// An unknown token ends parsing with an exception after printing the message; this
			// includes a value placed where a trigger is expected.
			default:
				String message = "Argument trigger not registered as a valid agument: " + argumentTrigger;
				System.out.println(message);
				throw new IllegalArgumentException(message );
		}
		return new ArgumentEntry(arg, args);
	}
}
