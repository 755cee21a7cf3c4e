package com.belvarex.auto.mastercontrol.api.models;

import java.util.Map;

/**
 * The server's answer to an operation; data holds named values such as a secret or an event code.
 */
public class OperationResult {
    private boolean success;
    private String message;
    /**
     * Gson fills the fields, and data is null when the reply carries none.
     */
    private Map<String, String> data;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Map<String, String> getData() {
        return data;
    }
}
