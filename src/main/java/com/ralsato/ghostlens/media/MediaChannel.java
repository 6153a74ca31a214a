/*
 * Combines a list of AudioSource channels into one MediaSource driven by a render clock in
 * microseconds. Adding or removing a channel recomputes the longest and total durations and each
 * channel's position offset. In mode 0 the channels play together, so playback length, format and
 * end of stream follow the longest channel. In any other mode they play one after another, so the
 * length is the sum of the durations and the end is the last channel's end. renderTime and
 * startOffset map the wall clock onto the render clock, and seek, reset and onStateChanged keep
 * the two consistent.
 */
package com.ralsato.ghostlens.media;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;

public abstract class MediaChannel implements MediaSource
{
    FrameSink sink;
    String tag;

    private long maxDuration;
    private long totalDuration;
    /**
     * This is the channel with the longest duration; a tie keeps the earlier channel. It stays
     * null when the list is empty or every duration is 0, which makes getFormat return null and
     * mode 0 report end of stream.
     */
    AudioSource longestChannel;

    private String maxChannelName;

    public List<AudioSource> channels = new ArrayList<>(7);

    int mode = 0;
    long renderTime = 0;
    long startOffset = 0;

    boolean hasFrames = false;

    MediaChannel(final String tag){
        this.tag = tag;
    }

    private void updateDurations(){
        maxDuration = 0;
        totalDuration = 0;
        longestChannel = null;
        maxChannelName = null;

        long d = 0;

        for (AudioSource s : channels){
            d = s.durationUs;

            totalDuration += d;

            if (maxDuration < d){
                maxDuration = d;
                longestChannel = s;
                maxChannelName = s.sourcePath;
            }
        }

        this.updateOffsets();
    }

    private void updateOffsets(){
        long offset = 0;

        if (this.mode == 0){
            for (AudioSource s : this.channels){
                s.positionOffset = 0;
            }
        } else {
            // In sequential mode, each channel's offset is minus the sum of the durations before
            // it; durations of 3000000 and 5000000 give offsets 0 and -3000000.
            for (AudioSource s : this.channels){
                s.positionOffset = offset;
                offset -= s.durationUs;
            }
        }

    }

    @Override
    public final void onStateChanged(final int state)
    {
        // On state 3 the start point is moved so the clock continues from the current renderTime.
        if (state == 3){
            startOffset = System.nanoTime() / 1000 - renderTime;
        }
    }

    @Override
    public final void setSink(final FrameSink sink) {
        this.sink = sink;
    }

    public final boolean addChannel(AudioSource channel){
        boolean res = false;

        // Paths are unique: a channel whose sourcePath is already present is refused, and false is
        // returned.
        if (null == findChannel(channel.sourcePath)) {
            if (channels.add(channel)) {
                updateDurations();
                res = true;
            }
        }

        return res;
    }

    /**
     * Puts the render clock back to 0, so an export reads renderTime from the start at once.
     */
    final void reset(){
        renderTime = 0;
        startOffset = System.nanoTime() / 1000;
        hasFrames = false;
    }

    public int getChannelCount(){
        return channels.size();
    }


    final void setMode(final int mode){
        this.mode = mode;
        updateOffsets();
    }

    @Override
    public boolean seek(final long anchor) {
        renderTime = anchor;
        // As in onStateChanged, the start point is set so that the clock reads anchor at this
        // moment; every channel then seeks to the same anchor.
        startOffset = System.nanoTime() / 1000 - renderTime;

        Crashlytics.log(Log.INFO, tag, "time " + anchor + ", render " + renderTime
                + ", start " + startOffset);

        for(AudioSource channel : channels){
            channel.seek(anchor);
        }

        return true;
    }

    final boolean renderChannel(final AudioSource channel){
        int i = 0;
        boolean gotFrame = false;
        // Fill at most 59 buffers per call while the channel keeps up with the render time
        while (!channel.endOfStream && channel.isReady(renderTime) && ++i < 60) {
            if (channel.fillBuffer(true)) {
                hasFrames = true;
                gotFrame = true;
            }
        }

        // Returns true if the channel gave a frame this call or still has data, so it is false
        // only once the channel is drained and gave nothing.
        return gotFrame || !channel.endOfStream;
    }

    public long getPlaybackTime(){
        return this.mode == 0 ? maxDuration : totalDuration;
    }

    AudioSource findChannel(String path){
        AudioSource toRet = null;

        for(AudioSource channel : channels){
            if (channel.sourcePath.equals(path)){
                toRet = channel;
                break;
            }
        }

        return toRet;
    }

    final int removeChannel(String path){
        Crashlytics.log(Log.INFO, tag, "deleteChannel " + path);

        try {
            AudioSource channel = findChannel(path);
            if (null != channel) {
                // Errors while removing or releasing are ignored; durations are recomputed and the
                // remaining count is returned either way.
                channels.remove(channel);
                channel.release();
            }
        } catch (Exception e) {
            //
        }

        updateDurations();

        return channels.size();
    }

    @Override
    public final String describe(){
        return tag;
    }

    @Override
    public final MediaFormat getFormat(){
        return null == longestChannel ? null : longestChannel.format;
    }

    @Override
    public final boolean isEndOfStream(){
        boolean res = false;

        if (this.mode == 0){
            res = null == longestChannel || longestChannel.endOfStream;
        } else {
            // Sequential mode ends when the last channel in the list ends; an empty list counts as
            // ended.
            res = this.channels.isEmpty() || this.channels.get(this.channels.size() - 1).endOfStream;
        }

        return res;
    }

    @Override
    public final void signalStop(){
        Crashlytics.log(Log.INFO, tag, "signalStop");
        if (null != sink){
            // End of stream is signalled as an empty write that carries only the codec
            // end-of-stream flag.
            sink.writeBytes(null, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
    }

    @Override
    public final long getPosition(){
        return renderTime;
    }

    @Override
    public final long getTimeDelta(){
        return null == longestChannel ? 0 : longestChannel.timeDelta;
    }
}
