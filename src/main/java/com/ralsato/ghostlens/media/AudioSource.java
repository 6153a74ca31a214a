/*
 * Base for an audio track read with MediaExtractor. configure picks the first track whose MIME
 * type starts with a prefix, then either creates a MediaCodec decoder or, for .wav paths, reads
 * raw PCM samples directly. Each fillBuffer call passes at most one chunk to the subclass's
 * onOutputBuffer and updates lastPresentationTime and timeDelta from its presentation time. seek
 * and getPosition map the caller's timeline onto the file through positionOffset. The constructor
 * must be followed by configure, and the subclass must start the codec, before fillBuffer is
 * called; release frees the codec and extractor.
 */
package com.ralsato.ghostlens.media;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class AudioSource implements MediaSource {

  String tag;
  AudioSource(String tag, DataSource src) throws IOException {
    this.tag = tag;
    sourcePath = src.getPath();

    extractor = new MediaExtractor();
    src.setDataSource(extractor);
  }

  @SuppressWarnings("deprecation")
  private boolean decodeFrame()  {
    ByteBuffer[] decoderInputBuffers;
    ByteBuffer[] decoderOutputBuffers;

    // Loop until the output side is done.

    decoderInputBuffers = codec.getInputBuffers();
    decoderOutputBuffers = codec.getOutputBuffers();

    int idxIn, idxOut;
    while (!endOfStream) {
      // If we're not done submitting frames, try to do so.
      while (!inputEnded) {
        // See if there's data available.
        idxIn = -1;
        // A failed dequeue leaves idxIn at -1, which ends the feeding loop just as a busy decoder
        // does.
        try {idxIn = codec.dequeueInputBuffer(50);} catch (Exception ex) {
          Crashlytics.log(Log.ERROR, tag, "dequeueInputBuffer failed! " + sourcePath + ", " + ex.toString());
        }
        if (idxIn >= 0) {
          // Clear the input buffer.
          ByteBuffer buffer = decoderInputBuffers[idxIn];
          buffer.clear();

          // Copy a chunk of input to the decoder.
          int sampleSize = extractor.readSampleData(buffer, 0);
          // An empty read means the extractor has no more samples. An end-of-stream buffer is
          // queued once, and inputEnded stops further feeding.
          if (sampleSize <= 0) {
            codec.queueInputBuffer(idxIn, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            inputEnded = true;
            continue;
          } else if (extractor.getSampleTrackIndex() != trackIndex) {
            Log.w(tag, "WEIRD: got sample from track " + extractor.getSampleTrackIndex() + ", expected " + trackIndex);
          } else {
            long presentationTimeUs = extractor.getSampleTime();
            try {
              codec.queueInputBuffer(idxIn, 0, sampleSize, presentationTimeUs, 0);
            } catch (Exception ex) {
              Crashlytics.log(Log.ERROR, tag, "queueInputBuffer failed! " + sourcePath);
              throw ex;
            }
          }
          extractor.advance();
        } else {
          break;
        }
      }
      if (endOfStream) {
        continue;
      }

      // Assume output is available.
      idxOut = -1;
      // A failed dequeue leaves idxOut at -1, the value of INFO_TRY_AGAIN_LATER, so it is treated
      // as no output yet.
      try {idxOut = codec.dequeueOutputBuffer(bufferInfo, 1000);} catch (Exception ex) {
        Crashlytics.log(Log.ERROR, tag, "dequeueOutputBuffer failed! " + sourcePath + ", " + ex.toString());
      }
      if (idxOut == MediaCodec.INFO_TRY_AGAIN_LATER) {
        // No output yet.
        break;
      } else if (idxOut == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
        // Refreshing the array keeps later indexes pointing at the decoder's current buffers.
        decoderOutputBuffers = codec.getOutputBuffers();
        continue;
      } else if (idxOut == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
        // The output format has changed.
        onFormatChanged(codec.getOutputFormat());
        continue;
      } else if (idxOut < 0) {
        throw new RuntimeException("unexpected result from decoder.dequeueOutputBuffer: " + idxOut);
      }
      // A non-negative value indicates a pending buffer.

      if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
        endOfStream = true;
      }

      // An empty buffer, such as one carrying only the end-of-stream flag, is still passed on so
      // the subclass can release it. The loop then continues, and once endOfStream is set it exits
      // returning false.
      boolean copy = (bufferInfo.size != 0);

      onOutputBuffer(idxOut, decoderOutputBuffers[idxOut], copy); //用于数据混音

      if (copy) {
        // For example, a previous time of 100000 µs and a new one of 121333 µs give a timeDelta of
        // 21333.
        if (lastPresentationTime >= bufferInfo.presentationTimeUs)
          timeDelta = 0;
        else
          timeDelta = (bufferInfo.presentationTimeUs - lastPresentationTime);

        lastPresentationTime = bufferInfo.presentationTimeUs;
        return true;
      }
    }

    return false;
  }

  public void release() {
    Crashlytics.log(Log.INFO, tag, "release! " + sourcePath);
    // A failing stop is only logged, so the codec and extractor are still released. Nulling the
    // fields makes a repeated release skip them.
    if (codec != null) {
      try {
        codec.stop();
      } catch (IllegalStateException ex) {
        Crashlytics.log(Log.ERROR, tag, "MediaDecoder stop failed!");
      }
      codec.release();
      codec = null;
    }

    if (extractor != null) {
      extractor.release();
      extractor = null;
    }

    if (pcmBuffer != null)
      pcmBuffer = null;
  }

  @Override
  public final void onStateChanged(int state) {
  }

  MediaFormat format;
  private MediaExtractor extractor = null;
  MediaCodec codec = null;
  private int trackIndex = -1;

  /**
   * Added to the caller's time in seek and subtracted in getPosition. For example, an offset of
   * 2000000 with the decoder at 5000000 µs reports 3000000.
   */
  long positionOffset;

  /**
   * -1 means unknown, in which case seek clamps only below zero.
   */
  public long durationUs = -1;

  /**
   * Set by the subclass. The WAV path divides by it, so it must be nonzero before fillBuffer runs
   * on a WAV source.
   */
  int bytesPerSecond = 0;

  private long lastPresentationTime = 0L;
  /**
   * Microseconds between the last two delivered chunks, or 0 when time did not move forward.
   */
  long timeDelta = 0L;

  abstract void onOutputBuffer(int idxOut, ByteBuffer buffer, boolean copy);

  @Override
  public final void setPosition(long time) {
    positionOffset = time;
  }

  void onFormatChanged(MediaFormat format) {
    this.format = format;

    Crashlytics.log(Log.INFO, tag, "Format changed: " + this.format);
  }

  private final boolean looping = false;
  private FrameSink sink;

  @Override
  public final void setSink(FrameSink sink) {
    this.sink = sink;
  }

  private boolean inputEnded;
  private boolean draining = false;

  String sourcePath;

  boolean endOfStream;

  final void configure(String mime, Surface surface) throws IOException {
    String mime_type = "";
    int track_count = extractor.getTrackCount();

    // format is reassigned for each inspected track, so it ends as the matched track's format.
    for (int i = 0; i < track_count; i++) {
      format = extractor.getTrackFormat(i);
      mime_type = format.getString(MediaFormat.KEY_MIME);
      if (mime_type.startsWith(mime)) {

        trackIndex = i;
        break;
      }
    }

    if (trackIndex < 0) {
      String mimes = "";
      for (int i = 0; i < track_count; i++) {
        format = extractor.getTrackFormat(i);
        mimes += format.getString(MediaFormat.KEY_MIME) + ",";
      }
      extractor.release();
      throw new RuntimeException(tag + ": " + sourcePath + " track not found! " + mimes);
    }

    if (format.containsKey(MediaFormat.KEY_DURATION))
      durationUs = format.getLong(MediaFormat.KEY_DURATION);

    try {
      extractor.selectTrack(trackIndex);

      // Raw reading versus decoding depends only on the .wav path suffix. Raw sources keep codec
      // null, and fillBuffer uses that to pick its path.
      if (sourcePath.endsWith(".wav")) {
        pcmBuffer = ByteBuffer.allocateDirect(32768);
        pcmBuffer.order(ByteOrder.nativeOrder());
        // Empty until the first read, so fillBuffer reads samples before handing any out.
        pcmBuffer.limit(0);
      }
      else {
        codec = MediaCodec.createDecoderByType(mime_type);
        codec.configure(format, surface, null, 0);
      }

      extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);

    } catch (Exception ex) {
      // Releasing here frees whatever was created before the exception is rethrown.
      Crashlytics.log(Log.ERROR, tag, "MediaDecoder configure failed! " + sourcePath);
      release();
      throw ex;
    }

    lastPresentationTime = 0L;
    // bufferInfo is created only here, so fillBuffer requires configure to have succeeded.
    bufferInfo = new MediaCodec.BufferInfo();
    Crashlytics.log(Log.INFO, tag, "MediaDecoder configure done! " + sourcePath);
  }

  private ByteBuffer pcmBuffer = null;

  MediaCodec.BufferInfo bufferInfo = null;
  @Override
  public final boolean fillBuffer(boolean forceRender) {

    if (null != codec)
      return decodeFrame();

    // wav 数据直接读取 PCM 样本
    if (!pcmBuffer.hasRemaining()) {
      while (!inputEnded) {
        pcmBuffer.clear();

        int size = extractor.readSampleData(pcmBuffer, 0);
        if (size <= 0) {
          endOfStream = true;
          inputEnded = true;
          return false;
        }

        int sid = extractor.getSampleTrackIndex();
        extractor.advance();

        if (sid == trackIndex)
          break;
        Log.w(tag, "WEIRD: got sample from track " + sid + ", expected " + trackIndex);
      }
    }

    if (pcmBuffer.hasRemaining()) {

      int size = Math.min(pcmBuffer.remaining(), 6400);

      // Uses the previous chunk's size, since bufferInfo.size is reassigned below. For example,
      // 6400 × 1000000 / 192000 = 33333 µs.
      long used = bufferInfo.size * 1000000L / bytesPerSecond;

      bufferInfo.presentationTimeUs = lastPresentationTime + used;
      bufferInfo.offset = pcmBuffer.position();
      bufferInfo.size = size;
      // onOutputBuffer reads by bufferInfo's offset and size, so the position moves past the slice
      // only afterwards. On the first call bufferInfo.size is 0, so used is 0 and timeDelta is 0.
      onOutputBuffer(0, pcmBuffer, true);
      pcmBuffer.position(bufferInfo.offset + size);

      if (lastPresentationTime >= bufferInfo.presentationTimeUs)
        timeDelta = 0;
      else
        timeDelta = used;

      lastPresentationTime = bufferInfo.presentationTimeUs;
      return true;

    }

    return false;
  }

  @Override
  public final void signalStop() {
    // The sink gets a null buffer with the end-of-stream flag; an AudioPlayer sink pauses and
    // flushes on it.
    if (null != sink)
      sink.writeBuffer(0, null, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM, null);
    Crashlytics.log(Log.INFO, tag, "signalStop " + sourcePath);
  }

  @Override
  public boolean seek(long frameTime) {

    // The target is clamped to 0..durationUs, or only at 0 while the duration is unknown (-1). The
    // seek is skipped if that end was already reached, or if the time is unchanged.
    long time = positionOffset + frameTime;
    if (0 > time)
      time = 0;
    else if (0 <= durationUs && time > durationUs)
      time = durationUs;

    if (0 <= durationUs && time >= durationUs && endOfStream) {
      return false;
    }

    if (lastPresentationTime == time)
      return false;

    // Clearing both flags lets reading and decoding resume after the stream had ended.
    endOfStream = false;
    inputEnded = false;

    extractor.seekTo(time, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
    Crashlytics.log(Log.INFO, tag, "rewind " + time);

    // Setting the time to the target makes getPosition report it at once, before any new output
    // arrives.
    lastPresentationTime = time;

    if (null != codec)
      try {
        // Flushing drops the input and output queued before the seek.
        codec.flush();
      } catch (IllegalStateException ex) {
        Crashlytics.log(Log.ERROR, tag, "MediaDecoder flush failed! " + sourcePath);
      }

    // A zero limit makes the next WAV fillBuffer read a fresh sample from the new position.
    if (null != pcmBuffer)
      pcmBuffer.limit(0);

    return true;
  }

  abstract boolean isReady(long frameTime);

  @Override
  public final String describe() {
    return tag + ": " + sourcePath;
  }

  @Override
  public final MediaFormat getFormat() {
    return format;
  }

  @Override
  public final boolean isEndOfStream() {
    return endOfStream;
  }

  @Override
  public final long getPosition() {
    return lastPresentationTime - positionOffset;
  }

  @Override
  public final long getTimeDelta() {
    return timeDelta;
  }
}
