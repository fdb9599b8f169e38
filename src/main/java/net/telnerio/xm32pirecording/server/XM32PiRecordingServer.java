/*
 * Entry point of the program. main parses the command line, then either prints help or version, or
 * calls start. start binds the port, brings up the core and waits for it, and then launches this
 * thread's accept loop. Every accepted connection becomes a registered child client thread.
 * Console lines and client lines both go to the synchronized handleInput, which checks the command
 * word and argument count and then forwards to the recorder, the player or the core. interrupt
 * closes the listening socket to end the loop, after which run waits for the core before it logs
 * the end of the server.
 */
package net.telnerio.xm32pirecording.server;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.LinkedHashMap;
import java.util.Map;

import net.telnerio.xm32pirecording.server.cli.XM32PiRecordingCLI;
import net.telnerio.xm32pirecording.server.cli.XM32PiRecordingCLIOptions;
import net.telnerio.xm32pirecording.server.common.ServerCommand;
import net.telnerio.xm32pirecording.server.common.ServerProperties;
import net.telnerio.xm32pirecording.server.common.XM32PiRecordingThread;
import net.telnerio.xm32pirecording.server.error.XM32PiRecErrorSeverity;
import net.telnerio.xm32pirecording.server.error.XM32PiRecServerException;
import net.telnerio.xm32pirecording.server.message.XM32PiRecReturnCodes;
import net.telnerio.xm32pirecording.server.message.XM32PiRecordingMessage;
import net.telnerio.xm32pirecording.server.message.response.ValueMessage;
import net.telnerio.xm32pirecording.server.network.XM32PiRecNetworkClient;

import org.apache.commons.cli.ParseException;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * The start of the program. Its thread accepts network clients; the commands of the clients and
 * of the console all pass through handleInput.
 */
public class XM32PiRecordingServer extends XM32PiRecordingThread {

    private static final Logger logger = LogManager.getLogger(XM32PiRecordingServer.class);

    private ServerSocket serverSocket;
    private XM32PiRecordingCore core;

    public XM32PiRecordingServer() {
        super("Server");
    }

    /**
     * On a parse failure in the constructor, the CLI's console thread is already running, so the
     * only way out is System.exit.
     */
    public static void main(String[] args) {
        XM32PiRecordingServer server = new XM32PiRecordingServer();
        XM32PiRecordingCLI cli;
        try {
            cli = new XM32PiRecordingCLI(server, args);
        } catch (ParseException e) {
            System.out.println(e.getMessage());
            XM32PiRecordingCLI.printHelp(new XM32PiRecordingCLIOptions(false));
            // The console thread of the CLI runs already and no one else can end it.
            System.exit(1);
            return;
        }
        try {
            if (cli.help()) {
                cli.printHelp();
            } else if (cli.version()) {
                cli.printVersion();
            } else {
                // Raised before start, so the ecasound processes' debug logging is visible from
                // their first command.
                if (cli.enableDebug()) {
                    Configurator.setRootLevel(Level.DEBUG);
                }
                server.start(cli.cardname(), cli.filepath(), cli.fileprefix(), cli.channels(), cli.port());
                // Blocks the main thread until the accept loop in run has ended and the core has
                // been joined.
                server.join();
            }
        } catch (ParseException e) {
            System.out.println(e.getMessage());
            cli.printHelp();
        } catch (IOException | InterruptedException e) {
            logger.error(e.getMessage());
            // An IOException here, such as a port already in use, or an interrupted wait tears
            // down whatever start had already begun.
            server.interrupt();
        }
        // Reached on every path that did not exit, so the console thread is stopped after help,
        // version, errors and normal shutdown alike.
        cli.interrupt();
        cli.removeShutdownHook();
    }

    /**
     * Listens on the port, starts the core with both ecasound processes and waits until they are
     * ready, then starts accepting clients.
     */
    public void start(String cardname, String filepath, String fileprefix, int channels, int port)
            throws IOException, InterruptedException {
        // Binding first means a port that can't be opened throws before any ecasound process is
        // started.
        serverSocket = new ServerSocket(port);
        core = new XM32PiRecordingCore(cardname, filepath, fileprefix, channels);
        // Same handshake the core uses for its own processes: start the child while holding the
        // monitor, then wait to be notified.
        registerChildThread(core);
        synchronized (thread) {
            core.startThread();
            waitThread();
        }
        logger.info("Listening on port " + port);
        // Accepting starts only after both processes reported ready, so no client command reaches
        // a half-started core.
        startThread();
    }

    @Override
    public void run() {
        try {
            while (running) {
                // Each client is registered as a child, so interrupting the server also reaches
                // the client threads.
                registerChildThread(new XM32PiRecNetworkClient(serverSocket.accept(), this));
            }
        } catch (IOException e) {
            // accept() fails once interrupt() has closed the socket.
            if (running) {
                logger.error(e.getMessage());
                interrupt();
            }
        }
        try {
            // Waits for the core to finish, so the log line after it is written only after the
            // processes are down.
            core.join(true);
        } catch (InterruptedException e) { /* ignore */ }
        logger.info("Server terminated");
    }

    /**
     * Ends listening, the network clients, the core and both ecasound processes.
     */
    @Override
    public void interrupt() {
        // The socket is closed after super.interrupt, and that wakes the accept blocked in run
        // with an IOException. The null check covers an interrupt that comes before start created
        // the socket, as from main's catch.
        super.interrupt(true);
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) { /* ignore */ }
        }
    }

    /**
     * Synchronized because the console thread and every client thread call it, so commands run one
     * at a time against the same recorder and player.
     */
    public synchronized XM32PiRecordingMessage handleInput(String line) throws XM32PiRecServerException {
        // Trimming first keeps leading blanks from giving an empty first word. For example, "
        // set-channels   3 " splits to ["set-channels", "3"].
        String[] words = line.trim().split("\\s+");
        ServerCommand command = ServerCommand.commandByString(words[0]);
        if (command == null) {
            throw new XM32PiRecServerException(XM32PiRecReturnCodes.INVALID_COMMAND, XM32PiRecErrorSeverity.ERROR);
        }
        // The argument count must match exactly. "rec-start now" has 1 argument where 0 are
        // allowed, so it is refused with INVALID_ARGUMENTS.
        if (words.length - 1 != command.args) {
            throw new XM32PiRecServerException(XM32PiRecReturnCodes.INVALID_ARGUMENTS, XM32PiRecErrorSeverity.ERROR);
        }
        XM32PiRecordingMessage response;
        switch (command) {
            case QUIT:
                // Returns null instead of a message, and the logging at the end is skipped;
                // callers must handle a null reply for quit.
                interrupt();
                return null;
            case CHANNELS:
                // A word that isn't a number gives INVALID_CHANNELS, the same code the test
                // expects for an out-of-range count such as 33.
                response = core.getRecord().setOutputChannels(number(words[1], XM32PiRecReturnCodes.INVALID_CHANNELS));
                break;
            case FILEPREFIX:
                response = core.getRecord().setNewFileprefix(words[1]);
                break;
            case RECSTART:
                response = core.getRecord().start();
                break;
            case RECNEXT:
                response = core.getRecord().next();
                break;
            case RECSTOP:
                response = core.getRecord().stop();
                break;
            case RECINFO:
                response = core.getRecord().info();
                break;
            case STATUS:
                response = core.status();
                break;
            case VERSION:
                response = new ValueMessage<>(ServerProperties.getVersionString());
                break;
            case LISTFILES:
                response = core.getPlayback().listfiles();
                break;
            case PLAYSTART:
                response = core.getPlayback().start(words[1]);
                break;
            case PLAYSTOP:
                response = core.getPlayback().stop();
                break;
            case PLAYPOSITION:
                // Unlike channels, a bad position number is reported as INVALID_ARGUMENTS.
                response = core.getPlayback().position(number(words[1], XM32PiRecReturnCodes.INVALID_ARGUMENTS));
                break;
            case PLAYINFO:
                response = core.getPlayback().info();
                break;
            // Any command without its own case lands here and gets a map from every command word
            // to its argument count. The LinkedHashMap keeps the enum's declaration order in the
            // reply.
            default:
                Map<String, Integer> commands = new LinkedHashMap<>();
                for (ServerCommand each : ServerCommand.values()) {
                    commands.put(each.command, each.args);
                }
                response = new ValueMessage<>(commands);
        }
        logger.info(response);
        return response;
    }

    /**
     * Turns a NumberFormatException into the server's own exception with the given code, so
     * callers choose which code a bad number reports.
     */
    private static int number(String argument, XM32PiRecReturnCodes error) {
        try {
            return Integer.parseInt(argument);
        } catch (NumberFormatException e) {
            throw new XM32PiRecServerException(error, XM32PiRecErrorSeverity.ERROR);
        }
    }
}
