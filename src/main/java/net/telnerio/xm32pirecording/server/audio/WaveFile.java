/*
 * Reads the format of a WAV file from its header and hands channels, rate and bits to AudioFile,
 * which checks them.
 */
package net.telnerio.xm32pirecording.server.audio;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * A WAV file, its header read through javax.sound.sampled.
 */
public class WaveFile extends AudioFile {

    public WaveFile(String filename) {
        this(filename, format(filename));
    }

    private WaveFile(String filename, AudioFormat format) {
        // getSampleRate is a float, so it is rounded to an int before the exact enum match; for
        // example, 48000.0f becomes 48000.
        super(filename, format.getChannels(), Math.round(format.getSampleRate()), format.getSampleSizeInBits());
    }

    private static AudioFormat format(String filename) {
        try {
            // Any format AudioSystem can't identify, such as a text file renamed to .wav, becomes
            // PLAYBACK_FILE_INFORMATION.
            return AudioSystem.getAudioFileFormat(new File(filename)).getFormat();
        } catch (UnsupportedAudioFileException | IOException e) {
            throw unreadable(filename);
        }
    }
}
