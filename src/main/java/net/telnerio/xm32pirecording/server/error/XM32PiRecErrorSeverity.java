package net.telnerio.xm32pirecording.server.error;

/**
 * Severity levels of error exceptions
 * 
 * <pre>
 * Logging Severities:
 * WARN  - Action did not take effect, will try again later
 * ERROR - Action did not take effect, try again
 * FATAL - Application can not continue, restart application
 * </pre>
 * 
 */
public enum XM32PiRecErrorSeverity {
    WARN(10),
    ERROR(100),
    FATAL(1000);

    /**
     * Weights are a factor of ten apart, so comparing by number keeps the order WARN < ERROR <
     * FATAL.
     */
    public final int severity;

    /**
     * Creates a new enum according to the given severity
     * 
     * @param severity
     *            used severity level
     */
    private XM32PiRecErrorSeverity(int severity) {
        this.severity = severity;
    }
}
