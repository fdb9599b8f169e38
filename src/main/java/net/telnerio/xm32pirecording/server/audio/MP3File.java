package net.telnerio.xm32pirecording.server.audio;

import java.io.IOException;

import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

/**
 * An MP3 file, its frame header read through mp3agic. ecasound decodes MP3 to 16 bit.
 */
public class MP3File extends AudioFile {

    public MP3File(String filename) {
        this(filename, read(filename));
    }

    private MP3File(String filename, Mp3File mp3) {
        super(filename, "Mono".equals(mp3.getChannelMode()) ? 1 : 2, mp3.getSampleRate(), Bitrate.S16_LE.rate);
    }

    private static Mp3File read(String filename) {
        try {
            return new Mp3File(filename);
        } catch (IOException | UnsupportedTagException | InvalidDataException | IllegalArgumentException e) {
            // mp3agic throws IllegalArgumentException for a file shorter than an ID3v1 tag.
            throw unreadable(filename);
        }
    }
}
