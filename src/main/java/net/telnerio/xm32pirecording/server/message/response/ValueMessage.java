package net.telnerio.xm32pirecording.server.message.response;

import net.telnerio.xm32pirecording.server.message.XM32PiRecordingMessage;

/**
 * A reply that is one value, such as the version string or the command list.
 */
public class ValueMessage<T> extends XM32PiRecordingMessage {

    private final T value;

    public ValueMessage(final T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "ValueMessage [value=" + value + "]";
    }
}
