/*
 * Mutable holder for one integer result code, read by the remote commanders.
 */
package com.belvarex.auto.mastercontrol.cmd.local.model;

public class CodeResult {
    int resultCode;

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }
}
