/*
 * Mutable holder for one key string; package-private field with getter and setter.
 */
package com.belvarex.auto.mastercontrol.api.models.storage;

public class StorageKeyExistsParameter {
    String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
