/*
 * Dispatches a command line to one text command: it matches the words after host, user and
 * password to a command phrase, logs in to the BMC, gives the command its session, parameters and
 * login settings, runs its check and body, and turns the outcome into an exit status.
 */
package com.velvera.ipmi.text;

import com.velvera.ipmi.IPMICMMOEMCommand;
import com.velvera.ipmi.IPMIException;
import com.velvera.ipmi.IPMIInterface;

import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.function.Supplier;

/**
 * The start: java -jar ipmi-text.jar &lt;host&gt; &lt;user&gt; &lt;password&gt; &lt;command words&gt; [parameters]
 */
public class CommandLine {

	private static final Map<String, Supplier<SuperBladeCommand>> COMMANDS = new TreeMap<>(Map.of(
			"ipmi oem x10cfg dns", IPMIOEMDNSStateCommand::new,
			"ipmi oem x10cfg ntp list", IPMIOEMNTPListCommand::new,
			"ipmi oem x10cfg ntp state", IPMIOEMNTPStateCommand::new,
			"ipmi oem x10cfg ntp daylight", IPMIOEMNTPDaylightCommand::new,
			"ipmi oem x10cfg ntp timezone", IPMIOEMNTPTimeZoneCommand::new,
			"ipmi oem x10cfg radius", IPMIOEMRadiusCommand::new,
			"ipmi oem lani", IPMIOEMLANInterfaceCommand::new));

	public static void main(String[] args) {
		System.exit(run(args));
	}

	/**
	 * Runs one command and answers its status.
	 */
	public static int run(String[] args) {
		// Longest match first: for ipmi oem x10cfg ntp state disable, six words miss, five match
		// and disable is the single parameter; with nothing after the password the loop does not
		// run and usage is printed.
		for (int words = args.length - 3; words > 0; words--) {
			Supplier<SuperBladeCommand> command = COMMANDS.get(String.join(" ", Arrays.copyOfRange(args, 3, 3 + words)));
			if (command != null) {
				return run(args, command.get(), Arrays.copyOfRange(args, 3 + words, args.length));
			}
		}
		MOut.get().println("Usage: java -jar ipmi-text.jar <host> <user> <password> <command> [parameters]");
		MOut.get().println("Commands:");
		COMMANDS.keySet().forEach(MOut.get()::println);
		return 1;
	}

	private static int run(String[] args, SuperBladeCommand command, String[] parameters) {
		IPMIInterface session = new IPMIInterface(args[0], args[1], args[2]);
		try {
			session.open();
			command.ipmiCMMOEMCommand = new IPMICMMOEMCommand(session);
		} catch (IPMIException e) {
			// A failed login ends with status 1 before the command sees any parameter.
			MOut.get().println("Login failed: " + e.getMessage());
			session.close();
			return 1;
		}
		try {
			command.parameters = parameters.length == 0 ? null : parameters;
			command.config = new Properties();
			command.config.setProperty("host", args[0]);
			command.config.setProperty("user", args[1]);
			command.config.setProperty("password", args[2]);
			// Status 147 for bad parameters, 149 for any exception, otherwise whatever the command
			// set; the finally block closes the session on all three paths.
			if (!command.preValidate()) {
				return 147;
			}
			command.runCommand();
			return command.statusCode;
		} catch (Exception e) {
			MOut.get().println("Failed: " + e.getMessage());
			return 149;
		} finally {
			session.close();
		}
	}
}
