/*
 * Envelope that XM32PiRecNetworkClient builds for each input line: it fills the payload and return
 * code from the outcome of handling that line, then serializes the whole envelope to JSON.
 */
package net.telnerio.xm32pirecording.server.message.response;

import net.telnerio.xm32pirecording.server.common.ServerProperties;
import net.telnerio.xm32pirecording.server.message.XM32PiRecReturnCodes;
import net.telnerio.xm32pirecording.server.message.XM32PiRecordingMessage;

/**
 * Envelope for every reply sent to a client. command repeats the raw input line.
 */
public final class ResponseMessage extends XM32PiRecordingMessage {

    private final String command;
    private final String version;
    /**
     * Return code and payload stay null until set; the client sets both on success and on a server
     * exception.
     */
    private XM32PiRecReturnCodes returncode;
    private XM32PiRecordingMessage response;

    public ResponseMessage(final String command){
        this.command = command;
        // The version string is read once, when the envelope is built.
        this.version = ServerProperties.getVersionString();
    }

    public XM32PiRecReturnCodes getReturncode() {
        return returncode;
    }
    public void setReturncode(final XM32PiRecReturnCodes returncode) {
        this.returncode = returncode;
    }
    public XM32PiRecordingMessage getResponse() {
        return response;
    }
    public void setResponse(final XM32PiRecordingMessage response) {
        this.response = response;
    }
    public String getCommand() {
        return command;
    }
    public String getVersion() {
        return version;
    }

}
