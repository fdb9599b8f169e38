package net.telnerio.xm32pirecording.server.iam;

import java.util.HashMap;
import java.util.Map;

import net.telnerio.xm32pirecording.server.audio.AudioFile;
import net.telnerio.xm32pirecording.server.audio.Bitrate;
import net.telnerio.xm32pirecording.server.audio.MP3File;
import net.telnerio.xm32pirecording.server.audio.Samplerate;
import net.telnerio.xm32pirecording.server.audio.WaveFile;
import net.telnerio.xm32pirecording.server.common.ServerProperties;
import net.telnerio.xm32pirecording.server.ecasound.EcasoundProcess;

/**
 * Configures an ecasound process.
 * 
 * 
 */
public class Chainsetup {

    /**
     * Name of this Chainsetup
     */
    public static final String CHAINSETNAME = "XM32PiRecording";

    private final EcasoundProcess ecasound;
    private final String name;

    private Map<String, Chain> chains;

    private final String cardname;
    private int outputChannels;
    private boolean connected;
    private final Samplerate samplerate;
    private String currentFilename;
    /**
     * Position at the last calcOffset, cleared by setPosition. getPosition reports time relative
     * to it.
     */
    private double offsetPosition = 0;

    /**
     * Creates a new Chainsetup with given name to the given ecasound process.
     * 
     * @param ecasound
     *            process to attach this setup
     * @param name
     *            of this setup
     * @param cardname
     *            audio card used for the card chains
     * @param samplerate
     *            samplerate used for the card chains and output files
     */
    public Chainsetup(EcasoundProcess ecasound, String name, String cardname, Samplerate samplerate) {
        this.ecasound = ecasound;
        this.name = name;
        this.cardname = cardname;
        this.samplerate = samplerate;
        connected = false;
        ecasound.sendCommand(IAMCommand.CHAINSETUP_ADD, name);
        chains = new HashMap<>();
    }

    /**
     * Adds a new chain to this chainsetup. The uses the setup audio card to get
     * audio from. Has to be called before any file operations are executed.
     * 
     * Performs the following operations:
     * 
     * <pre>
     * disconnect();
     * select();
     * Chain chain = new Chain(ecasound, chainName);
     * chains.put(chainName, chain);
     * chain.select();
     * 
     * ecasound.sendCommand(IAMCommand.SET_FORMAT, Bitrate.S32_LE.rate, cardChannels, samplerate.rate);
     * ecasound.sendCommand(IAMCommand.INPUT_ADD, cardname); // Alsa Input
     * ecasound.sendCommand(IAMCommand.INPUT_ATTACH);
     * 
     * return chain;
     * </pre>
     * 
     * @param chainName
     *            to add
     * @return added chain
     */
    public Chain addCardInputChain(String chainName) {
        return addCardChain(chainName, IAMCommand.INPUT_ADD, IAMCommand.INPUT_ATTACH);
    }

    /**
     * Adds a new chain to this chainsetup. The uses the setup audio card as
     * audio output. Has to be called before any file operations are executed.
     * 
     * Performs the following operations:
     * 
     * <pre>
     * disconnect();
     * select();
     * Chain chain = new Chain(ecasound, chainName);
     * chains.put(chainName, chain);
     * chain.select();
     * 
     * ecasound.sendCommand(IAMCommand.SET_FORMAT, Bitrate.S32_LE.rate, cardChannels, samplerate.rate);
     * ecasound.sendCommand(IAMCommand.OUTPUT_ADD, cardname); // Alsa Output
     * ecasound.sendCommand(IAMCommand.OUTPUT_ATTACH);
     * 
     * return chain;
     * </pre>
     * 
     * @param chainName
     *            to add
     * @return added chain
     */
    public Chain addCardOutputChain(String chainName) {
        return addCardChain(chainName, IAMCommand.OUTPUT_ADD, IAMCommand.OUTPUT_ATTACH);
    }

    /**
     * Adds a new chain to this chainsetup, definable for In or Output using
     * audio card as reference. Has to be called before any file operations are
     * executed.
     * 
     * Performs the following operations:
     * 
     * <pre>
     * disconnect();
     * select();
     * Chain chain = new Chain(ecasound, chainName);
     * chains.put(chainName, chain);
     * chain.select();
     * 
     * ecasound.sendCommand(IAMCommand.SET_FORMAT, Bitrate.S32_LE.rate, cardChannels, samplerate.rate);
     * ecasound.sendCommand(ioadd, cardname); // Alsa Output/Input
     * ecasound.sendCommand(ioattach);
     * 
     * return chain;
     * </pre>
     * 
     * @param chainName
     *            to add
     * @param ioadd
     *            either IAMCommand.OUTPUT_ADD or IAMCommand.INPUT_ADD
     * @param ioattach
     *            either IAMCommand.OUTPUT_ATTACH or IAMCommand.INPUT_ATTACH
     * @return added chain
     */
    private Chain addCardChain(String chainName, IAMCommand ioadd, IAMCommand ioattach) {
        // The setup must be disconnected before chains, inputs or outputs change. connect has to
        // be called again afterwards.
        disconnect();
        select();
        Chain chain = new Chain(ecasound, chainName);
        // Reusing a name replaces the map entry, although c-add has already been sent to ecasound.
        chains.put(chainName, chain);

        chain.select();
        // for Alsa with increased resolution
        ecasound.sendCommand(IAMCommand.SET_FORMAT, Bitrate.S32_LE.rate, ServerProperties.getCardChannels(),
                samplerate.rate);
        // The format is sent before the card object is added so that it is created with that
        // format.
        ecasound.sendCommand(ioadd, cardname);
        ecasound.sendCommand(ioattach);
        return chain;
    }

    /**
     * Defines a new output for this and the given chain. Sets the format by
     * 16Bit,Recording channels, samplingfrequency.
     * 
     * Performs the following operations:
     * 
     * <pre>
     * // ecasound process needs to be stopped
     * disconnect();
     * select();
     * 
     * ecasound.sendCommand(IAMCommand.SET_FORMAT, Bitrate.S16_LE.rate, outputChannels, samplerate.rate);
     * this.outputChannels = outputChannels;
     * 
     * Chain chain = chains.get(chainName);
     * chain.addOutputFile(filename);
     * </pre>
     * 
     * @param chainName
     *            name of the chain
     * @param outputChannels
     *            written channels
     * @param filename
     *            file to write
     */
    public void setOutputFile(String chainName, int outputChannels, String filename) {
        disconnect();
        select();
        currentFilename = filename;
        // not supported for recording (and playback): settings need to be fix
        // for all
        ecasound.sendCommand(IAMCommand.SET_FORMAT, Bitrate.S16_LE.rate, outputChannels, samplerate.rate);
        // Stored so that getPeaks reads this many channels.
        this.outputChannels = outputChannels;

        // An unknown chain name gives null and then a NullPointerException. The chain has to be
        // added through addCardInputChain or addCardOutputChain first.
        Chain chain = chains.get(chainName);
        chain.addOutputFile(filename);
    }

    /**
     * Any name not ending in ".wav" (case-sensitive) is opened as MP3. The audio format is taken
     * from the file itself.
     */
    public void setInputFile(String chainName, String filename) {
        disconnect();
        select();
        AudioFile audio;
        if (filename.endsWith(".wav")) {
            audio = new WaveFile(filename);
        } else {
            audio = new MP3File(filename);
        }
        currentFilename = filename;
        // set the file format to the one of the file
        ecasound.sendCommand(IAMCommand.SET_FORMAT, audio.getBitrate().rate, audio.getChannels(),
                audio.getSamplerate().rate);
        // set position to 0 always
        setPosition(0);
        Chain chain = chains.get(chainName);
        chain.addInputFile(audio.getFilename());
    }

    /**
     * Also clears the offset, e.g. setPosition(30) followed by an ecasound reply of 45.5 makes
     * getPosition return 45.5.
     */
    public void setPosition(int position) {
        select();
        ecasound.sendCommand(IAMCommand.POSITION_SET, position);
        offsetPosition = 0;
    }

    public double getPosition() {
        select();
        String output = ecasound.sendCommand(IAMCommand.POSITION_GET);
        // The reply may echo the command name, which is stripped first. A non-numeric reply throws
        // NumberFormatException.
        output = output.replace("cs-get-position", "").trim();
        double position = Double.parseDouble(output);
        return position - offsetPosition;
    }

    /**
     * Takes the current ecasound position as zero, e.g. a reply of 12.0 here makes a later reply
     * of 20.5 read as 8.5.
     */
    public void calcOffset() {
        select();
        String output = ecasound.sendCommand(IAMCommand.POSITION_GET);
        output = output.replace("cs-get-position", "").trim();
        this.offsetPosition = Double.parseDouble(output);
    }

    /**
     * Selects this Chainsetup if it is not already selected
     */
    private void select() {
        // Same caching as Chain.select. Other code that selects a chainsetup must update the
        // cached name.
        String selected = ecasound.getSelectedChainsetup();
        if (selected == null || !selected.equals(name)) {
            ecasound.sendCommand(IAMCommand.CHAINSETUP_SELECT, name);
            ecasound.setSelectedChainsetup(name);
        }
    }

    /**
     * Disconnects the selected chainsetup if it is running
     */
    private void disconnect() {
        // Checks the local flag only, not the real engine state. setConnected exists to correct
        // it.
        if (isConnected()) {
            select();
            ecasound.sendCommand(IAMCommand.CHAINSETUP_DISCONNECT);
            connected = false;
        }
    }

    /**
     * Runs the selected chainsetup if it has not been running already
     */
    public void connect() {
        if (!isConnected()) {
            select();
            ecasound.sendCommand(IAMCommand.CHAINSETUP_CONNECT);
            connected = true;
        }
    }

    /**
     * Returns the chains within this setting
     * 
     * @return this setting's chains
     */
    public Map<String, Chain> getChains() {
        // Returns the live map, so changes made by callers affect this setup.
        return chains;
    }

    /**
     * Returns if this Chainsetup is connected
     * 
     * @return <code>true</code> if it has been connected
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * Only the flag changes. No command is sent to ecasound.
     */
    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public String getName() {
        return name;
    }

    public String getCardname() {
        return cardname;
    }

    /**
     * Returns peaks of all output channels of the given chain
     * 
     * @param chainName
     *            chain to read the peaks from
     * @return map with peak of all channels
     */
    public Map<Integer, Double> getPeaks(String chainName) {
        select();
        Chain chain = chains.get(chainName);
        // Before any setOutputFile the count is 0, so no channel above 0 is returned. An unknown
        // chain name throws NullPointerException.
        return chain.getPeaks(outputChannels);
    }

    public String getCurrentFilename() {
        return currentFilename;
    }

    public void setCurrentFilename(String currentFilename) {
        this.currentFilename = currentFilename;
    }
}
