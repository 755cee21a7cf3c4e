/*
 * Outcome of a server command as a success flag and a message. Both stay settable after
 * construction, so a result built as a success can later be turned into a failure.
 */
package com.belvarex.auto.mastercontrol.cmd.remote.model;

/**
 * CmdResult() is a success; CmdResult(message) a failure with that message.
 */
public class CmdResult {
    private boolean success;
    private String message;

    /**
     * The message stays null on success.
     */
    public CmdResult() {
        this.success = true;
    }

    public CmdResult(String message) {
        this.success = false;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
