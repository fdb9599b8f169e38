package net.telnerio.xm32pirecording.server.iam;

/**
 * Ecasound Interactive Mode Commands
 * 
 */
public enum IAMCommand {

    /**
     * Adds a new input to the selected input chain
     */
    INPUT_ADD("ai-add {0}", 1),

    /**
     * Selects the input with the given index
     */
    INPUT_SELECT("ai-iselect {0}", 1),

    /**
     * Attaches the last added input to the current input chain
     */
    INPUT_ATTACH("ai-attach", 0),

    /**
     * Removes the selected input
     */
    INPUT_REMOVE("ai-remove", 0),

    /**
     * (Re)connects the selected chainsetup to its engine
     */
    CHAINSETUP_CONNECT("cs-connect", 0),

    /**
     * Disconnects the selected chainsetup from its engine
     */
    CHAINSETUP_DISCONNECT("cs-disconnect", 0),

    /**
     * Prints chainsetup(s) status info
     */
    CHAINSETUP_STATUS("cs-status", 0),

    /**
     * Adds a new chainsetup for processing
     */
    CHAINSETUP_ADD("cs-add {0}", 1),

    /**
     * Sets the selected chainsetup
     */
    CHAINSETUP_SELECT("cs-select {0}", 1),

    /**
     * Removes the selected chainsetup
     */
    CHAINSETUP_REMOVE("cs-remove", 0),

    /**
     * Adds a new chain to the current chainsetup
     */
    CHAIN_ADD("c-add {0}", 1),

    /**
     * Selects the chain with the given name
     */
    CHAIN_SELECT("c-select {0}", 1),

    /**
     * Prints engine status
     */
    ENGINE_STATUS("engine-status", 0),

    /**
     * Starts processing by starting up the attached engine
     */
    ENGINE_START("start", 0),

    /**
     * Stops processing and returns once the engine has stopped
     */
    ENGINE_STOP("stop-sync", 0),

    /**
     * Adds a new selected output to the selected output chain
     */
    OUTPUT_ADD("ao-add {0}", 1),

    /**
     * Selects the output with the given name
     */
    OUTPUT_SELECT("ao-select {0}", 1),

    /**
     * Attaches the last added output to the current output chain
     */
    OUTPUT_ATTACH("ao-attach", 0),

    /**
     * Removes the selected output
     */
    OUTPUT_REMOVE("ao-remove", 0),

    /**
     * Enables peak meter add Command
     */
    PEAKS_ENABLE("cop-add -evp", 0),

    /**
     * Returns the status of the chain operators, containing the peaks
     */
    PEAKS_GET("cop-status", 0),

    /**
     * Returns position in seconds by using countervalue
     */
    POSITION_GET("cs-get-position", 0),

    /**
     * Overwrites position by given value
     */
    POSITION_SET("cs-set-position {0}", 1),

    /**
     * Sets correct audio format
     */
    SET_FORMAT("cs-set-audio-format {0},{1},{2}", 3);

    /**
     * Ecasound Command
     */
    public final String command;

    /**
     * count of needed arguments
     */
    public final int args;

    /**
     * Creates a new IAMCommand.
     * 
     * @param command
     *            name
     * @param args
     *            count of required arguments
     */
    private IAMCommand(String command, int args) {
        // Template whose {0}, {1} and {2} are filled in order. For SET_FORMAT the three values end
        // up as one comma-separated argument to cs-set-audio-format.
        this.command = command;
        // Kept equal to the number of placeholders in command, counted from {0}. Commands without
        // placeholders have 0.
        this.args = args;
    }

}
