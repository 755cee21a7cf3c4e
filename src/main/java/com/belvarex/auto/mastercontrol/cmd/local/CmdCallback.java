/*
 * Receives either a command's parsed reply or the error that ended it.
 */
package com.belvarex.auto.mastercontrol.cmd.local;

public interface CmdCallback<T> {
    void onSuccess(T result);

    void onFailure(Throwable e);
}
