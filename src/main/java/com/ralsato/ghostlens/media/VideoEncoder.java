/*
 * Configures a MediaCodec video encoder that takes its input from a Surface. It builds the format,
 * asks the codec for an input surface and then starts the codec. Frames are drawn onto
 * inputSurface rather than queued as bytes.
 */
package com.ralsato.ghostlens.media;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;

final class VideoEncoder extends BaseEncoder {

    Surface inputSurface;

    VideoEncoder(Muxer muxer, int width, int height, boolean lowBitrate) throws IOException {
        super("VideoEncoder", muxer, createFormat(width, height, lowBitrate), CodecConfig.getVideoMime());
        // MediaCodec only hands out an input surface after configure and before start, so this
        // order is required.
        inputSurface = codec.createInputSurface();
        codec.start();
    }

    private static MediaFormat createFormat(int width, int height, boolean lowBitrate) {
        int bitrate = CodecConfig.getVideoBitrate(lowBitrate);

        MediaFormat format = MediaFormat.createVideoFormat(CodecConfig.getVideoMime(), width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface); // KEY_COLOR_FORMAT
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate); // KEY_BIT_RATE
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30); // KEY_FRAME_RATE
        // One key frame per second, baseline profile at level 1.3.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        format.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline);
        format.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel13);
        return format;
    }

    @Override
    public final int queueInput(byte[] data, int offset, int size, long timestamp, int flags) {
        // A surface-fed encoder takes no byte input, so any call here fails.
        throw new RuntimeException("Not support function!");
    }
}
