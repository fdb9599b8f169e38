/*
 * Defines the command-line options in one of two forms. With exclusive set, card name and port are
 * optional, so help or version can be parsed alone; otherwise they are required and parsing fails
 * without them. Help and version sit in one option group, so giving both is a parse error.
 */
package net.telnerio.xm32pirecording.server.cli;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;

public class XM32PiRecordingCLIOptions extends Options {

	private static final long serialVersionUID = 1L;
	private final boolean exclusive;
	
	public XM32PiRecordingCLIOptions(boolean exclusive) {
		this.exclusive = exclusive;
		OptionGroup helpGroup = new OptionGroup();
		helpGroup.addOption(Option.builder("h").longOpt("help").build());
		helpGroup.addOption(Option.builder("v").longOpt("version").build());
		addOptionGroup(helpGroup);
		
		addRequiredOption(Option.builder("ic").hasArg().argName("cardname")
				.longOpt("cardname")
				.desc("Give alsa name of X32 or M32 card"));
		
		addRequiredOption(Option.builder("p").hasArg().argName("portnumber")
				.longOpt("port").type(Number.class)
				.desc("Give portnumber for server to listen on"));
		
		addOptionalOption(Option.builder("d").longOpt("debug").desc("Enable debug output"));
		addOptionalOption(Option.builder("ch").hasArg().argName("channels")
				.longOpt("channels").type(Number.class)
				.desc("Give amount of channels to record"));
		addOptionalOption(Option.builder("o").hasArg().argName("outputpath")
				.longOpt("outpath").desc("Output path for recorded files"));
		addOptionalOption(Option.builder("fp").hasArg().argName("fileprefix")
				.longOpt("fileprefix").desc("Prefix for the recorded file names"));
	}
	
	/**
	 * Builders are passed in unbuilt so that required() can still be applied before build in the
	 * non-exclusive form.
	 */
	private void addRequiredOption(Option.Builder option) {
		if (exclusive) {
			addOption(option.build());
		} else {
			addOption(option.required().build());
		}
	}
	
	private void addOptionalOption(Option.Builder option) {
		addOption(option.build());
	}

}
