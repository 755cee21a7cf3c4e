/*
 * Stand-in for the H.264 encoder library's FormatVideoEncoder: the encoder's input format.
 */
package com.pedro.encoder.video;

public enum FormatVideoEncoder {
    SURFACE
}
