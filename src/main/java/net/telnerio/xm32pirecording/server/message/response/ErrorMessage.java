/*
 * Copies an exception's numeric code, severity and message into a plain reply object, so they can
 * go out as the response of an error reply.
 */
package net.telnerio.xm32pirecording.server.message.response;

import net.telnerio.xm32pirecording.server.error.XM32PiRecErrorSeverity;
import net.telnerio.xm32pirecording.server.error.XM32PiRecServerException;
import net.telnerio.xm32pirecording.server.message.XM32PiRecordingMessage;

/**
 * The code, severity and message of an error, sent as the response of an error reply.
 */
public class ErrorMessage extends XM32PiRecordingMessage {

    private final int code;
    private final XM32PiRecErrorSeverity severity;
    private final String message;

    /**
     * The values are copied when the message is built, so the reply keeps no reference to the
     * exception. Only the numeric code of the error enum is kept, not the enum itself.
     */
    public ErrorMessage(final XM32PiRecServerException e) {
        this.code = e.getError().code;
        this.severity = e.getSeverity();
        this.message = e.getMessage();
    }

    public int getCode() {
        return code;
    }

    public XM32PiRecErrorSeverity getSeverity() {
        return severity;
    }

    public String getMessage() {
        return message;
    }
}
