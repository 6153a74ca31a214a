/*
 * Encodes PCM byte arrays into AAC at a fixed 48000 Hz stereo format for the muxer. writeBytes
 * pushes bytes through the base class's queueInput and calls drain to pull output. A null buffer
 * instead marks the end of the stream and sends an end-of-stream flag for this track to the muxer.
 */
package com.ralsato.ghostlens.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Encoder fed with mixed PCM byte arrays through writeBytes. The codec is started only after the
 * base class has configured it.
 */
final class AudioEncoder extends BaseEncoder implements FrameSink {

  /**
   * 配置并启动编码器
   */
  AudioEncoder(Muxer muxer) throws IOException {
    super("AudioEncoder", muxer, createFormat(), CodecConfig.getAudioMime());
    codec.start();
  }

  /**
   * The format is not derived from the input, so callers must feed PCM in this 48000 Hz, 2-channel
   * layout. Input buffers are requested at 49152 bytes, and the bitrate comes from CodecConfig.
   */
  private static MediaFormat createFormat() {
    int bitrate = CodecConfig.getAudioBitrate();
    MediaFormat format = MediaFormat.createAudioFormat(CodecConfig.getAudioMime(), 48000, 2);
    format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
    format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
    format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 49152);

    return format;
  }

  @Override
  public final boolean writeBuffer(int type, ByteBuffer buff, int offset, int size, long pts, int flag, CompletionListener listener)
  {
    // Every ByteBuffer write fails with an exception, so writeBytes is the only accepted path.
    throw new RuntimeException("Not support function!");
  }

  @Override
  public final boolean writeBytes(byte[] buff, int offset, int size, long pts, int flag)
  {
    if (eosQueued) {
      Crashlytics.log(Log.ERROR, tag, "Got sample after closed!");
      return false;
    }

    if (buff != null) {
      // 将数据放入编码器
      int round = 3; //尝试次数, 若数据过多, 编码器将吸收部分将输出处理后尝试继续填充
      // queueInput's result is taken as the count of bytes consumed, and while it is nonzero the
      // loop keeps queueing the rest. When it returns 0, drain frees output space and round counts
      // down (3, 2, 1, 0), so at most three drains run. Bytes still unqueued after the third drain
      // are not written, yet true is returned.
      while (true) {
        if (size > 0) {
          int ret = queueInput(buff, offset, size, pts, flag);
          if (ret != 0) {
            offset += ret;
            size -= ret;
            continue;
          }
        }

        drain((flag & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0);
        if (size <= 0 || 0 >= --round)
          break;
      }
    }
    else {
      //signal stop to muxer
      eosQueued = true;
      if (muxer != null) {
        Crashlytics.log(Log.INFO, tag, "signalStop");
        muxer.writeBuffer(trackIndex, null, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM, null);
      }
      return false;
    }
    return true;
  }
}
