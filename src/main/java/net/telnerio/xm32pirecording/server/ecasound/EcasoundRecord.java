/*
 * Records the card's input through a record ecasound process into a new timestamped WAV file in
 * the storage folder. A channel count from 1 to 32 must be set before start. start builds a
 * filename, sets it as output of the record chain and starts the engine. stop halts the engine and
 * calls calcOffset. next stops any running recording and starts a fresh file. setOutputChannels
 * and setNewFileprefix refuse changes while recording; the plain setters do not check.
 */
package net.telnerio.xm32pirecording.server.ecasound;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.telnerio.xm32pirecording.server.XM32PiRecordingCore;
import net.telnerio.xm32pirecording.server.audio.Samplerate;
import net.telnerio.xm32pirecording.server.error.XM32PiRecErrorSeverity;
import net.telnerio.xm32pirecording.server.error.XM32PiRecServerException;
import net.telnerio.xm32pirecording.server.message.XM32PiRecReturnCodes;
import net.telnerio.xm32pirecording.server.message.response.InfoMessage;
import net.telnerio.xm32pirecording.server.message.response.ServerStatusMessage;

public class EcasoundRecord extends EcasoundProcess {

    /**
     * Marks that no channel count has been chosen; start refuses to record while channels holds
     * this value.
     */
    public final static int CHANNELS_NOT_SET = -1;

    private String fileprefix;
    private int channels = CHANNELS_NOT_SET;


    public EcasoundRecord(XM32PiRecordingCore core, String fileprefix, String cardname, Samplerate samplerate) {
        super(core, EcasoundProcessType.RECORD, cardname, samplerate);
        this.fileprefix = fileprefix;
    }

    public boolean isRecording() {
        return isEngineRunning();
    }

    public ServerStatusMessage setOutputChannels(int channels) {
        if (isRecording()) {
            throw new XM32PiRecServerException(XM32PiRecReturnCodes.RECORD_RUNNING, XM32PiRecErrorSeverity.ERROR);
        }
        // The range is 1 to 32 inclusive; both 0 and the -1 sentinel are rejected here.
        if (channels < 1 || channels > 32) {
            throw new XM32PiRecServerException(XM32PiRecReturnCodes.INVALID_CHANNELS, XM32PiRecErrorSeverity.ERROR);
        }
        this.channels = channels;

        return core.status();
    }

    public ServerStatusMessage setNewFileprefix(String fileprefix) {
        if (isRecording()) {
            throw new XM32PiRecServerException(XM32PiRecReturnCodes.RECORD_RUNNING, XM32PiRecErrorSeverity.ERROR);
        }
        this.fileprefix = fileprefix;

        return core.status();
    }

    public ServerStatusMessage start()
    {
        if (isRecording()) {
            throw new XM32PiRecServerException(XM32PiRecReturnCodes.RECORD_RUNNING, XM32PiRecErrorSeverity.WARN);
        }
        if(channels == CHANNELS_NOT_SET)
        {
            throw new XM32PiRecServerException(XM32PiRecReturnCodes.NO_CHANNELS_SET, XM32PiRecErrorSeverity.ERROR);
        }
        // The filename is built only after both checks pass, so its timestamp is the moment
        // recording starts.
        chainsetup.setOutputFile(type.chainName, channels, createFilename());

        startEngine();

        return core.status();
    }

    /**
     * With nothing recording this is just start(). stop() is called only when recording, because
     * it throws otherwise.
     */
    public ServerStatusMessage next()
    {
        if (isRecording()) {
            stop();
        }
        return start();
    }

    private String createFilename()
    {
        final StringBuilder sb = new StringBuilder();
        sb.append(core.getFilepath());
        // A separator is added only when the folder lacks a trailing "/".
        if(!core.getFilepath().endsWith("/"))
        {
            sb.append("/");
        }
        sb.append(fileprefix);
        // The timestamp has one-second resolution. With folder "/rec", prefix "take_" and 2
        // channels, a start at 14:05:09 gives "/rec/take_" + date + "_140509_ch2.wav".
        sb.append(new SimpleDateFormat("yyyy-MM-dd_HHmmss").format(new Date()));
        sb.append("_ch" + channels);
        sb.append(".wav");

        final String filename = sb.toString();
        // The prefix is part of the name, so a prefix such as "../x" could leave the folder.
        // Normalizing both paths and checking containment rejects that before the engine gets the
        // name.
        Path base = Paths.get(core.getFilepath()).toAbsolutePath().normalize();
        Path target = Paths.get(filename).toAbsolutePath().normalize();
        if (!target.startsWith(base) || target.equals(base))
        {
            throw new XM32PiRecServerException(
                    XM32PiRecReturnCodes.PLAYBACK_INVALID_PATH,
                    XM32PiRecErrorSeverity.ERROR,
                    core.getFilepath()
            );
        }

        return filename;
    }

    public InfoMessage stop()
    {
        if (isRecording()) {
            stopEngine();
            // calcOffset is called after the engine stops and before the returned info is built.
            chainsetup.calcOffset();
            return info();
        }
        else
        {
            throw new XM32PiRecServerException(XM32PiRecReturnCodes.RECORD_NOT_RUNNING, XM32PiRecErrorSeverity.WARN);
        }

    }

    public String getFileprefix() {
        return fileprefix;
    }

    /**
     * Unlike setNewFileprefix, this setter does not check whether a recording is running.
     */
    public void setFileprefix(String fileprefix) {
        this.fileprefix = fileprefix;
    }

    public int getChannels() {
        return channels;
    }

    /**
     * Unlike setOutputChannels, this setter checks neither the range nor whether a recording is
     * running.
     */
    public void setChannels(int channels) {
        this.channels = channels;
    }
}
