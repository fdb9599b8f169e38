/*
 * Runs one ecasound child process on its own thread and drives it through ecasound's TCP control
 * interface. run() starts ecasound on a free port, connects a SocketChannel and drops the default
 * chainsetup. It then builds this object's Chainsetup with one chain chosen by type, signals the
 * parent thread and idles until running is cleared or ecasound exits. After that it asks ecasound
 * to quit, killing it if needed. Each sendCommand writes one command line and reads exactly one
 * framed reply with lastOutput, so commands and replies stay paired on the shared channel.
 * startEngine, stopEngine and info need run() to have connected and built chainsetup first.
 */
package net.telnerio.xm32pirecording.server.ecasound;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import net.telnerio.xm32pirecording.server.XM32PiRecordingCore;
import net.telnerio.xm32pirecording.server.audio.Samplerate;
import net.telnerio.xm32pirecording.server.common.XM32PiRecordingThread;
import net.telnerio.xm32pirecording.server.error.XM32PiRecErrorSeverity;
import net.telnerio.xm32pirecording.server.error.XM32PiRecServerException;
import net.telnerio.xm32pirecording.server.iam.Chainsetup;
import net.telnerio.xm32pirecording.server.iam.IAMCommand;
import net.telnerio.xm32pirecording.server.message.XM32PiRecReturnCodes;
import net.telnerio.xm32pirecording.server.message.response.InfoMessage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class EcasoundProcess extends XM32PiRecordingThread {

    private static final Logger logger = LogManager.getLogger(EcasoundProcess.class);
    /**
     * Name of the chainsetup that ecasound may start with; run() removes it when the status reply
     * mentions this name.
     */
    private static final String DEFAULT_CHAINSETUP = "untitled-chainsetup";

    protected XM32PiRecordingCore core;

    protected final EcasoundProcessType type;

    /**
     * Both ecasound and channel are assigned inside run() and stay null until then; the finally
     * block there cleans them up.
     */
    private Process ecasound;
    private SocketChannel channel;

    /**
     * chainsetup stays null until run() has connected to ecasound; info() handles that case.
     */
    protected Chainsetup chainsetup;
    private String selectedChainsetup;
    private String selectedChain;

    private final String cardname;
    private final Samplerate samplerate;

    protected EcasoundProcess(XM32PiRecordingCore core, EcasoundProcessType type, String cardname, Samplerate samplerate) {
        super(type.threadName);

        this.core = core;
        this.type = type;
        this.cardname = cardname;
        this.samplerate = samplerate;

    }

    @Override
    public void run() {
        try
        {
            // Binding port 0 and releasing it only shows the port was free at that moment;
            // ecasound binds it again itself.
            int port = findFreePort();
            logger.info("Starting up ecasound-process");
            logger.info("Listening on port " + port);
            ProcessBuilder pb = new ProcessBuilder("ecasound", "-c", "--server", "--server-tcp-port=" + port);
            pb.environment().put("TERM", "xterm");
            // All child output is merged and sent to /dev/null, so nothing on this side has to
            // read it.
            pb.redirectErrorStream(true);
            pb.redirectOutput(new File("/dev/null"));
            ecasound = pb.start();
            // The one-second pause gives ecasound time to open its port. If it is not listening
            // yet, connect throws IOException and run ends through the finally block.
            doSleep(1000);
            channel = SocketChannel.open();
            channel.connect(new InetSocketAddress("localhost", port));
            // The channel is in blocking mode, so connect has already completed and this loop
            // exits at once.
            while (!channel.finishConnect()) {
            }
            String output = this.sendCommand(IAMCommand.CHAINSETUP_STATUS);
            // The default chainsetup is selected before removal because the remove command takes
            // no name. This keeps it from sitting next to the chainsetup created below.
            if (output != null && output.contains(DEFAULT_CHAINSETUP)) {
                this.sendCommand(IAMCommand.CHAINSETUP_SELECT, DEFAULT_CHAINSETUP);
                this.sendCommand(IAMCommand.CHAINSETUP_REMOVE);
            }
            chainsetup = new Chainsetup(this, Chainsetup.CHAINSETNAME, cardname, samplerate);

            // A playback process gets an output chain to the card and a record process gets an
            // input chain from the card. Both chains are named by type.chainName.
            switch(type)
            {
                case PLAYBACK:
                    chainsetup.addCardOutputChain(type.chainName);
                    break;
                case RECORD:
                    chainsetup.addCardInputChain(type.chainName);
                    break;
            }

            // The parent is signalled only once chainsetup exists, so code waiting on it can
            // already send commands.
            this.notifyParentThread();

            // Polling once a second means a cleared running flag, or a dead ecasound, is noticed
            // within about one second.
            while (this.running && ecasound.isAlive()) {
                this.doSleep(1000);
            }
            // Closing the writer also closes ecasound's stdin. The process gets up to ten seconds
            // to quit after "quit" before it is destroyed.
            if (ecasound.isAlive()) {
                try (PrintWriter stdin = new PrintWriter(ecasound.getOutputStream())) {
                    stdin.println("quit");
                    stdin.flush();
                }
                logger.info("Waiting for ecasound-process to quit graceful");
                ecasound.waitFor(10, TimeUnit.SECONDS);
                if (ecasound.isAlive()) {
                    logger.error("Kill ecasound-process");
                    ecasound.destroy();
                }
            }
            logger.info("Ecasound-process terminated");

        } catch (InterruptedException ie) {
            logger.error(ie.getMessage());
        } catch (IOException io) {
            logger.error(io.getMessage());
        }
        finally
        {
            // Clearing running on every exit path makes isEngineRunning return false without
            // touching the closed channel.
            running = false;
            // A process left behind by a failed start-up would keep holding the sound card.
            if (ecasound != null && ecasound.isAlive()) {
                ecasound.destroy();
            }
            if(channel != null)
            {
                try {
                    this.channel.close();
                } catch (IOException e) {
                    logger.catching(e);
                }
            }
        }
    }


    private int findFreePort() {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        } catch (IOException e) {
            throw new XM32PiRecServerException(
                    XM32PiRecReturnCodes.ECASOUND_NO_PORT,
                    XM32PiRecErrorSeverity.FATAL
            );
        }
    }

    /**
     * chainsetup.connect() is called before the engine start command is sent; the call then waits
     * one second before returning.
     */
    public void startEngine() {
        chainsetup.connect();
        String output = sendCommand(IAMCommand.ENGINE_START);
        if (logger.isDebugEnabled()) { logger.debug(output); }
        doSleep(1000);
    }

    public void stopEngine() {
        String output = sendCommand(IAMCommand.ENGINE_STOP);
        if (logger.isDebugEnabled()) { logger.debug(output); }
    }

    /**
     * Three cases: a running engine reports filename, position and peaks of its chain. A stopped
     * engine with a chainsetup reports filename and position without peaks. Before run() has built
     * chainsetup, the info has null filename and position 0.
     */
    public InfoMessage info() {
        InfoMessage msg;
        if (this.isEngineRunning()) {
            msg = new InfoMessage(true, this.chainsetup.getCurrentFilename(), this.chainsetup.getPosition(),this.chainsetup.getPeaks(this.type.chainName));
        } else {
            if (this.chainsetup != null) {
                msg = new InfoMessage(false, this.chainsetup.getCurrentFilename(), this.chainsetup.getPosition(),null);
            } else {
                msg = new InfoMessage(false, null, 0.,null);
            }
        }
        return msg;
    }

    public String sendCommand(IAMCommand command) {
        // This overload takes no arguments, so a command that declares placeholders is refused
        // rather than sent unfilled.
        if (0 != command.args) {
            throw new XM32PiRecServerException(
                    XM32PiRecReturnCodes.IAM_INVALID_ARGUMENTS,
                    XM32PiRecErrorSeverity.FATAL
            );
        }
        return sendCommand(command.command);
    }

    public String sendCommand(IAMCommand command, Integer... args) {
        if (args.length != command.args) {
            throw new XM32PiRecServerException(
                    XM32PiRecReturnCodes.IAM_INVALID_ARGUMENTS,
                    XM32PiRecErrorSeverity.FATAL
            );
        }
        String send = command.command;
        for (int i = 0; i < args.length; i++) {
            // Each "{i}" placeholder is replaced by args[i]; for example, template "x {0} {1}"
            // with 5 and 7 becomes "x 5 7".
            send = send.replaceAll("\\{" + i + "\\}", Integer.toString(args[i]));
        }
        return sendCommand(send);
    }

    public String sendCommand(IAMCommand command, String... args) {
        if (args.length != command.args) {
            throw new XM32PiRecServerException(
                    XM32PiRecReturnCodes.IAM_INVALID_ARGUMENTS,
                    XM32PiRecErrorSeverity.FATAL
            );
        }
        String send = command.command;
        for (int i = 0; i < args.length; i++) {
            // Placeholders are filled the same way as in the Integer overload, one replaceAll per
            // argument in index order.
            send = send.replaceAll("\\{" + i + "\\}", args[i]);
        }
        return sendCommand(send);
    }


    public String sendCommand(String send) {
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("Sending: " + send);
            }
            // Commands end with CRLF, and the bytes use the platform default charset.
            ByteBuffer buf = ByteBuffer.wrap((send + "\r\n").getBytes());

            // A single write may take only part of the buffer, so writing repeats until it is
            // empty. The reply is then read at once, keeping one reply per command.
            while (buf.hasRemaining()) {
                this.channel.write(buf);
            }
            String output = this.lastOutput();
            if (logger.isDebugEnabled()) {
                logger.debug("Result: " + output);
            }
            return output;
        }
        catch (IOException e)
        {
            // Any I/O failure while writing or reading becomes a FATAL server exception, and the
            // cause is not kept.
            throw new XM32PiRecServerException(
                    XM32PiRecReturnCodes.ECASOUND_SEND_FAILED,
                    XM32PiRecErrorSeverity.FATAL
            );
        }
    }

    /**
     * Reads one reply from the control socket. The header line "256 <size> <type>" is awaited in
     * blocking mode, then exactly size body bytes and the empty line that ends the reply. Type is
     * only logged. Any other header goes to stderr and yields an empty string. A failed read, or
     * ecasound closing the socket, throws.
     */
    public String lastOutput() throws IOException {
        StringBuilder output = new StringBuilder();

        String responseHeader = this.readline();
        if (responseHeader == null) {
            throw new EOFException();
        }
        if (responseHeader.startsWith("256")) {
            String[] response = responseHeader.split(" ");
            // For a header "256 12 s", size is 12 and type is "s", so exactly twelve body bytes
            // are read next.
            int size = Integer.parseInt(response[1]);
            String type = response[2];

            logger.debug("Response: " + size + ", " + type);

            ByteBuffer body = ByteBuffer.allocate(size);
            while (body.hasRemaining()) {
                if (this.channel.read(body) < 0) {
                    throw new EOFException();
                }
            }
            output.append(new String(body.array(), StandardCharsets.ISO_8859_1));
            // The body is followed by "\r\n\r\n".
            this.readline();
            this.readline();
        } else {
            // The unexpected line is printed to stderr, and the caller gets "".
            System.err.println(responseHeader);
        }

        return output.toString().trim();
    }

    /**
     * Reads one byte at a time and casts each byte to char, so only single-byte text survives
     * intact. Stops at '\n'; trim drops the '\r'. The channel stays in its default blocking mode,
     * so null means the stream ended before a single byte was read.
     */
    private String readline() throws IOException {
        String line = "";
        int cnt = 0;

        ByteBuffer buf = ByteBuffer.allocate(1);
        while (true) {
            int read = this.channel.read(buf);
            if (read != 1) {
                break;
            }

            cnt++;

            char chr = (char) buf.get(0);
            if (chr == '\n') {
                break;
            }
            line += chr;
            buf.clear();
        }
        // cnt counts every byte read, so a line holding only "\n" yields "" and not null.
        if (cnt == 0) return null;
        return line.trim();
    }

    public Chainsetup getChainsetup() {
        return chainsetup;
    }

    public String getSelectedChainsetup() {
        return selectedChainsetup;
    }

    public void setSelectedChainsetup(String selectedChainsetup) {
        this.selectedChainsetup = selectedChainsetup;
    }

    public String getSelectedChain() {
        return selectedChain;
    }

    public void setSelectedChain(String selectedChain) {
        this.selectedChain = selectedChain;
    }

    public String getCardname() {
        return cardname;
    }

    public boolean isEngineRunning() {
        // When the thread has ended, no command is sent, because the channel may already be
        // closed.
        if(!running)
        {
            return false;
        }
        String output = sendCommand(IAMCommand.ENGINE_STATUS);
        // The engine counts as running when the status reply contains the substring "running".
        return output.contains("running");
    }

    @Override
    public void interrupt(boolean withChilds)
    {
        // The engine is stopped before the thread is interrupted. Errors are swallowed so the
        // interrupt still happens when ecasound no longer answers.
        try {
            if(isEngineRunning()) {
                stopEngine();
            }
        } catch (XM32PiRecServerException e) {
            // Ignore it, we just have to stop it anyway
        }
        super.interrupt(withChilds);
    }
}
