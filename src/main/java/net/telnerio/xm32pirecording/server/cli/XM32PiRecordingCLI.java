/*
 * Parses the process arguments into the recording server's settings and exposes them through typed
 * getters; it also owns the console reader thread and a JVM shutdown hook. Arguments are parsed
 * twice. The first pass uses a set where nothing is required, so help or version can be asked for
 * without card name and port. Only if neither was given does a second pass run against the set
 * with required options, which throws ParseException when they are absent. The shutdown hook and
 * removeShutdownHook share the interruptInProcess flag.
 */
package net.telnerio.xm32pirecording.server.cli;

import net.telnerio.xm32pirecording.server.XM32PiRecordingServer;
import net.telnerio.xm32pirecording.server.common.ServerProperties;
import net.telnerio.xm32pirecording.server.ecasound.EcasoundRecord;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class XM32PiRecordingCLI {
	
	private static final Logger logger = LogManager.getLogger(XM32PiRecordingCLI.class);
	private static final String DEFAULT_FILEPATH = "/home/pi/";
	private static final String DEFAULT_FILEPREFIX = "XM32PiRec_";
	
	private final XM32PiRecordingServer server;
	private Thread shutdownHook;
	private boolean interruptInProcess = false;
	
	private final XM32PiRecordingCLIOptions exclusiveOptions;
	private final XM32PiRecordingCLIOptions options;
	private CommandLine cmd;
	
	private XM32PiRecConsoleInput consoleInput;
	
	public XM32PiRecordingCLI(XM32PiRecordingServer server, String[] args) throws ParseException {
		this.server = server;
		
		// The console thread is created and started before parsing, so it is already running even
		// if parse throws.
		consoleInput = new XM32PiRecConsoleInput(server);
		exclusiveOptions = new XM32PiRecordingCLIOptions(true);
		options = new XM32PiRecordingCLIOptions(false);
		
		CommandLineParser parser = new DefaultParser();
		cmd = parser.parse(exclusiveOptions, args);
		if (!help() && !version()) {
			cmd = parser.parse(options, args);
		}
		
		addShutdownHook();
	}
	
	private void addShutdownHook() {
		shutdownHook = new Thread(() -> {
			// The flag stops a second pass through the hook and tells removeShutdownHook that
			// shutdown has begun.
			if (!interruptInProcess) {
				interruptInProcess = true;
				logger.warn("Caught shutdown signal");
				server.interrupt();
				// Waiting for the server keeps the JVM from exiting until the server thread has
				// finished, because the JVM waits for shutdown hooks to return.
				if (server.isAlive()) {
					try {
						server.join();
					} catch (InterruptedException e) { /* ignore */ }
				}
			}
		});
		
		Runtime.getRuntime().addShutdownHook(shutdownHook);
	}
	
	public void removeShutdownHook() {
		// Runtime.removeShutdownHook throws IllegalStateException once shutdown is under way, so
		// removal is skipped after the hook has started.
		if (!interruptInProcess) {
			Runtime.getRuntime().removeShutdownHook(shutdownHook);
		}
	}
	
	public String cardname() {
		return getStringValue("ic");
	}

	/**
	 * The value comes back as a Number because the option is declared with type Number, and a
	 * non-numeric argument makes it throw ParseException.
	 */
	public int port() throws ParseException {
		return getIntValue("p");
	}
	
	public String filepath() {
		String filepath = getStringValue("o", DEFAULT_FILEPATH);
		// A trailing slash is added so a file name can be appended directly; for example, /tmp/rec
		// becomes /tmp/rec/.
		if (!filepath.endsWith("/"))
			filepath += "/";

		return filepath;
	}

	public boolean enableDebug() {
		// Commons CLI resolves either the short or the long name, so "debug" matches the option
		// declared as d with long name debug.
		return cmd.hasOption("debug");
	}

	public boolean help() {
		return cmd.hasOption("h");
	}

	public boolean version() {
		return cmd.hasOption("v");
	}
	
	public String fileprefix() {
		return getStringValue("fp", DEFAULT_FILEPREFIX);
	}

	/**
	 * Without ch, the marker EcasoundRecord.CHANNELS_NOT_SET is returned instead of a count.
	 */
	public int channels() throws ParseException {
		return getIntValue("ch", EcasoundRecord.CHANNELS_NOT_SET);
	}

	public void printHelp() {
		printHelp(options);
	}

	/**
	 * Also serves when parsing failed in the constructor and no CLI object exists.
	 */
	public static void printHelp(Options options) {
		HelpFormatter formatter = new HelpFormatter();
		formatter.printHelp("java -jar XM32PiRecordingServer-" + ServerProperties.getVersion() + ".jar", options, true);
	}

	public void printVersion() {
		System.out.println("XM32PiRecordingServer Version: " + ServerProperties.getVersionString());
	}

	private String getStringValue(String opt) {
		return cmd.getOptionValue(opt);
	}
	
	private String getStringValue(String opt, String defaultValue) {
		return cmd.getOptionValue(opt, defaultValue);
	}
	
	private int getIntValue(String opt) throws ParseException {
		// The cast relies on the option being declared with type Number in the options class.
		return ((Number)cmd.getParsedOptionValue(opt)).intValue();
	}

	private int getIntValue(String opt, int defaultValue) throws ParseException {
		// hasOption is checked first so that an absent option yields the default value instead of
		// a null from getParsedOptionValue.
		if (cmd.hasOption(opt)) {
			return ((Number)cmd.getParsedOptionValue(opt)).intValue();
		} else {
			return defaultValue;
		}
	}
	
	/**
	 * isAlive, join and interrupt delegate to the console thread, so callers can treat the CLI as
	 * that thread.
	 */
	public boolean isAlive() {
		return consoleInput.isAlive();
	}
	
	public void join() throws InterruptedException {
		consoleInput.join();
	}
	
	public void interrupt() {
		consoleInput.interrupt();
	}
}
