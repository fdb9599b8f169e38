/*
 * Holds a snapshot of one recording or playback: whether it is running, its file name, a duration
 * and a map of peak values keyed by integers. ServerStatusMessage carries one of these for
 * recording and one for playback.
 */
package net.telnerio.xm32pirecording.server.message.response;

import java.util.Map;

import net.telnerio.xm32pirecording.server.message.XM32PiRecordingMessage;

public class InfoMessage extends XM32PiRecordingMessage {

    private final boolean running;
    private final String filename;
    private final double duration;
    private final Map<Integer, Double> peaks;

    /**
     * All four values are fixed here; the peaks map is kept as passed, not copied, so it may be
     * null or change afterwards.
     */
    public InfoMessage(final boolean running, final String filename, final double duration, final Map<Integer,Double> peaks){
        this.running=running;
        this.filename=filename;
        this.duration=duration;
        this.peaks=peaks;
    }

    public boolean isRunning() {
        return running;
    }

    public String getFilename() {
        return filename;
    }

    public double getDuration() {
        return duration;
    }

    public Map<Integer, Double> getPeaks() {
        return peaks;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("InfoMessage [running=");
        builder.append(this.running);
        builder.append(", filename=");
        builder.append(this.filename);
        builder.append(", duration=");
        builder.append(this.duration);
        builder.append(", peaks=");
        builder.append(this.peaks);
        builder.append("]");
        return builder.toString();
    }
}
