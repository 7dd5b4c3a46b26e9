package com.aliyun.core.ws;

/**
 * What the server answered to the opening handshake.
 */
public class HandshakeResponse {
    private final String selectedProtocol;

    /**
     * @param selectedProtocol the subprotocol the server selected, empty when none
     */
    public HandshakeResponse(String selectedProtocol) {
        this.selectedProtocol = selectedProtocol;
    }

    /**
     * Empty rather than null when the server chose no subprotocol, per the constructor.
     */
    public String getSelectedProtocol() {
        return selectedProtocol;
    }
}
