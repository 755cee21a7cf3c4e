/*
 * Mutable holder for one video string; package-private field with getter and setter.
 */
package com.belvarex.auto.mastercontrol.api.models.event;

public class UpdateEventVideoParameter {
    String video;

    public String getVideo() {
        return video;
    }

    public void setVideo(String video) {
        this.video = video;
    }
}
