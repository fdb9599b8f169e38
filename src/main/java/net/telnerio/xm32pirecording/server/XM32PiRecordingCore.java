/*
 * Starts the recording process and then the playback process on its own thread, each through the
 * same handshake: the process is registered as a child, started while this thread holds its
 * monitor, and waited for until it signals back. Once both are up, a preset channel count is
 * applied to the recorder. Then the parent is woken, which the server's start method waits for.
 * After that the thread sleeps in one-second steps until running turns false. status gathers the
 * card, path, prefix and channel count and both processes' info into one reply, and the getters
 * hand the two processes to the server.
 */
package net.telnerio.xm32pirecording.server;

import java.util.List;

import net.telnerio.xm32pirecording.server.audio.Samplerate;
import net.telnerio.xm32pirecording.server.common.XM32PiRecordingThread;
import net.telnerio.xm32pirecording.server.ecasound.EcasoundPlayback;
import net.telnerio.xm32pirecording.server.ecasound.EcasoundProcess;
import net.telnerio.xm32pirecording.server.ecasound.EcasoundRecord;
import net.telnerio.xm32pirecording.server.error.XM32PiRecServerException;
import net.telnerio.xm32pirecording.server.message.response.ServerStatusMessage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Owns the recording and the playback ecasound process. Its thread starts both, one after the
 * other, notifies its parent once both are ready and then runs until it is interrupted.
 */
public class XM32PiRecordingCore extends XM32PiRecordingThread {

    private static final Logger logger = LogManager.getLogger(XM32PiRecordingCore.class);
    /**
     * The mixer's default sample rate, used by both processes.
     */
    private static final Samplerate SAMPLERATE = Samplerate.SR_48000;

    /**
     * Kept only so status can report the card and path given at startup.
     */
    private final String cardname;
    private final String filepath;
    private final int channels;
    private final EcasoundRecord record;
    private final EcasoundPlayback playback;

    public XM32PiRecordingCore(String cardname, String filepath, String fileprefix, int channels) {
        super("Core");
        this.cardname = cardname;
        this.filepath = filepath;
        this.channels = channels;
        // Both processes get this core as their parent and the same card and sample rate, so
        // recording and playback run at one rate.
        record = new EcasoundRecord(this, fileprefix, cardname, SAMPLERATE);
        playback = new EcasoundPlayback(this, cardname, SAMPLERATE);
    }

    @Override
    public void run() {
        try {
            // Order matters: recording is started and waited for completely before playback
            // starts.
            for (EcasoundProcess process : List.of(record, playback)) {
                registerChildThread(process);
                // Holding the monitor until wait() keeps the process from notifying too early.
                synchronized (thread) {
                    process.startThread();
                    waitThread();
                }
            }
            // Without a -ch option the recorder keeps no channel count, and rec-start later fails
            // with "No channels set".
            if (channels != EcasoundRecord.CHANNELS_NOT_SET) {
                record.setOutputChannels(channels);
            }
        } catch (InterruptedException | XM32PiRecServerException e) {
            // A failure in either start is only logged. The code still falls through to notify the
            // parent, so a parent waiting in start is released either way.
            logger.error(e.getMessage());
        }
        notifyParentThread();
        // Keeps the thread alive only so it can own both processes; it ends once running turns
        // false.
        while (running) {
            doSleep(1000);
        }
    }

    /**
     * Builds a fresh reply on every call from the recorder's current prefix and channel count plus
     * both live info snapshots.
     */
    public ServerStatusMessage status() {
        ServerStatusMessage status = new ServerStatusMessage(cardname, filepath, record.getFileprefix(),
                record.getChannels());
        status.setRecordInfo(record.info());
        status.setPlaybackInfo(playback.info());
        return status;
    }

    public String getFilepath() {
        return filepath;
    }

    public EcasoundRecord getRecord() {
        return record;
    }

    public EcasoundPlayback getPlayback() {
        return playback;
    }
}
