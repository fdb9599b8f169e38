/*
 * Loads server.properties from the classpath once, when the class is first used, and serves the
 * version, build date and card channel count from it. An IOException while loading prints a
 * message and ends the process with status -1.
 */
package net.telnerio.xm32pirecording.server.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import net.telnerio.xm32pirecording.server.XM32PiRecordingServer;

public abstract class ServerProperties {

	private static Properties prop = new Properties();
	
	static {
		try (InputStream propFile = XM32PiRecordingServer.class.getResourceAsStream("/server.properties")) {
			prop.load(propFile);
		} catch (IOException e) {
			System.err.println("Couldn't load server properties. please inform developer.");
			System.exit(-1);
		}
	}
	
	public static String getVersionString() {
		return getVersion() + " (" + getBuildDate() + ")";
	}

	public static String getVersion() {
		return prop.getProperty("build.version");
	}
	
	public static String getBuildDate() {
		return prop.getProperty("build.date");
	}
	
	/**
	 * Integer.parseInt throws NumberFormatException if cardchannels is missing or not a number.
	 */
	public static int getCardChannels() {
		return Integer.parseInt(prop.getProperty("cardchannels"));
	}
}
