package com.belvarex.auto.mastercontrol.api.models;

/**
 * Where files are uploaded: a file goes to url + key, with the token as its authorization.
 */
public class StorageConfig {
    /**
     * The key is appended as is, so url must end with a separator.
     */
    private String url;
    private String token;

    public String getUrl() {
        return url;
    }

    public String getToken() {
        return token;
    }
}
