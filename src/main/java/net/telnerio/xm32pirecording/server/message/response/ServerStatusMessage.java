/*
 * Reports the server's setup and current activity to a client: audio card name and channel count,
 * recording file path and prefix, recording channel count, and optional recording and playback
 * snapshots. The setup fields are fixed at construction. The two InfoMessage snapshots are
 * attached afterwards through setters and stay null until then.
 */
package net.telnerio.xm32pirecording.server.message.response;

import net.telnerio.xm32pirecording.server.common.ServerProperties;
import net.telnerio.xm32pirecording.server.message.XM32PiRecordingMessage;

public class ServerStatusMessage extends XM32PiRecordingMessage {

    // Audiocard properties
    private final String cardname;
    private final int cardchannels;
    // Common server recording properties
    private final String filepath;
    private final String recfileprefix;
    private final int recchannels;
    // Recording and playback status
    private InfoMessage recordinfo;
    private InfoMessage playbackinfo;

    public ServerStatusMessage(final String cardname, final String filepath, final String recfileprefix,
        final int recchannels) {
        this.cardname = cardname;
        // The card channel count is not a constructor argument; it is read from ServerProperties
        // when the message is built, so it shows the configured value at that moment.
        this.cardchannels = ServerProperties.getCardChannels();
        this.filepath = filepath;
        this.recfileprefix = recfileprefix;
        this.recchannels = recchannels;
    }

    public String getCardname() {
        return this.cardname;
    }

    public int getCardchannels() {
        return this.cardchannels;
    }

    public String getFilepath() {
        return this.filepath;
    }

    public String getRecfileprefix() {
        return this.recfileprefix;
    }

    public int getRecchannels() {
        return this.recchannels;
    }

    public InfoMessage getPlaybackinfo() {
        return this.playbackinfo;
    }

    public void setPlaybackInfo(final InfoMessage playbackinfo) {
        this.playbackinfo = playbackinfo;
    }

    public InfoMessage getRecordInfo() {
        return this.recordinfo;
    }

    public void setRecordInfo(final InfoMessage recordinfo) {
        this.recordinfo = recordinfo;
    }

    /**
     * Nested snapshots are rendered with InfoMessage.toString, so the output also includes their
     * peaks maps.
     */
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("ServerStatusMessage [cardname=");
        builder.append(this.cardname);
        builder.append(", cardchannels=");
        builder.append(this.cardchannels);
        builder.append(", filepath=");
        builder.append(this.filepath);
        builder.append(", recfileprefix=");
        builder.append(this.recfileprefix);
        builder.append(", recchannels=");
        builder.append(this.recchannels);
        builder.append(", recordinfo=");
        builder.append(this.recordinfo);
        builder.append(", playbackinfo=");
        builder.append(this.playbackinfo);
        builder.append("]");
        return builder.toString();
    }
}
