/*
 * Owns the playback graph as a single instance: an AudioPool mixer fed by one DecoderThread and
 * writing to an AudioPlayer, and a VideoPool fed by another DecoderThread. Playback calls fan out
 * to both threads, and background-audio changes are queued on the audio thread as tasks. export
 * blocks the calling thread. It rewinds both pools and swaps the audio sink for an AudioEncoder.
 * It then pulls video frames into a VideoEncoder until the pool ends or the listener cancels.
 * Finally it tears down the encoders and muxer and restores the playback sink and positions.
 */
package com.ralsato.ghostlens.media;

import android.util.Log;
import android.view.Surface;

import com.crashlytics.android.Crashlytics;
import com.ralsato.ghostlens.util.MessageDispatcher;

import java.io.File;

public final class MediaController
{
    private static MediaController instance;

    public DecoderThread videoDecoder = null;
    public DecoderThread audioDecoder = null;

    private AudioPlayer audioPlayer = null;

    public VideoPool videoSource;
    public AudioPool mixer;

    public int exportState = 0;

    private MediaController(){
        audioPlayer = new AudioPlayer();
        mixer = new AudioPool();
        mixer.sink = audioPlayer;
        // audioDecoder drives the mixer and videoDecoder drives videoSource; the mixer writes to
        // audioPlayer.
        audioDecoder = new DecoderThread("AuidoDecoderThread", mixer);

        videoSource = new VideoPool();
        videoDecoder = new DecoderThread("VideoDecoderThread", videoSource);
    }

    public static MediaController getInstance(){
        if (instance == null){
            instance = new MediaController();
        }

        return instance;
    }

    /**
     * These callbacks are all made on the thread that calls export. onSurface is called once with
     * the encoder's input surface, onFrame after each video frame with the render and total times,
     * and onRestore once at the end. isCancelled is polled on every loop and again in the cleanup.
     */
    public interface ExportListener {
        boolean isCancelled();
        void onSurface(Surface surface);
        void onFrame(long renderTime, long totalTime);
        void onRestore();
    }

    /**
     * Both threads seek to the same time; only the video seek reports progress.
     */
    public final void seek(final long timeUs, final ProgressListener seekListener){
        Crashlytics.log(Log.INFO, "MediaController", "seek");
        audioDecoder.seek(timeUs, null);
        videoDecoder.seek(timeUs, seekListener);
    }


    /**
     * Queued on audioDecoder, so swapping mixer.backgroundTrack happens in order with other audio tasks.
     */
    private final class SetAudioTask extends  Task{
        private DataSource input;

        SetAudioTask(final DataSource source){
            input = source;
        }


        @Override
        public final int run(final MediaWorker dispatcher){
            AudioPool mixSource = MediaController.this.mixer;
            DataSource source = this.input;

            // The old track is always released first; a null source just clears it.
            if (null != mixSource.backgroundTrack) {
                mixSource.backgroundTrack.release();
            }

            if (null == source) {
                mixSource.backgroundTrack = null;
            } else {
                mixSource.backgroundTrack = mixSource.createTrack(source);

                // If the new track can't be created, message 2 is posted with no payload and the
                // mixer is left with no background track.
                if (mixSource.backgroundTrack == null) {
                    MessageDispatcher.dispatch(2, null);
                } else {
                    // The new track starts at the longest channel's position so it lines up with
                    // the audio already playing, or at 0 when there is no channel.
                    if (mixSource.longestChannel == null) {
                        mixSource.backgroundTrack.seek(0);
                    } else {
                        mixSource.backgroundTrack.seek(mixSource.longestChannel.getPosition());
                    }

                    // On success, message 1 is posted with the track's duration in microseconds.
                    MessageDispatcher.dispatch(1, mixSource.backgroundTrack.durationUs);
                }
            }

            return 0;
        }
    }

    public final void setBackgroundAudio(final DataSource source){
        Crashlytics.log(Log.INFO, "MediaController", "setBkgndAudio " + (null == source ? "null" : source.getPath()));
        audioDecoder.post(new SetAudioTask(source));
    }

    final void setVolume(final String path, final int volume){
        mixer.setVolume(path, volume);
    }

    final void setMute(final String path, final boolean mute){
        mixer.setMute(path, mute);
    }

    final boolean isMuted(final String path){
        return mixer.isMuted(path);
    }

    /**
     * Both threads are paused before they are rewound. Then one video frame is decoded, and
     * finally both pools' render clocks are reset to 0.
     */
    public final void reset(){
        audioDecoder.pause();
        audioDecoder.seek(0, null);
        videoDecoder.pause();
        videoDecoder.seek(0, null);
        videoDecoder.decodeFrame();
        mixer.reset();
        videoSource.reset();
    }

    public final String getAudioPath(){
        return null == mixer.backgroundTrack ? null : mixer.backgroundTrack.sourcePath;
    }

    public final void playNextFrame(){
        Crashlytics.log(Log.INFO, "MediaController", "playNextFrame");
        videoDecoder.decodeFrame();
    }

    public final void pause(){
        Crashlytics.log(Log.INFO, "MediaController", "pause");
        videoDecoder.pause();
        audioDecoder.pause();
    }

    public final void export(final String filePath, final int width, final int height, final ExportListener listener){
        Crashlytics.log(Log.INFO, "MediaController", "export");
        this.reset();
        // The rewind is only queued on the video worker; the loop below reads the pool directly.
        videoDecoder.worker.waitIdle();

        TrackMuxer muxer = null;
        VideoEncoder videoEncoder = null;
        AudioEncoder audioEncoder = null;
        long position = 0;
        // The video pool's playback time sets both the audio decode limit and the total passed to
        // onFrame.
        long end = videoSource.getPlaybackTime();

        File file = null;
        boolean failed = false;

        try{
            file = new File(filePath);
            muxer = new TrackMuxer(file.getAbsolutePath());

            audioEncoder = new AudioEncoder(muxer);

            try {
                // If the first encoder fails, it is retried once after 1.5 s with the last
                // argument set to true. A second failure goes to the outer catch and marks the
                // export failed.
                videoEncoder = new VideoEncoder(muxer, width, height, false);
            }
            catch (Exception e) {
                Crashlytics.log(Log.ERROR, "MediaController", "Create videoEncoder failed at first time! " + filePath);
                Thread.sleep(1500);
                videoEncoder = new VideoEncoder(muxer, width, height, true);
            }

            // Audio is sent into the encoder before the muxer starts; finally sends it back to
            // audioPlayer.
            audioDecoder.setSink(audioEncoder);
            muxer.start();
            listener.onSurface(videoEncoder.inputSurface);

            // Asks the audio thread to decode up to end; video is then rendered on this thread,
            // one frame per loop.
            audioDecoder.decodeTo(true, end);
            while(!videoSource.isEndOfStream() && !listener.isCancelled()){
                videoSource.fillBuffer(true);
                position = videoSource.renderTime;
                // Passing the end-of-stream state lets the last drain end the video stream.
                videoEncoder.drain(videoSource.isEndOfStream());
                listener.onFrame(position, end);
            }
        }catch(Exception e){
            Crashlytics.log(Log.ERROR, "MediaController", "Export failed! " + filePath);
            Crashlytics.logException(e);
            failed = true;
        } finally {
            // A cancelled or failed export deletes the partial file, so the caller finds none;
            // delete failures are ignored.
            if (listener.isCancelled() || failed){
                Crashlytics.log(Log.INFO, "MediaController", failed ? "Export failed!" : "Export cancelled by user!");
                audioDecoder.pause();
                if (null != file){
                    try {
                        file.delete();
                    }
                    catch (Exception e){

                    }
                }
            } else {
                Crashlytics.log(Log.INFO, "MediaController", "Export finished!");
                // Waits up to about 10 s, in 1001 checks 10 ms apart, for audio to finish before
                // it is stopped.
                int waitsLeft = 1000;
                while (audioDecoder.isPlaying()){
                    try{
                        Thread.sleep(10);
                    }
                    catch (InterruptedException ie){
                        //
                    }
                    waitsLeft--;
                    if (waitsLeft < 0){
                        break;
                    }
                }
            }

            Crashlytics.log(Log.INFO, "MediaController", "Export stop audioDecoder!");
            // Teardown runs in a fixed order: stop audio and detach the encoder, end the video
            // stream, finish and release the muxer, then stop both encoders. The muxer and encoder
            // stops each catch their own errors.
            audioDecoder.stop();
            audioDecoder.setSink(null);

            if (null != videoEncoder) {
                Crashlytics.log(Log.INFO, "MediaController", "Export signal videoEncoder!");
                videoEncoder.signalEndOfStream();
            }

            if (null != muxer) {
                Crashlytics.log(Log.INFO, "MediaController", "Export stop muxer!");

                try {
                    muxer.signalEnd();
                    muxer.release();
                } catch (Exception e){
                    //
                }
            }

            if (null != videoEncoder) {
                Crashlytics.log(Log.INFO, "MediaController", "Export stop videoEncoder!");

                try {
                    videoEncoder.stop();
                } catch (Exception e){
                    //
                }
            }

            if (null != audioEncoder){
                Crashlytics.log(Log.INFO, "MediaController", "Export release audioEncoder!");
                try {
                    audioEncoder.stop();
                } catch (Exception e){
                    //
                }
            }

            Crashlytics.log(Log.INFO, "MediaController", "Export restore!");
            try{
                listener.onRestore();
            }
            catch (Exception e){

            }

            // Whether the export finished, failed or was cancelled, audio goes back to the player
            // and both threads return to 0.
            audioDecoder.setSink(audioPlayer);
            audioDecoder.seek(0, null);
            videoDecoder.seek(0, null);

            Crashlytics.log(Log.INFO, "MediaController", "Export finished!");
        }
    }

    /**
     * Removes a channel by path as a queued task, so the removal runs in turn with the other tasks
     * of the worker it is posted to.
     */
    public final static class DeleteChannelTask extends Task{
        private MediaChannel channel;
        private String channelName;

        public DeleteChannelTask(final MediaChannel channel, final String channelName){
            this.channel = channel;
            this.channelName = channelName;
        }


        @Override
        public final int run(final MediaWorker dispatcher){
            this.channel.removeChannel(channelName);
            return 0;
        }
    }
}
