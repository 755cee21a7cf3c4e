/*
 * Write-only model of a model name and a version name and code, filled through three setters and
 * without getters.
 */
package com.belvarex.auto.mastercontrol.api.models;

public class RegisterParameter {
    private String model;
    private String versionName;
    private int versionCode;

    public void setModel(String model) {
        this.model = model;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }
}
