/*
 * Mixes several decoded audio channels, plus an optional background track, into one PCM stream
 * through the native JniUtil mixer. Each PoolTrack registers a native track id and copies its
 * decoded output into that track's native buffer. fillBuffer renders the channels, asks the native
 * side for up to 6400 mixed bytes in mixBuffer, and hands them to the sink with the current
 * renderTime. Volume and mute calls find a track by source path, checking the background track
 * first, and act on its native id. The background track is kept outside the channel list and is
 * positioned, sought and counted separately.
 */
package com.ralsato.ghostlens.media;

import android.media.AudioFormat;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.ralsato.ghostlens.jni.JniUtil;
import com.ralsato.ghostlens.util.MessageDispatcher;
import com.ralsato.splitlens.R;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 将多个视频叠加为1路背景声，并可附加1路
 */
public final class AudioPool extends MediaChannel {

  /**
   * Its length caps each mix at 6400 bytes, the same limit PoolTrack.isReady applies to native
   * buffering.
   */
  private byte mixBuffer[] = new byte[6400];

  PoolTrack backgroundTrack = null;

  /**
   * Decoded audio channel bound to one native mixer track; release frees that native id after the
   * decoder resources.
   */
  public static final class PoolTrack extends AudioSource {
    private int sampleRate;
    private int pcmEncoding;
    private int channelCount;

    int trackId;

    public PoolTrack(DataSource src) throws IOException {
      super("AudioTrack", src);

      int pcmBytes = 2;
      configure("audio", null);

      // 容器未给出有效时长时从元数据读取
      if (0 >= durationUs || 36000000L < durationUs) {
        // A duration of zero or less (none given), or one above 36000000 µs (36 s), is replaced by
        // the metadata value. That value is in milliseconds, hence the factor 1000.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        src.setDataSource(retriever);
        String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        retriever.release();
        if (value != null)
          durationUs = Long.valueOf(value) * 1000L;
        else
          throw new RuntimeException("Can not get duration");
      }

      if (codec != null) {
        codec.start();
        Crashlytics.log(Log.INFO, tag, "MediaDecoder started! " + sourcePath);
      }

      // Missing format keys fall back to 48000 Hz, 16-bit PCM and two channels.
      sampleRate = format.containsKey(MediaFormat.KEY_SAMPLE_RATE) ? format.getInteger(MediaFormat.KEY_SAMPLE_RATE) : 48000;
      pcmEncoding = format.containsKey(MediaFormat.KEY_PCM_ENCODING) ? format.getInteger(MediaFormat.KEY_PCM_ENCODING) : AudioFormat.ENCODING_PCM_16BIT;
      channelCount = format.containsKey(MediaFormat.KEY_CHANNEL_COUNT) ? format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 2;

      trackId = JniUtil.audioAddTrack(sampleRate, pcmEncoding, channelCount);
      // Bytes per sample are 2 unless the encoding is float (4) or 8-bit (1). For example, a 48000
      // Hz stereo 16-bit source gives 48000 × 2 × 2 = 192000 bytes per second, the rate
      // AudioSource uses to time WAV chunks.
      switch (pcmEncoding) {
        case AudioFormat.ENCODING_PCM_FLOAT: pcmBytes = 4; break;
        case AudioFormat.ENCODING_PCM_8BIT: pcmBytes = 1; break;
      }
      bytesPerSecond = sampleRate * pcmBytes * channelCount;

      // Appended only after the native track exists, so log lines carry its id.
      tag += "_" + trackId;
    }

    @Override
    public final void release() {
      super.release();
      JniUtil.audioDelTrack(trackId);
    }

    @Override
    final boolean isReady(long frameTime) {
      // 缓冲过多时等待
      return frameTime >= getPosition() && 6400 > JniUtil.audioDataLength(trackId);
    }

    @Override
    protected final void onOutputBuffer(int index, ByteBuffer buffer, boolean copy)
    {
      // Bytes reach the native buffer only for non-empty output. The decoder's output buffer is
      // released either way, and WAV sources have no codec, so for them only the copy happens.
      if (copy)
        JniUtil.audioBufferData(trackId, buffer, bufferInfo.offset, bufferInfo.size);
      if (codec != null)
        codec.releaseOutputBuffer(index, false);
    }

    @Override
    final void onFormatChanged(MediaFormat format) {
      int newRate = format.containsKey(MediaFormat.KEY_SAMPLE_RATE) ? format.getInteger(MediaFormat.KEY_SAMPLE_RATE) : 48000;
      int newEncoding = format.containsKey(MediaFormat.KEY_PCM_ENCODING) ? format.getInteger(MediaFormat.KEY_PCM_ENCODING) : AudioFormat.ENCODING_PCM_16BIT;
      int newChannels = format.containsKey(MediaFormat.KEY_CHANNEL_COUNT) ? format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 2;

      // The comparison uses the values read in the constructor, which are not reassigned here. The
      // native format is therefore updated whenever the new format differs from the initial one.
      if (newRate != sampleRate || newEncoding != pcmEncoding || newChannels != channelCount) // 配置音频处理引擎
        JniUtil.audioUpdateFormat(trackId, newRate, newEncoding, newChannels);

      super.onFormatChanged(format);
    }
  }

  public AudioPool() {
    super("AudioPool");
  }

  @Override
  public final void setPosition(long time) {
    // Nothing happens without a background track. Otherwise the offset goes only to the background
    // track, which is then sought to the longest channel's position, shifted by that new offset
    // inside AudioSource.seek.
    if (backgroundTrack != null) {
      backgroundTrack.setPosition(time);
      if (longestChannel != null)
        backgroundTrack.seek(longestChannel.getPosition());
    }
  }

  @Override
  final AudioSource findChannel(String path) {
    if (backgroundTrack != null && backgroundTrack.sourcePath.equals(path))
      return backgroundTrack;
    return super.findChannel(path);
  }

  /**
   * Returns null when src is null or opening fails; a failure also posts the open-audio error
   * message.
   */
  public final PoolTrack createTrack(DataSource src) {
    PoolTrack track = null;
    if (src != null) {
      try {
        track = new PoolTrack(src);
      } catch (Exception ex) {
        MessageDispatcher.sendMessage(1, R.string.msg_err_open_audio);
        Crashlytics.log(Log.ERROR, tag, "createTrack failed! " + src.getPath());
      }
    }
    return track;
  }

  final void setVolume(String trackPath, int value) {
    // The cast assumes every channel found by path is a PoolTrack; an unknown path leaves native
    // state unchanged.
    PoolTrack track = (PoolTrack) findChannel(trackPath);
    if (track != null)
      JniUtil.audioSetVolume(track.trackId, value);
  }

  final void setMute(String trackPath, boolean mute) {
    PoolTrack track = (PoolTrack) findChannel(trackPath);
    if (track != null)
      JniUtil.audioSetMute(track.trackId, mute);
  }

  final boolean isMuted(String trackPath) {
    PoolTrack track = (PoolTrack) findChannel(trackPath);
    if (track != null)
      return JniUtil.audioGetMute(track.trackId);
    return false;
  }

  @Override
  public final int getChannelCount() {
    if (backgroundTrack == null)
      return channels.size();

    return channels.size() + 1;
  }

  final int getVolume(String trackPath) {
    PoolTrack track = (PoolTrack) findChannel(trackPath);
    // An unknown path reports volume 0.
    if (track != null)
      return JniUtil.audioGetVolume(track.trackId);

    return 0;
  }

  final String[] getTrackNames() {
    // Returns null rather than an empty array when there are no channels. It lists only the
    // channel list in iteration order, which VolumeControls maps to consecutive rows.
    String[] names = null;
    if (channels.size() != 0) {
      names = new String[channels.size()];
      int id = 0;
      for (AudioSource item : channels) {
        names[id++] = item.sourcePath;
      }
    }
    return names;
  }

  /**
   * 混合一帧音频并输出
   * @return 有活动通道时返回是否取得数据, 否则 false
   */
  @Override
  public final boolean fillBuffer(boolean forceRender) {
    hasFrames = false;

    // Both branches leave activeChannels equal to the number of channels whose renderChannel
    // returned true. For example, with three channels and one failing, mode 0 gives 3 - 1 = 2 and
    // the other mode gives 0 + 2 = 2.
    int activeChannels = channels.size();
    if (mode == 0) {
      for (AudioSource item : channels) {
        if (!renderChannel(item))
          --activeChannels;
      }
    }
    else {
      activeChannels = 0;
      for (AudioSource item : channels) {
        if (renderChannel(item))
          ++activeChannels;
      }
    }
    // renderTime advances by 33334 µs on every call, even when nothing is mixed.
    renderTime += 33334L;

    // The background track is rendered and the mix produced only when at least one channel
    // rendered. A background track alone therefore yields no output and a return of false.
    if (0 < activeChannels) {

      if (null != backgroundTrack) {
        renderChannel(backgroundTrack);
      }

      int ret = JniUtil.audioMix(mixBuffer,  mixBuffer.length);
      if (0 < ret && null != sink)
        sink.writeBytes(mixBuffer, 0, ret, renderTime, 0);

      return hasFrames;
    }
    return false;
  }

  @Override
  public final boolean seek(long frameTime) {
    super.seek(frameTime);
    // The background track seeks to the same frame time, shifted by its own position offset inside
    // AudioSource.seek.
    if (backgroundTrack != null)
      backgroundTrack.seek(frameTime);
    return true;
  }

  @Override
  public final long getPlaybackTime() {
    // Reports the background track's duration, or 0 when there is none.
    return backgroundTrack == null ? 0 : backgroundTrack.durationUs;
  }
}
