/*
 * Serves one connected client on its own thread: each text line read from the socket goes to the
 * server's handleInput, and the payload or error is wrapped in a ResponseMessage and written back
 * as JSON. The thread starts inside the constructor, so creating an instance begins serving at
 * once. Serving ends when the client closes, when reading fails, or when interrupt closes the
 * socket, and the socket is closed on the way out.
 */
package net.telnerio.xm32pirecording.server.network;

import com.owlike.genson.Genson;
import com.owlike.genson.GensonBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketAddress;

import net.telnerio.xm32pirecording.server.XM32PiRecordingServer;
import net.telnerio.xm32pirecording.server.common.XM32PiRecordingThread;
import net.telnerio.xm32pirecording.server.error.XM32PiRecServerException;
import net.telnerio.xm32pirecording.server.message.XM32PiRecReturnCodes;
import net.telnerio.xm32pirecording.server.message.response.ErrorMessage;
import net.telnerio.xm32pirecording.server.message.response.ResponseMessage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class XM32PiRecNetworkClient extends XM32PiRecordingThread {

    private static final Logger logger = LogManager.getLogger(XM32PiRecNetworkClient.class);
    private Socket socket;
    private SocketAddress socketAddress;
    private BufferedReader in;
    private PrintWriter out;

    private XM32PiRecordingServer server;

    /**
     * Shared by all clients and built once when the class loads, so the debug level is checked
     * only then. Class metadata and runtime types make the JSON name and include the actual
     * payload subclass instead of only the declared base type.
     */
    private static final Genson json;
    static {
        GensonBuilder builder = new GensonBuilder();
        // Indented replies span several lines, so only debugging gets them; otherwise each reply
        // is one line.
        if (logger.isDebugEnabled()) {
            builder.useIndentation(true);
        }
        builder.useClassMetadata(true);
        builder.useRuntimeType(true);
        json = builder.create();
    }

    public XM32PiRecNetworkClient(final Socket socket, final XM32PiRecordingServer server){
        super("Client");
        this.socket=socket;
        this.socketAddress=socket.getRemoteSocketAddress();
        this.server=server;
        this.setThreadName("Client: "+socketAddress);
        this.startThread();
    }

    @Override
    public void run(){
        try {
            logger.info("New connection from "+socketAddress);
            // Create input and output buffers
            in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            // Autoflush makes each println send its reply immediately.
            out = new PrintWriter(socket.getOutputStream(), true);

            String input;
            running=true;
            /* Continuous Network input handling. Is closed either by exceptions or by
             * sending a QUIT command to the server
             */
            while(running){
                input=in.readLine();
                // readLine returns null at end of stream, meaning the client closed its side.
                if(input==null) break; // Connection closed by client
                final ResponseMessage rsp = new ResponseMessage(input);
                try{
                    // Process input
                    rsp.setResponse(server.handleInput(input));
                    rsp.setReturncode(XM32PiRecReturnCodes.OK);
                }catch(final XM32PiRecServerException e){
                    rsp.setResponse(new ErrorMessage(e));
                    rsp.setReturncode(e.getError());
                }
                out.println(json.serialize(rsp));
            }
        } catch (final IOException e) { //Connection abort by client
            logger.error(e.getMessage());

        }finally{
            // Cleanup
            try {
                socket.close();
            } catch (final IOException e) {
                logger.debug(e.getMessage());
            }
        }
    }

    @Override
    public void interrupt(boolean withChilds){
        super.interrupt(withChilds);
        // Interrupt wont help because it blocks on network input
        // Forcing Exceptions instead
        if(socket!=null){
            try {
                if (out != null) {
                    out.println("QUIT 900 Server shutdown");
                }
                socket.close();
            } catch (final IOException e) {
                // Nothing else to do
            }
        }
    }

}
