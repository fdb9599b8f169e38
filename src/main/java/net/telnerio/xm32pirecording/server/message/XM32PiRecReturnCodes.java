package net.telnerio.xm32pirecording.server.message;

/**
 * Return codes which can be sent to the client
 * 
 * 
 */
public enum XM32PiRecReturnCodes {

    /**
     * General OK
     */
    OK(0, "OK"),
    /**
     * Recording is in process
     */
    RECORD_RUNNING(100, "Recording is in process."),
    /**
     * Recording is not running
     */
    RECORD_NOT_RUNNING(101, "No recording is running"),
    /**
     * Playback is running already
     */
    PLAYBACK_RUNNING(102, "Playback is in process."),
    /**
     * Playback is not started
     */
    PLAYBACK_NOT_RUNNING(103, "No playback is running"),
    /**
     * Unknown command received
     */
    INVALID_COMMAND(200, "Invalid command"),
    /**
     * Wrong amount of arguments in client message
     */
    INVALID_ARGUMENTS(201, "Invalid argument count"),
    /**
     * Wrong Argument for channels used
     */
    INVALID_CHANNELS(202, "Channels can be between 1 and 32"),
    /**
     * Recording not fully started, channel missing
     */
    NO_CHANNELS_SET(203, "No channels set for recording"),
    /**
     * Error at Starting Recording process
     */
    RECORD_START_ERROR(300, "Recording could not been started"),
    /**
     * Error at Stopping Recording process
     */
    RECORD_STOP_ERROR(301, "Recording could not been stopped"),
    /**
     * Invalid IAM Command usage
     */
    IAM_INVALID_ARGUMENTS(400, "Wrong argument count for IAMCommand"),
    /**
     * Audio file information could not been read
     */
    PLAYBACK_FILE_INFORMATION(500, "Couldn't read file information for {0}"),
    /**
     * Invalid path has been used
     */
    PLAYBACK_INVALID_PATH(501, "Audio file has to be located within path {0}"),
    /**
     * Invalid ecasound process
     */
    ECASOUND_PROCESS_FAILED(600, "Ecasound process failed"),
    /**
     * No free port found for the ecasound process
     */
    ECASOUND_NO_PORT(601, "No free port for ecasound process"),
    /**
     * Sending command to ecasound process failed
     */
    ECASOUND_SEND_FAILED(602, "Could not send command to ecasound");

    /**
     * Return code to client
     */
    public final int code;
    /**
     * Message to client
     */
    public final String message;

    /**
     * Creates a new XM32PiRecReturnCodes
     * 
     * @param code
     *            to return
     * @param message
     *            to send
     */
    private XM32PiRecReturnCodes(int code, String message) {
        // Codes are grouped by hundreds: 0 is OK, 1xx recording or playback state, 2xx invalid
        // client input, 3xx record start or stop, 4xx IAM usage, 5xx playback files, 6xx the
        // ecasound process.
        this.code = code;
        // May hold {0}-style placeholders, which XM32PiRecServerException fills in, e.g.
        // PLAYBACK_INVALID_PATH with "recordings" reads "Audio file has to be located within path
        // recordings".
        this.message = message;
    }
}
