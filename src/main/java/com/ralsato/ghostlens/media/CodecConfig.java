/*
 * Holds process-wide encoder settings: the video and audio MIME types and three bitrate tiers for
 * each, with one shared index choosing the tier for both. applyProfile rewrites the video MIME
 * type and the video tiers from a camera profile and the device's codec limits, so it must run
 * before the getters for its values to take effect. The audio tiers never change.
 */
package com.ralsato.ghostlens.media;

import android.media.CamcorderProfile;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Range;

import com.ralsato.ghostlens.util.DensityUtils;

public final class CodecConfig {
    private static String videoMime = MediaFormat.MIMETYPE_VIDEO_AVC;

    /**
     * Tiers run from highest to lowest. Every replacement below also has three entries, so an
     * index that setBitrateIndex accepts stays valid for both the video and audio arrays.
     */
    private static int[] videoBitrates = {2000000, 1000000, 800000};
    private static int bitrateIndex = 0;

    private static String audioMime = MediaFormat.MIMETYPE_AUDIO_AAC;
    private static int[] audioBitrates = {192000, 128000, 96000};

    /**
     * Low memory halves the chosen tier; for example, index 1 gives 500000 with the default tiers.
     */
    static int getVideoBitrate(final boolean lowMemory){
        return lowMemory ? videoBitrates[bitrateIndex] / 2 : videoBitrates[bitrateIndex];
    }

    static String getVideoMime(){
        return videoMime;
    }

    static int getAudioBitrate(){
        return audioBitrates[bitrateIndex];
    }

    static String getAudioMime(){
        return audioMime;
    }

    public static void setBitrateIndex(int index){
        // Any index outside the video tiers falls back to the top tier, so both -1 and 3 give 0.
        if (index < 0 || videoBitrates.length <= index){
            bitrateIndex = 0;
        } else {
            bitrateIndex = index;
        }
    }

    public static void applyProfile(final CamcorderProfile profile){
        // Codecs not listed here keep the current MIME type, which starts as AVC.
        switch(profile.videoCodec){
            case MediaRecorder.VideoEncoder.MPEG_4_SP:
                videoMime = MediaFormat.MIMETYPE_VIDEO_MPEG4;
                break;
            case MediaRecorder.VideoEncoder.DEFAULT:
            case MediaRecorder.VideoEncoder.H263:
                videoMime = MediaFormat.MIMETYPE_VIDEO_H263;
                break;
        }

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP){
            // A profile rate replaces the tiers only when it is under 2 Mbps; for example, 1500000
            // gives 1500000, 750000 and 600000.
            if (profile.videoBitRate < 2000_000) {
                videoBitrates = new int[]{profile.videoBitRate, profile.videoBitRate / 2, profile.videoBitRate * 2 / 5};
            }
        } else {
            MediaCodecInfo codecInfo = null;
            MediaCodecList codecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
            MediaCodecInfo[] codecInfos = codecList.getCodecInfos();
            // Picks the first regular codec whose supported types match the MIME type, ignoring
            // case.
            for (MediaCodecInfo codec : codecInfos) {
                for (String type : codec.getSupportedTypes()) {
                    if (type.equalsIgnoreCase(videoMime)) {
                        codecInfo = codec;
                        break;
                    }
                }

                if (null != codecInfo) {
                    break;
                }
            }

            if (null != codecInfo){
                MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(videoMime);
                MediaCodecInfo.VideoCapabilities videoCapabilities = capabilities.getVideoCapabilities();
                if (null != videoCapabilities){
                    Range<Integer> bitrateRange = videoCapabilities.getBitrateRange();
                    // The 4 Mbps tiers need codec support and a display that isn't low density.
                    // Otherwise the tiers come from the codec's upper limit only if it can't take
                    // 2 Mbps: an upper limit of 1200000 gives 1200000, 600000 and 480000. In every
                    // other case the tiers stay as they are.
                    if (bitrateRange.contains(4_000_000) && !DensityUtils.isLowDensity()) {
                        videoBitrates = new int[]{4_000_000, 2_000_000, 1_000_000};
                    } else if(!bitrateRange.contains(2_000_000)) {
                        int br = bitrateRange.getUpper();
                        videoBitrates = new int[]{br, br / 2, br * 2 / 5};
                    }
                }
            }
        }
    }
}
