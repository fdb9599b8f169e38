/*
 * Holds the channel count, sample rate and sample width of an audio file. Each subclass reads the
 * raw numbers from the file and passes them to the constructor, which maps them onto the
 * Samplerate and Bitrate enums. The maps go by exact match.
 */
package net.telnerio.xm32pirecording.server.audio;

import java.util.Arrays;

import net.telnerio.xm32pirecording.server.error.XM32PiRecErrorSeverity;
import net.telnerio.xm32pirecording.server.error.XM32PiRecServerException;
import net.telnerio.xm32pirecording.server.message.XM32PiRecReturnCodes;

/**
 * Format of an audio file, read from the file when it is built. A file that can't be read, or
 * whose sample rate or width has no Samplerate or Bitrate, throws PLAYBACK_FILE_INFORMATION.
 */
public abstract class AudioFile {

    private final String filename;
    private final int channels;
    private final Samplerate samplerate;
    private final Bitrate bitrate;

    protected AudioFile(String filename, int channels, int samplerate, int bits) {
        this.filename = filename;
        this.channels = channels;
        // Only exact rates match. A 44100 or 48000 Hz file is accepted, while 96000 Hz finds no
        // constant and throws the same error as an unreadable file.
        this.samplerate = Arrays.stream(Samplerate.values()).filter(s -> s.rate == samplerate).findFirst()
                .orElseThrow(() -> unreadable(filename));
        this.bitrate = Arrays.stream(Bitrate.values()).filter(b -> b.rate == bits).findFirst()
                .orElseThrow(() -> unreadable(filename));
    }

    /**
     * Returned rather than thrown, so it fits both orElseThrow here and the throw statements in
     * the subclasses' readers.
     */
    protected static XM32PiRecServerException unreadable(String filename) {
        return new XM32PiRecServerException(XM32PiRecReturnCodes.PLAYBACK_FILE_INFORMATION,
                XM32PiRecErrorSeverity.ERROR, filename);
    }

    public String getFilename() {
        return filename;
    }

    public int getChannels() {
        return channels;
    }

    public Samplerate getSamplerate() {
        return samplerate;
    }

    public Bitrate getBitrate() {
        return bitrate;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [filename=" + filename + ", channels=" + channels + ", samplerate="
                + samplerate.rate + ", bitrate=" + bitrate.rate + "]";
    }
}
