package com.meldavik.vms.auth.api;

/**
 * A Negotiate exchange needs another round: the server ticket goes back to the client in a
 * WWW-Authenticate header and the client answers with its next ticket.
 */
public class NegotiateContinueException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final String serverTicket;

    public NegotiateContinueException(String serverTicket) {
        super("Negotiate continues");
        this.serverTicket = serverTicket;
    }

    public String getServerTicket() {
        return serverTicket;
    }
}
