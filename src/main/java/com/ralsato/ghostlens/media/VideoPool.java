/*
 * Decodes video sources onto surfaces and paces their rendering. createTrack builds a VideoTrack
 * and pre-fills it. VideoTrack reads size, rotation, frame rate and duration from the track
 * format, with MediaMetadataRetriever as a fallback. fillBuffer renders every channel once and,
 * unless forced, sleeps until the clock reaches startOffset plus renderTime. renderTime grows by
 * one interval on each pass that rendered anything. VideoTrack's frameReady flag is set on seek
 * and cleared when a frame is output, and it feeds isReady.
 */
package com.ralsato.ghostlens.media;

import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.util.Log;
import android.view.Surface;

import com.crashlytics.android.Crashlytics;
import com.ralsato.ghostlens.util.MessageDispatcher;
import com.ralsato.splitlens.R;

import java.io.IOException;
import java.nio.ByteBuffer;

final public class VideoPool extends MediaChannel {

    /**
     * On failure the track is released, an error message is posted and null is returned.
     */
    public final VideoTrack createTrack(DataSource source, Surface surface) {
        VideoTrack decoder = null;
        try {
            decoder = new VideoTrack(source, surface);
            // pre-fill the decoder, giving up after a limited number of attempts
            int retry = 60;
            while (!decoder.fillBuffer(true)) {
                if (retry-- < 0)
                    return decoder;
            }
        } catch (Exception e) {
            if (decoder != null)
                decoder.release();
            MessageDispatcher.post(1, R.string.msg_err_open_video);
            Crashlytics.log(Log.ERROR, tag, "createTrack failed! " + source.getPath());
            Crashlytics.logException(e);
            return null;
        }
        return decoder;
    }

    VideoPool() {
        super("VideoPool");
    }

    @Override
    public final boolean fillBuffer(boolean forceRender) {
        // render the videos
        hasFrames = false;
        int renderedCount = 0;
        if (mode == 0)
            for (AudioSource channel : channels) {
                if (renderChannel(channel)) {
                    renderedCount += 1;
                }
            }
        else
            for (AudioSource channel : channels) {
                if (renderChannel(channel)) {
                    renderedCount += 1;
                }
            }

        // hasFrames was reset at the start of the pass, so the return value reflects only this
        // pass. If no channel rendered, the clock is not advanced and no wait happens.
        if (renderedCount <= 0)
            return hasFrames;

        // 33,334 µs per pass gives about 30 steps per second: 30 × 33,334 = 1,000,020 µs.
        final long interval = 33334L;
        renderTime += interval;
        if (forceRender)
            return hasFrames;

        // wait until the frame's presentation time is reached
        final long targetTimeUs = startOffset + renderTime;
        // Times are compared in microseconds taken from System.nanoTime, so startOffset and
        // renderTime are read on that scale.
        long curr = System.nanoTime() / 1000L;
        // The wait stops within 500 µs of the target. Each sleep is capped at 5 ms, so long waits
        // are re-checked.
        while (curr + 500 < targetTimeUs) {
            long sleepTime = targetTimeUs - curr;
            if (sleepTime > 5000L)
                sleepTime = 5000L;
            try {
                // Microseconds are split into millis and nanos, so 3,250 µs becomes sleep(3,
                // 250000).
                Thread.sleep(sleepTime / 1000L, (int) (sleepTime % 1000L) * 1000);
            } catch (InterruptedException ignore) {}

            curr = System.nanoTime() / 1000L;
        }
        return hasFrames;
    }

    @Override
    public final void setPosition(long time) {
    }

    public static final class VideoTrack extends AudioSource {

        private boolean frameReady = true;
        /**
         * This counter is shared across tracks only to give each track a distinct tag:
         * VideoTrack_0, VideoTrack_1 and so on.
         */
        private static int instanceCount = 0;
        public int width = 0;
        public int height = 0;

        private int frameRate;
        public int rotation;

        VideoTrack(DataSource source, Surface surface) throws IOException {
            super("VideoTrack_" + instanceCount++, source);
            configure("video", surface);

            MediaMetadataRetriever retriever = null;
            // Crop bounds are inclusive, so width is right + 1 - left; a crop of 0..1919 gives
            // 1920. Height below is worked out the same way.
            if (format.containsKey(MediaFormat.KEY_CROP_LEFT) && format.containsKey(MediaFormat.KEY_CROP_RIGHT))
                width = format.getInteger(MediaFormat.KEY_CROP_RIGHT) + 1 - format.getInteger(MediaFormat.KEY_CROP_LEFT);
            else if (format.containsKey(MediaFormat.KEY_WIDTH))
                width = format.getInteger(MediaFormat.KEY_WIDTH);
            if (format.containsKey(MediaFormat.KEY_CROP_TOP) && format.containsKey(MediaFormat.KEY_CROP_BOTTOM))
                height = format.getInteger(MediaFormat.KEY_CROP_BOTTOM) + 1 - format.getInteger(MediaFormat.KEY_CROP_TOP);
            else if (format.containsKey(MediaFormat.KEY_HEIGHT))
                height = format.getInteger(MediaFormat.KEY_HEIGHT);
            if (format.containsKey(MediaFormat.KEY_FRAME_RATE))
                frameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
            else
                frameRate = 30;
            // With no rotation key, the retriever is tried without throwing. If it cannot be made,
            // rotation stays 0.
            if (format.containsKey(MediaFormat.KEY_ROTATION))
                rotation = format.getInteger(MediaFormat.KEY_ROTATION);
            else {
                retriever = createRetriever(source, null);
                if (retriever != null) {
                    String strRotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                    if (strRotation != null)
                        rotation = Integer.valueOf(strRotation);

                }
            }

            // A durationUs of zero or less counts as missing. Metadata gives milliseconds, so
            // "12500" becomes 12,500,000 µs.
            if (0L >= durationUs) {
                if (retriever == null)
                    retriever = createRetriever(source, "Can not get duration");
                String strTime = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (strTime == null) {
                    // The retriever is released before throwing, because the constructor fails
                    // here and nothing else would release it.
                    retriever.release();
                    throw new RuntimeException("Can not get duration");
                }
                durationUs = Long.valueOf(strTime) * 1000;
            }

            if (width <= 0) {
                if (retriever == null)
                    retriever = createRetriever(source, "Can not get width");
                String strWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                if (strWidth == null) {
                    retriever.release();
                    throw new RuntimeException("Can not get width");
                }
                width = Integer.valueOf(strWidth);
            }

            if (height <= 0) {
                if (retriever == null)
                    retriever = createRetriever(source, "Can not get height");
                String strHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                if (strHeight == null) {
                    retriever.release();
                    throw new RuntimeException("Can not get height");
                }
                height = Integer.valueOf(strHeight);
            }

            // The codec starts only after every lookup has passed, so a failed lookup throws
            // before decoding begins.
            codec.start();
            if (retriever != null)
                retriever.release();
            Crashlytics.log(Log.INFO, tag, "MediaDecoder started! " + sourcePath + ", Video size " + width + "x" + height + ", rotation " + rotation);
        }

        // Returns null on failure, or throws with exceptionMessage when one is given.
        private static MediaMetadataRetriever createRetriever(DataSource source, String exceptionMessage) throws IOException {
            MediaMetadataRetriever retriever = null;
            try {
                retriever = new MediaMetadataRetriever();
                source.setDataSource(retriever);
            } catch (Exception e) {
                Crashlytics.log(Log.ERROR, "VideoTrack", "Create MediaMetadataRetriever failed! " + e.toString());
                if (retriever != null)
                    retriever.release();
                if (exceptionMessage != null)
                    throw new RuntimeException(exceptionMessage);
                retriever = null;
            }
            return retriever;
        }

        @Override
        protected final void onOutputBuffer(int outIndex, ByteBuffer outputBuf, boolean render) {
            // On a codec configured with a surface, render true sends the frame to the surface and
            // false drops it. Either way, one frame has been output.
            codec.releaseOutputBuffer(outIndex, render);
            frameReady = false;
        }

        @Override
        public final boolean seek(long time) {
            // A successful seek sets frameReady, which keeps isReady true until the next output
            // buffer clears it. A failed seek leaves the flag as it was.
            if (super.seek(time))
                frameReady = true;
            else
                return false;
            return true;
        }

        @Override
        final boolean isReady(long time) {
            // A track is ready while frameReady is set, or once time reaches getPosition(). For
            // example, a position of 1,000,000 and a time of 1,000,000 gives true.
            return frameReady || time >= getPosition();
        }

    }
}
