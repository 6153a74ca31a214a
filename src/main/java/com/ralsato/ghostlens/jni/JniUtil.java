/*
 * Declares the native methods of the ralsato-jni library. Two take a Bitmap, and a group of audio
 * methods works on tracks: audioAddTrack returns an int, and the other audio methods take an int
 * id along with format, PCM data, volume or mute values.
 */
package com.ralsato.ghostlens.jni;

import android.graphics.Bitmap;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class JniUtil {

    static {
        // The library is loaded in the static initializer, so it is in place before any native
        // method here can run. A load failure aborts class initialization.
        System.loadLibrary("ralsato-jni");
    }

    public static native boolean copyToBitmap(Bitmap bitmap);
    public static native boolean encodeBitmap(Bitmap bitmap, Buffer buffer);

    public static native int audioAddTrack(int sampleRate, int encoding, int channelCount);
    public static native boolean audioDelTrack(int id);
    public static native void audioDelAllTracks();
    public static native int audioUpdateFormat(int id, int sampleRate, int encoding, int channelCount);
    public static native int audioBufferData(int id, ByteBuffer data, int offset, int numBytes);
    public static native int audioDataLength(int id);

    public static native void audioSetVolume(int id, int volume);
    public static native int audioGetVolume(int id);
    public static native void audioSetMute(int id, boolean mute);
    public static native boolean audioGetMute(int id);
    public static native int audioMix(byte[] outputData, int length);

}
