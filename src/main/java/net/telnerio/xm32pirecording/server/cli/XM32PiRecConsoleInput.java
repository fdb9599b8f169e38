/*
 * Reads console lines on a background thread and hands each one to the server's command handler.
 * Server errors are logged at warn or error level, depending on their severity. The loop checks
 * the reader's ready state once a second instead of blocking, so clearing the running flag ends it
 * within about a second, and typing the quit command ends it directly.
 */
package net.telnerio.xm32pirecording.server.cli;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import net.telnerio.xm32pirecording.server.XM32PiRecordingServer;
import net.telnerio.xm32pirecording.server.common.ServerCommand;
import net.telnerio.xm32pirecording.server.common.XM32PiRecordingThread;
import net.telnerio.xm32pirecording.server.error.XM32PiRecErrorSeverity;
import net.telnerio.xm32pirecording.server.error.XM32PiRecServerException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class XM32PiRecConsoleInput extends XM32PiRecordingThread {

	private static final Logger logger = LogManager.getLogger(XM32PiRecConsoleInput.class);

	private final XM32PiRecordingServer server;
	private BufferedReader stdin;

	public XM32PiRecConsoleInput(XM32PiRecordingServer server) {
		super("Console");
		this.server = server;
		// The thread starts as soon as the object is built, so server must already be assigned at
		// this point.
		startThread();
	}

	@Override
	public void run() {
		try {
			stdin = new BufferedReader(new InputStreamReader(System.in));
			while(running) {
				// Polling ready() avoids a blocking readLine, which would keep the loop from
				// noticing that running was cleared.
				if (stdin.ready()) {
					String line = stdin.readLine();
					handleInput(line);
					// The line is handed to the server before this check, so the server sees the
					// quit command before this loop stops.
					if (ServerCommand.QUIT.command.equals(line)) running = false;
				} else {
					try {
						Thread.sleep(1000L);
					} catch (InterruptedException e) { /* ignore */}
				}
			}
		} catch (IOException e) {
			// An I/O exception raised after interrupt has closed the reader is expected, because
			// running is then false; only a failure while still running stops both this thread and
			// the server.
			if (running) {
				logger.error(e.getMessage());
				interrupt();
				server.interrupt();
			}
		}
	}

	private void handleInput(String line) {
		try {
			server.handleInput(line);
		} catch (XM32PiRecServerException e) {
			if (XM32PiRecErrorSeverity.WARN.equals(e.getSeverity()) ) {
				logger.warn(e.getMessage());
			} else {
				logger.error(e.getMessage());
			}
		}
	}

	@Override
	public void interrupt() {
		super.interrupt();
		// stdin is null when interrupt comes before run has created the reader.
		if (stdin != null) {
			try {
				stdin.close();
			} catch (IOException e) { /* ignore */}
		}
	}
}
