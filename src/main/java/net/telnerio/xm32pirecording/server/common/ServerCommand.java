/*
 * Lists the text commands the server accepts, each with its keyword and the number of arguments it
 * takes; for example, set-channels takes one.
 */
package net.telnerio.xm32pirecording.server.common;

public enum ServerCommand {
	QUIT("server-quit", 0),
	CHANNELS("set-channels", 1),
	FILEPREFIX("set-fileprefix", 1),
	RECSTART("rec-start", 0),
	RECNEXT("rec-next", 0),
	RECSTOP("rec-stop", 0),
	RECINFO("rec-info", 0),
	STATUS("status", 0),
	VERSION("version", 0),
	LISTFILES("list", 0),
	PLAYSTART("play-file", 1),
	PLAYSTOP("play-stop", 0),
	PLAYPOSITION("play-position", 1),
	PLAYINFO("play-info", 0),
	COMMANDS("commands", 0);
	
	public final String command;
	public final int args;
	
	private ServerCommand(String command, int args) {
		this.command = command;
		this.args = args;
	}
	
	public static ServerCommand commandByString(String cmd) {
		// The input is lowercased before matching, so REC-START finds RECSTART. An unknown keyword
		// returns null, and a null cmd throws NullPointerException.
		String compare = cmd.toLowerCase();
		for (ServerCommand command : values()) {
			if (command.command.equals(compare)) {
				return command;
			}
		}
		return null;
	}
}
