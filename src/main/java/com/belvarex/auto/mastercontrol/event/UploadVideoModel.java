package com.belvarex.auto.mastercontrol.event;

/**
 * One video of an event to upload: the camera type and the file name.
 */
public class UploadVideoModel {
    private String type;
    private String name;
    /**
     * The fields start null and false, and loaded is written only through setLoaded.
     */
    private boolean loaded;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }
}
