package com.belvarex.auto.mastercontrol.cmd.remote;

import android.content.Context;

/**
 * A command from the server. Its name is the simple name of its class in the commander package.
 */
public interface ICommander {
    /**
     * data is null when the push carries no "data" extra, because getStringExtra returns null for
     * a missing key.
     */
    void exec(String cmdName, String data, Context context, CmdCallback cmdCallback);
}
