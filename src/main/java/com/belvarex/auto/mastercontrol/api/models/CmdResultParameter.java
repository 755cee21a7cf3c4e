package com.belvarex.auto.mastercontrol.api.models;

/**
 * The result of a remote command, reported to the server.
 */
public class CmdResultParameter {
    private boolean success;
    /**
     * Stays null for a success, as CmdResult leaves it.
     */
    private String message;

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
