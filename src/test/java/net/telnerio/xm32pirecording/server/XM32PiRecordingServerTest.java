/*
 * Runs one full session against a live server, started through main on a separate thread with real
 * ecasound on the rtnull card, and talks to it over one TCP socket. The numbered tests run in
 * order and share state. Test 2 records two 3-channel takes, which test 3 then expects to find in
 * the file list. Test 5 puts the prefix back, and test 8 shuts everything down. The send, response
 * and assertError helpers parse each reply line as JSON and check its return code, response
 * fields, code and severity.
 */
package net.telnerio.xm32pirecording.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import com.owlike.genson.Genson;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * One session with the server as main starts it, with real ecasound on rtnull, driven over TCP.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class XM32PiRecordingServerTest {

    /**
     * JUnit creates this directory before start runs; the server records into it and lists files
     * from it.
     */
    @TempDir
    static Path dir;
    static String out;
    static Thread main;
    static Socket socket;
    static BufferedReader in;
    static PrintWriter writer;

    @BeforeAll
    static void start() throws Exception {
        // The server reports its file path with a trailing slash, so expected file names are built
        // from this rather than from dir.
        out = dir + "/";
        int port;
        // Opening port 0 gets a free port from the OS, and closing it at once lets the server bind
        // the same number.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The console thread must not read the test runner's standard input.
        System.setIn(new ByteArrayInputStream(new byte[0]));
        // "-ch 2" presets two channels, which status in test 1 reports as recchannels 2.
        String[] args = {"-ic", "rtnull", "-p", Integer.toString(port), "-o", dir.toString(), "-ch", "2"};
        main = new Thread(() -> XM32PiRecordingServer.main(args));
        main.start();
        // Retries for up to 100 × 200 ms = 20 s while the server starts both ecasound processes
        // and only then begins to listen.
        for (int i = 0; socket == null && i < 100; i++) {
            try {
                socket = new Socket("localhost", port);
            } catch (java.io.IOException e) {
                Thread.sleep(200);
            }
        }
        in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        writer = new PrintWriter(socket.getOutputStream(), true);
    }

    @AfterAll
    static void stop() throws Exception {
        // Test 8 normally quits the server itself, so quit is sent here only if an earlier failure
        // left main running.
        if (main.isAlive()) {
            send("server-quit");
            main.join(30000);
        }
    }

    /**
     * Sends one line and reads one line. It is used bare for the quit reply, which is plain text
     * rather than JSON.
     */
    static String line(String command) throws Exception {
        writer.println(command);
        return in.readLine();
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> send(String command) throws Exception {
        return new Genson().deserialize(line(command), Map.class);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> response(String command) throws Exception {
        Map<String, Object> reply = send(command);
        // The reply itself is the assertion message, so a failure shows the whole error reply.
        assertEquals("OK", reply.get("returncode"), reply.toString());
        return (Map<String, Object>) reply.get("response");
    }

    /**
     * Genson parses whole numbers as long, hence the long code parameter.
     */
    static void assertError(String command, String returncode, long code, String severity) throws Exception {
        Map<String, Object> reply = send(command);
        assertEquals(returncode, reply.get("returncode"), command);
        @SuppressWarnings("unchecked")
        Map<String, Object> error = (Map<String, Object>) reply.get("response");
        assertEquals(code, error.get("code"), command);
        assertEquals(severity, error.get("severity"), command);
    }

    @Test
    @Order(1)
    void statusShowsCardSettingsAndState() throws Exception {
        Map<String, Object> status = response("status");
        assertEquals("rtnull", status.get("cardname"));
        // Expected channel count for rtnull as the status reply reports it.
        assertEquals(32L, status.get("cardchannels"));
        assertEquals(out, status.get("filepath"));
        // Expected prefix when no prefix option is passed.
        assertEquals("XM32PiRec_", status.get("recfileprefix"));
        assertEquals(2L, status.get("recchannels"));
        assertEquals(false, ((Map<?, ?>) status.get("recordInfo")).get("running"));
        assertEquals(false, ((Map<?, ?>) status.get("playbackinfo")).get("running"));
    }

    @Test
    @Order(2)
    void recordsTakesOfTheSetChannels() throws Exception {
        // Changes the channel count from the preset 2 to 3 while no recording runs.
        assertEquals(3L, response("set-channels 3").get("recchannels"));
        assertEquals("take_", response("set-fileprefix take_").get("recfileprefix"));
        Map<?, ?> first = (Map<?, ?>) response("rec-start").get("recordInfo");
        assertEquals(true, first.get("running"));
        String firstFile = (String) first.get("filename");
        // The file name carries the prefix, a date and time stamp and the channel count, for
        // example take_…_ch3.wav.
        assertTrue(firstFile.matches(out + "take_\\d{4}-\\d\\d-\\d\\d_\\d{6}_ch3\\.wav"), firstFile);

        // Both settings are refused with code 100 while a recording runs; they take effect only
        // between recordings.
        assertError("set-channels 4", "RECORD_RUNNING", 100, "ERROR");
        assertError("set-fileprefix other_", "RECORD_RUNNING", 100, "ERROR");

        // Sleeps just over a second so the reported duration must exceed 1.0.
        Thread.sleep(1100);
        Map<String, Object> info = response("rec-info");
        assertEquals(true, info.get("running"));
        assertEquals(firstFile, info.get("filename"));
        assertTrue((Double) info.get("duration") > 1.0, info.toString());
        // One peak entry per recorded channel, so 3 after set-channels 3.
        assertEquals(3, ((Map<?, ?>) info.get("peaks")).size());

        String nextFile = (String) ((Map<?, ?>) response("rec-next").get("recordInfo")).get("filename");
        assertNotEquals(firstFile, nextFile);
        assertEquals(false, response("rec-stop").get("running"));
        for (String file : List.of(firstFile, nextFile)) {
            // Reads each finished WAV header to confirm both takes hold the 3 channels that were
            // set.
            assertEquals(3, AudioSystem.getAudioFileFormat(new File(file)).getFormat().getChannels());
        }
    }

    @Test
    @Order(3)
    void listsReadableWaveAndMp3Files() throws Exception {
        // MPEG 1 layer III frames, 128 kbit/s, 44.1 kHz, stereo, with empty side info: silence.
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        try (var mp3 = Files.newOutputStream(dir.resolve("silence.mp3"))) {
            for (int i = 0; i < 50; i++) {
                mp3.write(frame);
            }
        }
        // Neither this WAV with no valid header nor the .txt file may show up in the listing.
        Files.writeString(dir.resolve("broken.wav"), "no wave");
        Files.writeString(dir.resolve("notes.txt"), "no audio");

        @SuppressWarnings("unchecked")
        Map<String, Map<String, Object>> files = ((List<Map<String, Object>>) response("list").get("files"))
                .stream().collect(Collectors.toMap(f -> (String) f.get("filename"), f -> f));
        // Expects 3 entries: silence.mp3 and the two takes from test 2. The broken WAV and the
        // text file are left out, and the file of test 4 doesn't exist yet.
        assertEquals(3, files.size(), files.toString());
        Map<String, Object> mp3 = files.get(out + "silence.mp3");
        assertEquals(List.of(2L, "SR_44100", "S16_LE"),
                List.of(mp3.get("channels"), mp3.get("samplerate"), mp3.get("bitrate")));
        files.remove(out + "silence.mp3");
        // What is left after removing the MP3 are the two recorded takes: 3 channels at 48 kHz, 16
        // bit.
        for (Map<String, Object> wave : files.values()) {
            assertEquals(List.of(3L, "SR_48000", "S16_LE"),
                    List.of(wave.get("channels"), wave.get("samplerate"), wave.get("bitrate")));
        }
    }

    @Test
    @Order(4)
    void playsAFileFromAPosition() throws Exception {
        File wave = dir.resolve("ten_seconds.wav").toFile();
        AudioFormat format = new AudioFormat(48000, 16, 2, true, false);
        // 48000 frames per second × 4 bytes per frame (2 channels × 2 bytes) × 10 s = 1,920,000
        // bytes of silence, declared as 480,000 frames.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[48000 * 4 * 10]), format, 48000 * 10),
                AudioFileFormat.Type.WAVE, wave);

        Map<?, ?> started = (Map<?, ?>) response("play-file " + wave).get("playbackinfo");
        assertEquals(true, started.get("running"));
        assertEquals(wave.toString(), started.get("filename"));
        // Seeks to 5 seconds into the 10-second file.
        response("play-position 5");
        // ecasound halts the engine for a moment while it seeks.
        Map<String, Object> info = response("play-info");
        // Polls for up to 50 × 100 ms = 5 s until playback is running again and at or past the
        // seek position.
        for (int i = 0; i < 50 && !(info.get("running").equals(true) && (Double) info.get("duration") >= 5.0); i++) {
            Thread.sleep(100);
            info = response("play-info");
        }
        assertEquals(true, info.get("running"), info.toString());
        assertTrue((Double) info.get("duration") >= 5.0, info.toString());
        assertEquals(wave.toString(), info.get("filename"));
        assertEquals(false, ((Map<?, ?>) response("play-stop").get("playbackinfo")).get("running"));
    }

    @Test
    @Order(5)
    void refusesWhatTheCommandsDoNotAllow() throws Exception {
        // Each case checks both the name of the return code and its number and severity. "not
        // running" cases are WARN, the rest ERROR.
        assertError("bogus", "INVALID_COMMAND", 200, "ERROR");
        assertError("rec-start now", "INVALID_ARGUMENTS", 201, "ERROR");
        assertError("set-channels 33", "INVALID_CHANNELS", 202, "ERROR");
        assertError("set-channels x", "INVALID_CHANNELS", 202, "ERROR");
        assertError("rec-stop", "RECORD_NOT_RUNNING", 101, "WARN");
        assertError("play-stop", "PLAYBACK_NOT_RUNNING", 103, "WARN");
        assertError("play-file /etc/passwd", "PLAYBACK_INVALID_PATH", 501, "ERROR");
        // The directory's own parent, written through "..", counts as an invalid path just like a
        // path outside the directory.
        assertError("play-file " + out + "..", "PLAYBACK_INVALID_PATH", 501, "ERROR");
        // The prefix itself is accepted. Only rec-start refuses it, because the file it would
        // create lies outside the directory.
        response("set-fileprefix ../escaped_");
        assertError("rec-start", "PLAYBACK_INVALID_PATH", 501, "ERROR");
        // Restores a plain prefix so later tests start from a usable recorder.
        response("set-fileprefix take_");
    }

    @Test
    @Order(6)
    void answersVersionAndCommands() throws Exception {
        assertTrue(((String) response("version").get("value")).matches("\\d+\\.\\d+\\.\\d+ \\(\\d{4}-\\d\\d-\\d\\d .*\\)"));
        Map<?, ?> commands = (Map<?, ?>) response("commands").get("value");
        // The commands reply has one entry per command with its argument count.
        assertEquals(15, commands.size());
        assertEquals(1L, commands.get("play-file"));
        assertEquals(0L, commands.get("server-quit"));
    }

    @Test
    @Order(7)
    void endsTheThreadOfAClientThatDisconnects() throws Exception {
        // Connects a second client to the same port as the shared socket.
        try (Socket other = new Socket("localhost", socket.getPort())) {
            Thread.sleep(200);
            // The 200 ms pause gives the server time to accept the connection and start its
            // thread.
            assertTrue(clientThreads() > 1);
        }
        Thread.sleep(200);
        // Only the shared socket's client thread remains once the second connection has closed.
        assertEquals(1, clientThreads());
    }

    /**
     * Counts live threads by name prefix, because client threads are reachable only through the
     * thread list.
     */
    static long clientThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && t.getName().startsWith("XM32PiRecording-Client")).count();
    }

    @Test
    @Order(8)
    void quitEndsTheServerAndBothEcasoundProcesses() throws Exception {
        // Taken before quitting, because a process that has ended may no longer be among the
        // children.
        List<ProcessHandle> ecasound = ProcessHandle.current().children()
                .filter(p -> p.info().command().orElse("").endsWith("ecasound")).collect(Collectors.toList());
        // One ecasound for recording and one for playback.
        assertEquals(2, ecasound.size());
        // The quit reply is plain text, not JSON, so line is used instead of send.
        assertEquals("QUIT 900 Server shutdown", line("server-quit"));
        // End of stream shows the server closed this client's connection.
        assertNull(in.readLine());
        main.join(30000);
        assertFalse(main.isAlive());
        assertTrue(ecasound.stream().noneMatch(ProcessHandle::isAlive));
    }
}
