/*
 * Plays mixed 16-bit stereo PCM at 48000 Hz through a streaming AudioTrack, acting as a FrameSink.
 * Both write methods push bytes and then call play. A null input pauses and flushes the track,
 * which discards queued audio.
 */
package com.ralsato.ghostlens.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.nio.ByteBuffer;

/**
 * 将混音后的 PCM 数据输出到音频设备
 */
public final class AudioPlayer implements AudioTrack.OnPlaybackPositionUpdateListener, FrameSink {

  private AudioTrack track;
  private byte[] buffer;

  public AudioPlayer() {
    int minBufferSize = AudioTrack.getMinBufferSize(48000, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
    // The track buffer is twice the minimum size, while the copy buffer below is one minimum size;
    // that sets the chunk size writeBuffer uses.
    track = new AudioTrack(AudioManager.STREAM_MUSIC, 48000, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize * 2, AudioTrack.MODE_STREAM);
    buffer = new byte[minBufferSize];
  }

  @Override
  public final void onMarkerReached(AudioTrack track) {

  }

  @Override
  public final boolean writeBuffer(int what, ByteBuffer data, int offset, int size, long presentationTimeUs, int flags, CompletionListener callback) {

    if (null == data) {
      track.pause();
      track.flush();
    } else {

      // Copies from the ByteBuffer's position to its limit, not by offset and size. The completion
      // callback runs only after every chunk has been written.
      while (data.hasRemaining()) {
        int chunkSize = Math.min(data.remaining(), buffer.length);
        data.get(buffer, 0, chunkSize);

        track.write(buffer, 0, chunkSize);
        track.play();
      }

      if (null != callback)
        callback.onComplete();
    }
    return true;
  }

  @Override
  public final boolean writeBytes(byte[] buff, int offset, int size, long presentationTimeUs, int flags) {
    if (null == buff) {
      track.pause();
      track.flush();
    } else {
      track.write(buff, 0, size);
      track.play();
    }
    return true;
  }

  @Override
  public final void onPeriodicNotification(AudioTrack audioTrack) {
  }
}
