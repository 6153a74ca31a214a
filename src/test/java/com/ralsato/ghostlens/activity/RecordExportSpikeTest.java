package com.ralsato.ghostlens.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import com.ralsato.ghostlens.Host;
import com.ralsato.ghostlens.event.GenericEvent;
import com.ralsato.ghostlens.view.BaseEffectView;
import com.ralsato.splitlens.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = RecordExportSpikeTest.Ext.class)
public class RecordExportSpikeTest {
    @org.robolectric.annotation.Implements(android.media.MediaExtractor.class)
    public static class Ext extends org.robolectric.shadows.ShadowMediaExtractor {
        private byte[] data() {
            int t = org.robolectric.util.ReflectionHelpers.<Integer>getField(this, "selectedTrackIndex");
            Object info = org.robolectric.util.ReflectionHelpers.<java.util.List<?>>getField(this, "tracks").get(t);
            return org.robolectric.util.ReflectionHelpers.getField(info, "sampleData");
        }
        private android.media.MediaFormat format() {
            int t = org.robolectric.util.ReflectionHelpers.<Integer>getField(this, "selectedTrackIndex");
            Object info = org.robolectric.util.ReflectionHelpers.<java.util.List<?>>getField(this, "tracks").get(t);
            return org.robolectric.util.ReflectionHelpers.getField(info, "format");
        }
        private int[] positions() { return org.robolectric.util.ReflectionHelpers.getField(this, "trackSampleReadPositions"); }
        @org.robolectric.annotation.Implementation
        protected long getSampleTime() {
            int t = org.robolectric.util.ReflectionHelpers.<Integer>getField(this, "selectedTrackIndex");
            int pos = positions()[t];
            byte[] d = data();
            return pos >= d.length ? -1 : format().getLong(android.media.MediaFormat.KEY_DURATION) * pos / d.length;
        }
        @org.robolectric.annotation.Implementation
        protected void seekTo(long timeUs, int mode) {
            int t = org.robolectric.util.ReflectionHelpers.<Integer>getField(this, "selectedTrackIndex");
            if (t < 0) return;
            long d = format().getLong(android.media.MediaFormat.KEY_DURATION);
            positions()[t] = (int) Math.min(data().length, data().length * Math.max(0, timeUs) / d / 512 * 512);
        }
    }
    final List<String> events = new ArrayList<>();
    @Subscribe public void on(GenericEvent e) { synchronized (events) { events.add("G" + e.getType() + ":" + e.getData()); } }

    void settle(Activity a) throws Exception {
        for (int i = 0; i < 20; i++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); }
        Host.idle(a);
    }

    void pick(ActivityController<RecordActivity> c, int button, Uri uri) throws Exception {
        RecordActivity a = c.get();
        a.findViewById(button).performClick();
        Intent req = shadowOf(a).getNextStartedActivityForResult().intent;
        System.out.println("PICKER " + req);
        c.pause();
        shadowOf(a).receiveResult(req, Activity.RESULT_OK, new Intent().setData(uri));
        c.resume();
        settle(a);
    }

    @Test
    public void photo() throws Exception {
        Host.setUp();
        org.robolectric.shadows.ShadowLog.stream = System.out;
        EventBus.getDefault().register(this);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecordActivity.class);
        intent.putExtra("EXTRA_FRAME_ID", Integer.parseInt(System.getProperty("frame", "9")));
        intent.putExtra("EXTRA_FRAME_TYPE", 1);
        ActivityController<RecordActivity> c = Robolectric.buildActivity(RecordActivity.class, intent).setup();
        RecordActivity a = c.get();
        settle(a);
        BaseEffectView v = BaseEffectView.current;
        System.out.println("VIEW " + v.getClass().getSimpleName() + " total " + v.getTotalCount());
        File jpg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pic.jpg");
        Bitmap bm = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bm.eraseColor(0xffff0000);
        try (FileOutputStream out = new FileOutputStream(jpg)) { bm.compress(Bitmap.CompressFormat.JPEG, 90, out); }
        for (int i = 0; i < v.getTotalCount(); i++) pick(c, R.id.btnLoadImage, Uri.fromFile(jpg));
        System.out.println("COUNT " + v.getCurrentCount() + " events " + events);
        System.out.println("TEXTS " + Host.texts(a));
        a.findViewById(R.id.btnProcessNext).performClick();
        settle(a);
        System.out.println("TEXTS filter " + Host.texts(a));
        Host.savePng(a, "t7-filter");
        System.out.println("TIME " + System.currentTimeMillis() + " " + android.os.SystemClock.uptimeMillis());
        a.findViewById(R.id.btnFilterSize).performClick();
        settle(a);
        System.out.println("TEXTS size " + Host.texts(a));
        a.findViewById(R.id.cbSizeImage1).performClick();
        a.findViewById(R.id.cbSizeRotateRight).performClick();
        events.clear();
        long t0 = System.nanoTime();
        a.findViewById(R.id.btnFilterNext).performClick();
        settle(a);
        System.out.println("EXPORT events " + events + " ms " + (System.nanoTime() - t0) / 1000000);
        Intent share = shadowOf(a).getNextStartedActivity();
        System.out.println("SHARE " + share + " " + (share == null ? null : share.getExtras()));
        Uri u = ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        android.graphics.BitmapFactory.Options o = new android.graphics.BitmapFactory.Options(); o.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(u.getPath(), o);
        System.out.println("JPEG " + o.outWidth + "x" + o.outHeight + " exif " + new android.media.ExifInterface(u.getPath()).getAttribute("Orientation") + " flags " + com.ralsato.ghostlens.PurchaseManager.getInstance().flags);
        c.pause().stop().destroy();
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void video() throws Exception {
        Host.setUp();
        org.robolectric.shadows.ShadowLog.stream = System.out;
        EventBus.getDefault().register(this);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecordActivity.class);
        intent.putExtra("EXTRA_FRAME_ID", Integer.parseInt(System.getProperty("vframe", "3")));
        intent.putExtra("EXTRA_FRAME_TYPE", 1);
        ActivityController<RecordActivity> c = Robolectric.buildActivity(RecordActivity.class, intent).setup();
        RecordActivity a = c.get();
        settle(a);
        BaseEffectView v = BaseEffectView.current;
        System.out.println("VIEW " + v.getClass().getSimpleName() + " total " + v.getTotalCount());
        for (int i = 0; i < v.getTotalCount(); i++) {
            File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip" + i + ".mp4");
            pick(c, R.id.btnLoadVideo, clip(clip, 1000000L));
        }
        System.out.println("COUNT " + v.getCurrentCount() + " events " + events + " dur " + v.getVideoDuration());
        for (com.ralsato.ghostlens.media.AudioSource s : com.ralsato.ghostlens.media.MediaController.getInstance().videoSource.channels) System.out.println("TRACK eos=" + s.isEndOfStream() + " pos=" + s.getPosition());
        if (Boolean.getBoolean("playfirst")) {
            a.findViewById(R.id.btnVideoPlay).performClick();
            settle(a); settle(a);
            System.out.println("PLAYED playing=" + v.isPlaying());
        }
        a.findViewById(R.id.btnProcessNext).performClick();
        settle(a);
        System.out.println("TEXTS filter " + Host.texts(a));
        a.findViewById(R.id.btnFilterVolume).performClick();
        settle(a);
        System.out.println("TEXTS volume " + Host.texts(a));
        Host.savePng(a, "t7-volume");
        events.clear();
        a.findViewById(R.id.btnFilterNext).performClick();
        for (int i = 0; i < 5; i++) settle(a);
        System.out.println("EXPORT events " + events);
        Intent share = shadowOf(a).getNextStartedActivity();
        System.out.println("SHARE " + share + " " + (share == null ? null : share.getExtras()));
        c.pause().stop().destroy();
        EventBus.getDefault().unregister(this);
    }

    static Uri clip(File file, long durationUs) throws Exception {
        Host.addClip(file.getPath(), durationUs, true);
        Uri uri = Uri.fromFile(file);
        org.robolectric.shadows.util.DataSource source = org.robolectric.shadows.util.DataSource.toDataSource(uri.toString());
        android.media.MediaFormat video = android.media.MediaFormat.createVideoFormat("video/avc", 320, 240);
        video.setLong(android.media.MediaFormat.KEY_DURATION, durationUs);
        org.robolectric.shadows.ShadowMediaExtractor.addTrack(source, video, new byte[4096]);
        android.media.MediaFormat audio = android.media.MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2);
        audio.setLong(android.media.MediaFormat.KEY_DURATION, durationUs);
        org.robolectric.shadows.ShadowMediaExtractor.addTrack(source, audio, new byte[4096]);
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(source, android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationUs / 1000));
        return uri;
    }
}
