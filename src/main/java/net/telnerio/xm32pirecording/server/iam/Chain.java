package net.telnerio.xm32pirecording.server.iam;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.telnerio.xm32pirecording.server.ecasound.EcasoundProcess;

/**
 * Recording / playback configuration
 * 
 * 
 */
public class Chain {

    /**
     * Name of the chain used for records
     */
    public static final String RECORD = "record";

    /**
     * Name of the chain used for playback
     */
    public static final String PLAYBACK = "playback";

    private final EcasoundProcess ecasound;
    private final String name;
    private final Pattern peakRegex;

    /**
     * Group 1 is the channel number and group 2 is a peak written as 0.x or 1.x. Both digit runs
     * may be empty.
     */
    private static final String PEAKPATTERN = "peak-amplitude-ch(\\d*) ([0-1]\\.\\d*)";

    private String output;
    private String input;

    /**
     * Creates a new chain and adds it to the given ecasound process. Performs
     * the following Commands:
     * 
     * <pre>
     * ecasound.sendCommand(CHAIN_ADD, name);
     * ecasound.sendCommand(PEAKS_ENABLE);
     * </pre>
     * 
     * @param ecasound
     *            where to add this chain
     * @param name
     *            name of the chain
     */
    public Chain(EcasoundProcess ecasound, String name) {
        this.ecasound = ecasound;
        this.name = name;
        ecasound.sendCommand(IAMCommand.CHAIN_ADD, name);
        enablePeakMeter();
        peakRegex = Pattern.compile(PEAKPATTERN);
    }

    /**
     * Adds a new file to this chain.
     * 
     * Ecasound switches can be used directly, e.g. add switch -f:FORMAT,
     * channel and samplingfrequency to overrule the default settings:
     * 
     * <pre>
     * String filename = "-f:" + formatchannels + "," + samplefrequency + "," + 1 + ",wav," + name;
     * </pre>
     * 
     * @param filename
     *            name of the file to write to
     */
    public void addOutputFile(String filename) {
        select();
        if (output != null) {
            // The previous output is selected by its filename, so only that one is removed before
            // the new file is attached.
            ecasound.sendCommand(IAMCommand.OUTPUT_SELECT, output);
            ecasound.sendCommand(IAMCommand.OUTPUT_REMOVE);
        }
        output = filename;
        ecasound.sendCommand(IAMCommand.OUTPUT_ADD, filename);
        ecasound.sendCommand(IAMCommand.OUTPUT_ATTACH);
    }

    /**
     * Adds a new file to this chain.
     * 
     * Ecasound switches can be used directly, e.g. add switch -f:FORMAT,
     * channel and samplingfrequency to overrule the default settings:
     * 
     * <pre>
     * String filename = "-f:" + formatchannels + "," + samplefrequency + "," + 1 + "," + filename;
     * </pre>
     * 
     * @param filename
     *            to read from
     */
    public void addInputFile(String filename) {
        select();
        if (input != null) {
            // The input is selected by index 1, not by name, so this assumes the chain has its
            // input in first place.
            ecasound.sendCommand(IAMCommand.INPUT_SELECT, 1);
            ecasound.sendCommand(IAMCommand.INPUT_REMOVE);
        }
        input = filename;
        ecasound.sendCommand(IAMCommand.INPUT_ADD, filename);
        ecasound.sendCommand(IAMCommand.INPUT_ATTACH);
    }

    /**
     * Enables the peak meter of this chain
     */
    private void enablePeakMeter() {
        select();
        ecasound.sendCommand(IAMCommand.PEAKS_ENABLE);
    }

    /**
     * Selects the name of this chain if it is not already selected
     */
    public void select() {
        // The selection is cached in the process object to avoid sending c-select again. Any other
        // code that changes the selection must update this cache.
        String selected = ecasound.getSelectedChain();
        if (selected == null || !selected.equals(name)) {
            ecasound.sendCommand(IAMCommand.CHAIN_SELECT, name);
            ecasound.setSelectedChain(name);
        }
    }

    /**
     * 
     * @param channels
     *            in this chain
     * @return map with audio levels for each channel
     */
    public Map<Integer, Double> getPeaks(int channels) {
        select();
        // preinitialize, avoid collection re-sizing
        Map<Integer, Double> peaks = new HashMap<>(32);
        String copStatus = ecasound.sendCommand(IAMCommand.PEAKS_GET);
        // parses the cop-status output with following pattern:
        // "\npeak-amplitude-ch1 0.3715\npeak-amplitude-ch2 0.7105\n..."

        Matcher m = peakRegex.matcher(copStatus);
        while (m.find()) {
            try {
                // \d* can match nothing, so parseInt may throw here. Such entries are skipped by
                // the catch below.
                int channel = Integer.parseInt(m.group(1).trim());
                // only evaluate until expected value is reached
                if (channel > channels) {
                    // Entries are assumed to come in ascending channel order. Nothing after the
                    // first channel above the count is read.
                    break;
                }
                double peak = Double.parseDouble(m.group(2).trim());
                peaks.put(channel, peak);
            } catch (NumberFormatException ex) {
                // skip entries that can not be parsed
            }
        }
        // Channels without a parsable entry are missing from the map, not set to zero.
        return peaks;
    }
}
