/*
 * Plays one audio file from the server's storage folder through a playback ecasound process, and
 * lists the playable files in that folder. start first checks that the requested path lies inside
 * core.getFilepath(). It then stops any playback already running, sets the file as input of the
 * playback chain and starts the engine. position and stop act on that same engine. listfiles reads
 * the folder and wraps each .wav or .mp3 entry in a WaveFile or MP3File.
 */
package net.telnerio.xm32pirecording.server.ecasound;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.telnerio.xm32pirecording.server.XM32PiRecordingCore;
import net.telnerio.xm32pirecording.server.audio.AudioFile;
import net.telnerio.xm32pirecording.server.audio.MP3File;
import net.telnerio.xm32pirecording.server.audio.Samplerate;
import net.telnerio.xm32pirecording.server.audio.WaveFile;
import net.telnerio.xm32pirecording.server.error.XM32PiRecErrorSeverity;
import net.telnerio.xm32pirecording.server.error.XM32PiRecServerException;
import net.telnerio.xm32pirecording.server.message.XM32PiRecReturnCodes;
import net.telnerio.xm32pirecording.server.message.response.AudioFileList;
import net.telnerio.xm32pirecording.server.message.response.InfoMessage;
import net.telnerio.xm32pirecording.server.message.response.ServerStatusMessage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EcasoundPlayback extends EcasoundProcess
{

    private static final Logger logger = LogManager.getLogger(EcasoundPlayback.class);

    public EcasoundPlayback(XM32PiRecordingCore core, String cardname, Samplerate samplerate) {
        super(core, EcasoundProcessType.PLAYBACK, cardname, samplerate);
    }

    /**
     * Each call sends an engine status query over the control socket. The result is false whenever
     * the process thread is no longer running.
     */
    public boolean isPlayback() {
        return isEngineRunning();
    }

    public ServerStatusMessage start(String filename) {

        // Three checks are made: the raw string must start with the folder, must not contain
        // "/../", and after normalizing must lie strictly below the folder. With folder "/rec/",
        // "/rec/a.wav" passes, while "/rec/" itself passes the first two checks but is rejected by
        // the third.
        if(!filename.startsWith(core.getFilepath()) || filename.contains("/../") || !isInsideFilepath(filename))
        {
            throw new XM32PiRecServerException(
                    XM32PiRecReturnCodes.PLAYBACK_INVALID_PATH,
                    XM32PiRecErrorSeverity.ERROR,
                    core.getFilepath()
            );
        }
        // stop() throws when nothing plays, so it is called only after this check, and the input
        // file is changed only on an idle engine.
        if (isPlayback()) {
            stop();

        }
        // chainsetup is built by run(), so the process thread must have finished start-up before
        // start is called.
        chainsetup.setInputFile(type.chainName, filename);

        startEngine();

        return core.status();
    }

    /**
     * Both paths are made absolute and normalized, so ".." segments are resolved before the prefix
     * test. Path.startsWith compares whole name elements, so "/rec2/a.wav" is not inside "/rec".
     */
    private boolean isInsideFilepath(String filename) {
        Path base = Paths.get(core.getFilepath()).toAbsolutePath().normalize();
        Path target = Paths.get(filename).toAbsolutePath().normalize();
        return target.startsWith(base) && !target.equals(base);
    }

    /**
     * This does not check whether the engine is running; it returns info built after the position
     * change.
     */
    public InfoMessage position(int position) {

        chainsetup.setPosition(position);
        return this.info();
    }

    public ServerStatusMessage stop()
    {
        if (isPlayback())
        {
            stopEngine();
            return core.status();
        }
        else
        {
            // Stopping an idle player is reported as a WARN-level error instead of returning a
            // status.
            throw new XM32PiRecServerException(XM32PiRecReturnCodes.PLAYBACK_NOT_RUNNING, XM32PiRecErrorSeverity.WARN);
        }
    }

    public AudioFileList listfiles() {
        List<AudioFile> files = new ArrayList<>();
        String filepath = core.getFilepath();

        File dir = new File(filepath);

        // Only non-directory entries ending in ".wav" or ".mp3" are listed; the suffix match is
        // case-sensitive. Names are joined to filepath with no separator, so filepath has to end
        // with "/". A missing or unreadable folder lists nothing.
        for (String filename: Objects.requireNonNullElse(dir.list((f,n) -> !new File(f,n).isDirectory() && (n.endsWith(".wav") || n.endsWith(".mp3"))), new String[0])) {
            try
            {
                // The list filter lets through only .wav and .mp3 names, so any name reaching the
                // else branch ends in ".mp3".
                if (filename.endsWith(".wav")) {
                    files.add(new WaveFile(filepath + filename));
                } else {
                    files.add(new MP3File(filepath + filename));
                }
            }
            catch(XM32PiRecServerException e)
            {
                logger.warn(e.getMessage() + ": " + filename);
            }
        }
        return new AudioFileList(files);
    }

}
