/*
 * Wraps a list of audio files as a reply payload that travels inside a ResponseMessage; toString
 * prints the list through the list's own toString.
 */
package net.telnerio.xm32pirecording.server.message.response;

import java.util.List;

import net.telnerio.xm32pirecording.server.audio.AudioFile;
import net.telnerio.xm32pirecording.server.message.XM32PiRecordingMessage;

public class AudioFileList  extends XM32PiRecordingMessage {

    private final List<AudioFile> files;

    /**
     * The caller's list is kept as passed, not copied, so later changes to it show here.
     */
    public AudioFileList(final List<AudioFile> files){
        this.files = files;
    }

    public List<AudioFile> getFiles() {
        return files;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("AudioFileList [files=");
        builder.append(this.files);
        builder.append("]");
        return builder.toString();
    }

}
