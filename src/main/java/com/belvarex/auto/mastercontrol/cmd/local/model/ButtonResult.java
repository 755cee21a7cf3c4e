/*
 * One flag telling whether the alarm button is pressed down, read by AlarmEventProcessor.
 */
package com.belvarex.auto.mastercontrol.cmd.local.model;

public class ButtonResult {
    private boolean pressDown;

    public boolean isPressDown() {
        return pressDown;
    }

    public void setPressDown(boolean pressDown) {
        this.pressDown = pressDown;
    }
}
