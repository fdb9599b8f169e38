/*
 * Declares an abstract base type that has no fields or methods.
 */
package net.telnerio.xm32pirecording.server.message;

/**
 * Because it is abstract, only its subclasses can be instantiated.
 */
public abstract class XM32PiRecordingMessage {
}
