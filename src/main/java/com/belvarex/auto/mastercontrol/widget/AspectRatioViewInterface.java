/*
 * Views that keep a requested aspect ratio and take pause and resume calls.
 */
package com.belvarex.auto.mastercontrol.widget;

public interface AspectRatioViewInterface {
    public void setAspectRatio(final double ratio);

    public void onPause();

    public void onResume();
}
