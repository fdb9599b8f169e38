/*
 * Starts the program as a separate JVM with the test's own java binary and class path, and writes
 * everything it prints to output.txt. run waits for the process to end and returns that output;
 * start alone leaves the process running so the test can drive it. The second test waits for the
 * listening log line, feeds commands on standard input as the console would read them, and checks
 * the log lines and that both ecasound children have ended.
 */
package net.telnerio.xm32pirecording.server.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.telnerio.xm32pirecording.server.XM32PiRecordingServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the program as its own process, as a user does, and reads what it prints.
 */
class XM32PiRecordingCLITest {

    @TempDir
    Path dir;

    /**
     * Standard error is merged into the same file, so log lines and printed help appear in one
     * output in the order they were written.
     */
    private Process start(String... args) throws IOException {
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), XM32PiRecordingServer.class.getName()));
        command.addAll(List.of(args));
        return new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(dir.resolve("output.txt").toFile()).start();
    }

    private String output() throws IOException {
        return Files.readString(dir.resolve("output.txt"));
    }

    private String run(String... args) throws Exception {
        Process process = start(args);
        // Fails if the process hasn't ended within 20 s; help, version and option errors must end
        // without a quit.
        assertTrue(process.waitFor(20, TimeUnit.SECONDS), "ended");
        return output();
    }

    @Test
    void helpVersionAndMissingOptionsPrintAndEnd() throws Exception {
        assertTrue(run("-h").contains("usage: java -jar XM32PiRecordingServer-"));
        assertTrue(run("--version").matches("XM32PiRecordingServer Version: \\d+\\.\\d+\\.\\d+ \\(\\d{4}-.*\\)\\s*"));
        // Without -p the parser reports the missing port first and then prints the usage.
        String missing = run("-ic", "rtnull");
        assertTrue(missing.startsWith("Missing required option: p"), missing);
        assertTrue(missing.contains("usage: "), missing);
    }

    @Test
    void startsWithDebugLoggingAndTakesConsoleCommands() throws Exception {
        // Port 0 lets the OS choose a port. -d turns on debug logging, and no -ch is given, so
        // rec-start fails below.
        Process process = start("-ic", "rtnull", "-p", "0", "-o", dir.toString(), "-d");
        // Polls for up to 100 × 200 ms = 20 s for the log line written once both processes are
        // ready.
        for (int i = 0; i < 100 && !output().contains("XM32PiRecordingServer - Listening on port"); i++) {
            Thread.sleep(200);
        }
        List<ProcessHandle> ecasound = new ArrayList<>();
        process.children().forEach(ecasound::add);
        assertEquals(2, ecasound.size());
        try (PrintWriter console = new PrintWriter(process.getOutputStream(), true)) {
            // Four console lines in one write; closing the writer afterwards ends standard input.
            console.println("rec-start\nrec-stop\nversion\nserver-quit");
        }
        assertTrue(process.waitFor(30, TimeUnit.SECONDS), "ended");
        String output = output();
        assertTrue(output.contains("DEBUG [XM32PiRecording-Recording] EcasoundProcess - Sending: cs-add"), output);
        // rec-start with no channel count is logged as an error on the console thread.
        assertTrue(output.contains("ERROR [XM32PiRecording-Console] XM32PiRecConsoleInput - No channels set"), output);
        assertTrue(output.contains("WARN  [XM32PiRecording-Console] XM32PiRecConsoleInput - No recording is running"), output);
        // The version reply is logged at INFO by handleInput on the console thread that called it.
        assertTrue(output.contains("INFO  [XM32PiRecording-Console] XM32PiRecordingServer - ValueMessage [value="), output);
        // server-quit must have ended both ecasound children along with the JVM.
        assertTrue(ecasound.stream().noneMatch(ProcessHandle::isAlive));
    }
}
