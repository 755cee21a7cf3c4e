/*
 * Runs a remote buzzer command. It parses the JSON data for a numeric value, forwards it to the
 * local commander under REMOTE_BUZZER, and turns the local reply into a CmdResult for the remote
 * callback. A parse failure reports its exception message and stops, so the local command is sent
 * only with a parsed value.
 */
package com.belvarex.auto.mastercontrol.cmd.remote.commander;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belvarex.auto.mastercontrol.cmd.local.CmdCodes;
import com.belvarex.auto.mastercontrol.cmd.local.CommanderHelper;
import com.belvarex.auto.mastercontrol.cmd.local.model.CodeResult;
import com.belvarex.auto.mastercontrol.cmd.remote.CmdCallback;
import com.belvarex.auto.mastercontrol.cmd.remote.ICommander;
import com.belvarex.auto.mastercontrol.cmd.remote.model.CmdResult;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class Buzzer implements ICommander {
    @Override
    public void exec(String cmdName, String data, Context context, CmdCallback cmdCallback) {
        // This 0 is never sent, because every path that reaches startBuzzer first assigns a parsed
        // value.
        int timeout = 0;
        try {
            Type type = new TypeToken<Map<String, Object>>() {
            }.getType();
            Map<String, Object> map = new Gson()
                    .fromJson(data, type);
            // Gson reads untyped JSON numbers as Double, so the value goes through Number.intValue
            // and truncates: 7.9 becomes 7. A missing key or null data throws here and lands in
            // the catch.
            timeout = ((Number) map.get("value")).intValue();
        } catch (Exception e) {
            e.printStackTrace();
            CmdResult cmdResult = new CmdResult(e.getMessage());
            cmdCallback.onResult(cmdResult);
            return;
        }
        startBuzzer(timeout, cmdCallback);
    }

    private void startBuzzer(final int timeout, final CmdCallback cmdCallback) {
        // Builds a one-entry map, with key value mapped to the boxed timeout, and passes it as the
        // command parameters.
        Map params = new HashMap<String, Object>() {{
            put("value", timeout);
        }};
        CommanderHelper
                .getInstance()
                .exec(CmdCodes.REMOTE_BUZZER, params, new com.belvarex.auto.mastercontrol.cmd.local.CmdCallback<CodeResult>() {
                    @Override
                    public void onSuccess(CodeResult t) {
                        // A delivered reply with any code other than RESULT_OK is reported as a
                        // failure carrying that code.
                        if (t.getResultCode() != CmdCodes.RESULT_OK) {
                            String msg = "启动报警器失败，错误码: " + t.getResultCode();
                            Log.e("LocalCommander", msg);
                            CmdResult cmdResult = new CmdResult(msg);
                            cmdCallback.onResult(cmdResult);
                        } else {
                            CmdResult cmdResult = new CmdResult();
                            cmdResult.setMessage("启动报警器成功");
                            cmdCallback.onResult(cmdResult);
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        CmdResult cmdResult = new CmdResult("启动报警器失败");
                        cmdCallback.onResult(cmdResult);
                    }
                });
    }
}
