package net.telnerio.xm32pirecording.server.error;

import java.util.regex.Matcher;

import net.telnerio.xm32pirecording.server.message.XM32PiRecReturnCodes;

/**
 * Exception used and handled in this Application
 * 
 * 
 */
public class XM32PiRecServerException extends RuntimeException {

    /**
     * Default serial version uid
     */
    private static final long serialVersionUID = 1L;

    private final XM32PiRecReturnCodes error;
    private final XM32PiRecErrorSeverity severity;
    /**
     * Not final because the constructor fills in the placeholders one argument at a time.
     */
    private String message;

    /**
     * Creates a new Exception according to given error code and severity with
     * additional message fields
     * 
     * @param error
     *            code to display
     * @param severity
     *            to decide if thrower needs to handle the exception in a
     *            different way
     * @param args
     *            arguments to replace like {0},{1}
     */
    public XM32PiRecServerException(XM32PiRecReturnCodes error, XM32PiRecErrorSeverity severity, String... args) {
        // No message is passed to super. getMessage is overridden to return the formatted text
        // instead.
        super();
        this.message = error.message;
        for (int i = 0; i < args.length; i++) {
            // Each {i} becomes args[i]. quoteReplacement keeps a $ or a backslash in an argument
            // literal. Extra arguments without a placeholder change nothing, and placeholders
            // without an argument stay in the text.
            message = message.replaceAll("\\{" + i + "\\}", Matcher.quoteReplacement(args[i]));
        }
        this.error = error;
        this.severity = severity;
    }

    /**
     * Gives you the status
     * 
     * @return error code
     */
    public XM32PiRecReturnCodes getError() {
        return error;
    }

    /**
     * Gives you the severity
     * 
     * @return severity
     */
    public XM32PiRecErrorSeverity getSeverity() {
        return severity;
    }

    @Override
    public String getMessage() {
        return message;
    }

}
