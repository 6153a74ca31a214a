/*
 * Plain holder for one media sample's size, offset, timestamp and flags.
 */
package com.ralsato.ghostlens.media;

public final class SampleInfo {
    public int sampleSize;
    public int sampleOffset;
    public long sampleTime;
    public int sampleFlags;

    public SampleInfo() {

    }
}
