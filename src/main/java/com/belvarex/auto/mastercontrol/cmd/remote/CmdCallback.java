/*
 * Single-method interface through which a server command's outcome is delivered as a CmdResult.
 */
package com.belvarex.auto.mastercontrol.cmd.remote;

import com.belvarex.auto.mastercontrol.cmd.remote.model.CmdResult;

public interface CmdCallback {
    void onResult(CmdResult result);
}
